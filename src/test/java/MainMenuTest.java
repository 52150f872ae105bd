/*
 * Walks the main menu. It checks the labels shown without saved progress and cursor wrapping at
 * both ends. It then opens each entry and goes back, checking that the cursor returns to the entry
 * it left. Finally it checks that Exit and the -7 key both open the exit confirm, and that
 * declining leaves only the main menu stacked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void cursorWrapsAndEachEntryOpensAndGoesBack() throws Exception {
        SWRCApp app = MidletHost.startAtMainMenu();
        OptionMenu menu = MidletHost.waitForMenu(0);
        // Level Select and Continue stay hidden without saved progress.
        assertEquals(Arrays.asList("Campaign", "Options", "High Scores", "Help", "Exit"), MidletHost.labels(menu));
        // Up from the first entry wraps to the last (index 4), and down wraps back to 0.
        MidletHost.press(-1);
        assertEquals(4, menu.selected);
        MidletHost.press(-2);
        assertEquals(0, menu.selected);

        MidletHost.press(-5);
        menu = MidletHost.waitForMenu(1);
        assertEquals(Arrays.asList("New Campaign", "Back"), MidletHost.labels(menu));
        MidletHost.press(-7);
        menu = MidletHost.waitForMenu(0);

        MidletHost.press(-2, -5);
        // Options is the second entry and shows as screen 3.
        assertEquals("Options", MidletHost.text(MidletHost.waitForMenu(3).listPanel));
        MidletHost.press(-7);
        MidletHost.waitForMenu(0);

        // Back returns to the entry it came from.
        MidletHost.press(-2, -5);
        MidletHost.waitFor(() -> MidletHost.top() instanceof MenuScreen2, 2000);
        MidletHost.press(-7);
        MidletHost.waitForMenu(0);

        MidletHost.press(-2, -5);
        MidletHost.waitForMenu(4);
        MidletHost.press(-7);
        menu = MidletHost.waitForMenu(0);
        // Back from Help leaves the cursor on Help, index 3.
        assertEquals(3, menu.selected);

        // Exit and the right soft key both ask first; No keeps the game.
        MidletHost.press(-2, -5);
        // Exit follows Help. Its confirm is boxed and starts on No, at index 1.
        OptionMenu confirm = MidletHost.waitForMenu(8);
        assertTrue(confirm.boxedLayout);
        assertEquals(1, confirm.selected);
        MidletHost.press(-5);
        MidletHost.waitForMenu(0);
        // -7 on the main menu also opens the confirm, and -7 on the confirm returns to the main
        // menu.
        MidletHost.press(-7);
        MidletHost.waitForMenu(8);
        MidletHost.press(-7);
        MidletHost.waitForMenu(0);
        // Only the main menu remains stacked, so neither confirm was left behind.
        assertEquals(1, app.stackDepth);
    }
}
