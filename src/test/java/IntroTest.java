/*
 * Checks the startup sequence: two timed intro images, the language chooser, then the main menu in
 * the chosen language. It reads the app's intro fields to follow the images, then checks the
 * option bits and menu labels that the French choice sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntroTest {

    @Test
    public void introImagesThenLanguageChooserThenMainMenuInTheChosenLanguage() throws Exception {
        SWRCApp app = MidletHost.start();
        MidletHost.waitFor(() -> app.introIndex == 0 && app.introImage != null, 2000);
        Object first = app.introImage;
        // Each image stays 4 s unless select skips it.
        MidletHost.waitFor(() -> app.introIndex == 1 && app.introImage != null, 5000);
        assertNotSame(first, app.introImage);
        // tap holds select for three frames because no screen reads keys during the intro. Here it
        // skips the second image.
        MidletHost.tap(-5);
        MidletHost.waitFor(() -> MidletHost.top() instanceof MenuScreen, 2000);

        // The chooser lists English, French, Italian, German, Spanish: down once is French.
        MidletHost.press(-2, -5);
        OptionMenu menu = MidletHost.waitForMenu(0);
        assertEquals(1, app.themeIndex);
        // Choosing French sets exactly 0x10000000 and 0x8000000 among the option bits under the
        // mask 0xf8000000.
        assertEquals(0x10000000 | 0x8000000, app.optionFlags & 0xf8000000);
        assertEquals("Menu principal", MidletHost.text(menu.listPanel));
        assertEquals("Campagne", MidletHost.labels(menu).get(0));
        assertTrue(MidletHost.labels(menu).contains("Quitter"));
    }
}
