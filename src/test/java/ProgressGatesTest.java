/*
 * Checks that Continue and Level Select appear once saved progress allows them, and that the level
 * list offers only reached levels.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ProgressGatesTest {

    @Test
    public void continueAndLevelSelectShowOnceProgressAllowsThem() throws Exception {
        SWRCApp app = MidletHost.startAtMainMenu();
        // Set before any key press, so the menus built afterwards see this progress.
        app.maxLevelReached = 1;
        app.savedLevel = 1;
        MidletHost.press(-5);
        OptionMenu menu = MidletHost.waitForMenu(1);
        assertEquals(Arrays.asList("New Campaign", "Continue", "Back"), MidletHost.labels(menu));
        MidletHost.press(-7);
        menu = MidletHost.waitForMenu(0);
        assertEquals("Level Select", MidletHost.labels(menu).get(1));
        MidletHost.press(-2, -5);
        menu = MidletHost.waitForMenu(2);
        // Only the levels below maxLevelReached are offered.
        assertEquals(Arrays.asList("Level 1: Outpost", "Back"), MidletHost.labels(menu));
    }
}
