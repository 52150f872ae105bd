/*
 * Types the unlock code on the main menu and checks that demo mode turns on only after '#' clears
 * a wrong entry. The main menu is then rebuilt with Level Select and all six levels open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class UnlockTest {

    @Test
    public void unlockCodeOnAMenuTurnsOnDemoModeAndRebuildsTheMainMenu() throws Exception {
        SWRCApp app = MidletHost.startAtMainMenu();
        // A wrong digit spoils the code until '#' clears it.
        MidletHost.press('3', '1', '1', '1', '7', '3');
        assertFalse(SWRCApp.demoMode);
        MidletHost.press('#', '3', '1', '7', '1', '7', '3');
        assertTrue(SWRCApp.demoMode);
        OptionMenu menu = MidletHost.waitForMenu(0);
        assertEquals(Arrays.asList("Campaign", "Level Select", "Options", "High Scores", "Help", "Exit"),
                MidletHost.labels(menu));
        // With the code in, getMaxLevels gives 6 and the level list has six rows although no level
        // was reached.
        assertEquals(6, app.getMaxLevels());
        MidletHost.press(-2, -5);
        assertEquals(6, MidletHost.labels(MidletHost.waitForMenu(2)).size());
    }
}
