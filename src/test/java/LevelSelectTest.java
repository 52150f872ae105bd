/*
 * Checks that progress and the demo code unlock Level Select. One finished level lists only the
 * first level, and a stage started there does not count as a campaign. After the demo key
 * sequence, the fifth level, more trooper types and a later stage become available. The test then
 * holds fire and checks that the shielded trooper lowers its shield.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LevelSelectTest {

    @Test
    public void doneLevelsAndDemoModeOpenTheLevelsAndTroopers() throws Exception {
        SWRCApp app = MidletHost.startAtMainMenu();
        // What a finished first level leaves.
        app.maxLevelReached = 1;
        // Back from the campaign menu, then the second main menu entry, which with progress is
        // Level Select (screen 2).
        MidletHost.press(-5);
        MidletHost.waitForMenu(1);
        MidletHost.press(-7);
        MidletHost.press(-2, -5);
        assertEquals(Arrays.asList("Level 1: Outpost", "Back"), MidletHost.labels(MidletHost.waitForMenu(2)));
        MidletHost.press(-5);
        MidletHost.pickSquadAndConfirm();
        MidletHost.waitForMenu(7);
        MidletHost.press(-5);
        MidletHost.waitForStage(0, 0);
        // A stage started from Level Select leaves inCampaign false.
        assertFalse(app.inCampaign);
        // -7 opens the pause menu (screen 5), whose second entry returns to the main menu.
        MidletHost.press(-7);
        MidletHost.waitForMenu(5);
        MidletHost.press(-2, -5);
        MidletHost.waitForMenu(0);

        // Demo mode opens every level, all six troopers and the choice of stage.
        MidletHost.press('#', '3', '1', '7', '1', '7', '3');
        // Level Select is still the second entry of the main menu.
        MidletHost.press(-2, -5);
        MidletHost.waitForMenu(2);
        // Four downs reach the fifth level in the list.
        MidletHost.press(-2, -2, -2, -2, -5);
        MidletHost.waitFor(() -> MidletHost.top() instanceof GridMenu, 3000);
        // The last type can be picked once only.
        MidletHost.press(-2, -4, -4, '5', '5', -3, '5', -1, -4, '5', '3');
        MidletHost.waitForMenu(7);
        MidletHost.press(-5);
        // Level index 4 with stage index 2: the demo run starts on the third stage of the fifth
        // level.
        GameWorld world = MidletHost.waitForStage(4, 2);
        // The three slots hold the types picked in order, 5, 4 and 2.
        assertEquals(5, world.squad[0].level);
        assertEquals(4, world.squad[1].level);
        assertEquals(2, world.squad[2].level);
        MidletHost.waitForMenu(10);
        MidletHost.press(-5);
        MidletHost.waitFor(() -> MidletHost.top() == world, 2000);

        // The shielded trooper drops its shield while it fires.
        Building shield = world.squad[2].hud;
        // Bit 2 of the trooper's hud flags is set while the shield is up.
        assertTrue((shield.flags & 2) != 0);
        // down and up keep fire held during the wait. The finally block releases it even when the
        // wait fails.
        MidletHost.down('5');
        try {
            MidletHost.waitFor(() -> (shield.flags & 2) == 0, 2000);
        } finally {
            MidletHost.up('5');
        }
    }
}
