/*
 * Walks a new campaign from its first screens to a loaded first stage. The path runs through the
 * scrolling intro page, the squad grid and its help box, then the briefing. It then checks that
 * the saved squad choice, the troopers' levels on the stage, the campaign flag and the checkpoint
 * all agree. Each screen is reached by key presses and waited for through MidletHost, because the
 * game thread handles keys on its own frame cadence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampaignStartTest {

    @Test
    public void introPageSquadSelectionBriefingThenTheStageLoads() throws Exception {
        SWRCApp app = MidletHost.startAtMainMenu();
        // Select twice: Campaign, then New Campaign, the first entry of the campaign menu.
        MidletHost.press(-5, -5);
        OptionMenu intro = MidletHost.waitForMenu(7);
        assertTrue(intro.scrolling);
        assertTrue(MidletHost.text(intro.cursor).startsWith("Five sectors"));
        MidletHost.press(-5);

        MidletHost.waitFor(() -> MidletHost.top() instanceof GridMenu, 3000);
        GridMenu grid = (GridMenu) MidletHost.top();
        // A new campaign offers the first two types; the cursor stops at the second.
        MidletHost.press(-4, -4, '5', -3, '5', '5');
        MidletHost.press('0');
        // -6 opens the grid's help box (screen 9), and select returns to the same GridMenu object.
        MidletHost.press(-6);
        OptionMenu help = MidletHost.waitForMenu(9);
        assertTrue(MidletHost.text(help.cursor).startsWith("Move over the troopers"));
        MidletHost.press(-5);
        MidletHost.waitFor(() -> MidletHost.top() == grid, 2000);
        MidletHost.press('5', '5');

        OptionMenu briefing = MidletHost.waitForMenu(7);
        // savedStats records the chosen squad per slot: type 1 first, then type 0 twice. The same
        // values appear as the troopers' levels on the stage below.
        assertEquals(1, app.savedStats[0]);
        assertEquals(0, app.savedStats[1]);
        assertEquals(0, app.savedStats[2]);
        assertTrue(MidletHost.text(briefing.cursor).startsWith("Outpost"));
        MidletHost.press(-5);

        // The stage loads step by step behind its progress bar before it joins the stack.
        MidletHost.waitFor(() -> app.activeScreen instanceof GameWorld && app.activeProgress > 0, 3000);
        // waitForStage only succeeds once the world is on top with no screen pending, so loading
        // has finished by then.
        GameWorld world = MidletHost.waitForStage(0, 0);
        assertEquals(1, world.squad[0].level);
        assertEquals(0, world.squad[1].level);
        assertEquals(0, world.squad[2].level);
        // A squad started from New Campaign counts as a campaign, and the checkpoint now names the
        // first level.
        assertTrue(app.inCampaign);
        assertEquals(0, app.savedLevel);
    }
}
