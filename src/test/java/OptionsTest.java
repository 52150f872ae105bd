/*
 * Walks the options screen with MidletHost key presses. It checks that Sound and Music flip bits 0
 * and 1 of optionFlags along with the labels shown beside them, and that Music drives the device's
 * ambient playback. It also checks that choosing German reloads the menus with German labels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class OptionsTest {

    /**
     * Reads the value text shown beside an options item: each item is a FrameCycler whose
     * secondarySprite holds the current label, so this tracks the screen, not optionFlags.
     */
    private static String value(OptionMenu menu, int item) {
        return MidletHost.text(((FrameCycler) menu.items.elementAt(item)).secondarySprite);
    }

    @Test
    public void soundAndMusicToggleTheirBitsAndLanguageReloadsTheMenus() throws Exception {
        SWRCApp app = MidletHost.startAtMainMenu();
        // Music plays in the menus from the start (the player is made even where no synthesiser
        // can sound it).
        assertTrue(app.device.ambient);
        // Down then select opens the options screen, menu 3.
        MidletHost.press(-2, -5);
        OptionMenu menu = MidletHost.waitForMenu(3);
        // Vibration is hidden: MicroEmulator's display does not vibrate.
        assertEquals(Arrays.asList("Sound", "Music", "Language", "Back"), MidletHost.labels(menu));
        assertEquals("On", value(menu, 0));

        MidletHost.press(-5);
        assertEquals(0, app.optionFlags & 1);
        assertEquals("Off", value(menu, 0));
        // Key -4 cycles the item too, so a second change restores bit 0 and its label.
        MidletHost.press(-4);
        assertEquals(1, app.optionFlags & 1);
        assertEquals("On", value(menu, 0));

        MidletHost.press(-2, -5);
        assertEquals(0, app.optionFlags & 2);
        assertEquals("Off", value(menu, 1));
        assertFalse(app.device.ambient);
        MidletHost.press(-3);
        assertEquals(2, app.optionFlags & 2);
        assertTrue(app.device.ambient);

        // Language opens the chooser over the options; German is fourth.
        MidletHost.press(-2, -5);
        MidletHost.waitFor(() -> MidletHost.top() instanceof MenuScreen, 2000);
        MidletHost.press(-2, -2, -2, -5);
        menu = MidletHost.waitForMenu(3);
        assertEquals(3, app.themeIndex);
        assertEquals(Arrays.asList("Ton", "Musik", "Sprache", "Zurück"), MidletHost.labels(menu));
        assertEquals("An", value(menu, 0));
        MidletHost.press(-7);
        assertEquals("Hauptmenü", MidletHost.text(MidletHost.waitForMenu(0).listPanel));
    }
}
