/*
 * Checks the Help menu. How to Play opens as a scrolling page inside the same OptionMenu and moves
 * by scrollStep per key, and Back returns to the list. The About page shows a mark that is filled
 * in with MIDlet-Version from the test JAD. TextBox measurement is used to show that the mark
 * takes the version's width.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpPagesTest {

    @Test
    public void pagesOpenScrollAndGoBackAndAboutShowsTheVersion() throws Exception {
        SWRCApp app = MidletHost.startAtMainMenu();
        // Three downs from Campaign reach Help, the fourth entry of the main menu.
        MidletHost.press(-2, -2, -2, -5);
        OptionMenu menu = MidletHost.waitForMenu(4);

        MidletHost.press(-5);
        assertTrue(menu.scrolling);
        assertEquals("How to Play", MidletHost.text(menu.listPanel));
        assertTrue(MidletHost.text(menu.cursor).startsWith("Lead three troopers"));
        // The page must be longer than one step for the down press to move it by exactly
        // scrollStep. Up then moves it back to 0.
        assertTrue(menu.scrollMax > menu.scrollStep);
        MidletHost.press(-2);
        assertEquals(menu.scrollStep, menu.scrollOffset);
        MidletHost.press(-1);
        assertEquals(0, menu.scrollOffset);
        MidletHost.press(-7);
        assertFalse(menu.scrolling);
        assertEquals("Help", MidletHost.text(menu.listPanel));

        // '\u00a7' in the page stands for MIDlet-Version, read from the JAD.
        MidletHost.press(-2, -2, -5);
        assertEquals("About", MidletHost.text(menu.listPanel));
        assertTrue(MidletHost.text(menu.cursor).contains("Version \u00a7"));
        assertEquals("4.5.6", app.appVersion);
        // Measuring both strings shows that TextBox lays out the mark at the width of the version
        // text it stands for.
        TextBox version = new TextBox(false);
        version.setText("4.5.6");
        version.measureText();
        TextBox mark = new TextBox(false);
        mark.setText("\u00a7");
        mark.measureText();
        assertEquals(version.width, mark.width);
        MidletHost.press(-7);
        // From the list, the entry after About returns to the main menu.
        MidletHost.press(-2, -5);
        MidletHost.waitForMenu(0);
    }
}
