import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageFlowTest {

    @Test
    public void exitsLeadThroughTheStagesAndTheTargetEndsTheLevel() throws Exception {
        GameWorld world = MidletHost.startCampaign();
        SWRCApp app = SWRCApp.instance;
        // Up the middle of the first stage, shooting, to its exit.
        MidletHost.down(-1);
        MidletHost.down('5');
        try {
            world = MidletHost.waitForStage(0, 1);
        } finally {
            MidletHost.up('5');
            MidletHost.up(-1);
        }
        MidletHost.stepOnExit(world);
        world = MidletHost.waitForStage(0, 2);

        // The last stage holds the target: its objective box shows first.
        OptionMenu objective = MidletHost.waitForMenu(10);
        assertTrue(objective.boxedLayout);
        assertTrue(MidletHost.text(objective.cursor).startsWith("Destroy the armoured target"));
        MidletHost.press(-5);
        GameWorld last = world;
        MidletHost.waitFor(() -> MidletHost.top() == last, 2000);

        int score = app.score;
        EnemySprite target = world.targetBuilding;
        target.takeDamage(target.health);
        assertEquals(score + target.killScore, app.score);
        // The game goes on for 3 s, then the level's report shows.
        Thread.sleep(2500);
        OptionMenu report = MidletHost.waitForMenu(7);
        assertTrue(report.isDialog);
        assertTrue(MidletHost.text(report.cursor).startsWith("The outpost is ours"));
        MidletHost.press(-5);

        // The campaign keeps its checkpoint and picks the squad for the next level.
        MidletHost.waitFor(() -> MidletHost.top() instanceof GridMenu, 3000);
        assertEquals(1, app.savedLevel);
        assertEquals(1, app.maxLevelReached);
        assertEquals(app.score, app.savedScore);

        // Level 2 through its stage exits: the third stage's exit goes straight to the grid, over
        // the game and its joined key masks, and the grid still takes single keys.
        MidletHost.pickSquadAndConfirm();
        assertEquals(3, MidletHost.waitForMenu(7).restoreItem);
        MidletHost.press(-5);
        for (int stage = 0; stage < 3; stage++) {
            world = MidletHost.waitForStage(1, stage);
            if (stage == 2) {
                MidletHost.waitForMenu(10);
                MidletHost.press(-5);
                GameWorld third = world;
                MidletHost.waitFor(() -> MidletHost.top() == third, 2000);
            }
            MidletHost.stepOnExit(world);
        }
        MidletHost.pickSquadAndConfirm();
        assertEquals(5, MidletHost.waitForMenu(7).restoreItem);
        assertEquals(2, app.savedLevel);
    }
}
