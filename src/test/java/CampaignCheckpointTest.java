/*
 * Checks that Continue resumes a saved checkpoint with its score and bonus, and that finishing the
 * fifth level ranks the score and clears the checkpoint. The checkpoint fields are set directly on
 * the app. MidletHost key presses then drive the menus, and stepOnExit moves the stage along by
 * placing the leader on each exit tile, through all three stages of the last level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampaignCheckpointTest {

    @Test
    public void continueResumesTheCheckpointAndTheLastLevelRanksTheScore() throws Exception {
        SWRCApp app = MidletHost.startAtMainMenu();
        // The checkpoint a finished fourth level leaves (progress.sav holds it between runs).
        app.savedLevel = 4;
        app.savedScore = 5000;
        app.savedBonus = 2;
        app.maxLevelReached = 4;

        MidletHost.press(-5);
        MidletHost.waitForMenu(1);
        // With a checkpoint set, the campaign menu's second entry leads to squad selection.
        MidletHost.press(-2, -5);
        MidletHost.waitFor(() -> MidletHost.top() instanceof GridMenu, 3000);
        MidletHost.pickSquadAndConfirm();
        OptionMenu briefing = MidletHost.waitForMenu(7);
        assertTrue(MidletHost.text(briefing.cursor).startsWith("Keep"));
        MidletHost.press(-5);
        // Level index 4, stage 0: the fifth level, resumed from its first stage.
        GameWorld world = MidletHost.waitForStage(4, 0);
        assertEquals(5000, app.score);
        assertEquals(2, app.bonus);

        // A score different from the saved 5000, so the ranking checked below shows that the score
        // at the finish is the one ranked.
        app.score = 6789;
        MidletHost.stepOnExit(world);
        world = MidletHost.waitForStage(4, 1);
        MidletHost.stepOnExit(world);
        world = MidletHost.waitForStage(4, 2);
        // Before the third stage plays, a menu with id 10 covers it, and select returns the same
        // world to the top.
        MidletHost.waitForMenu(10);
        MidletHost.press(-5);
        GameWorld last = world;
        MidletHost.waitFor(() -> MidletHost.top() == last, 2000);
        MidletHost.stepOnExit(world);

        // After the fifth level the score is ranked and the checkpoint cleared.
        MidletHost.waitForMenu(0);
        assertEquals(6789, app.scoreValues[0]);
        // -1 is the cleared checkpoint, and maxLevelReached moves from 4 to 5.
        assertEquals(-1, app.savedLevel);
        assertEquals(5, app.maxLevelReached);
    }
}
