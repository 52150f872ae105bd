/*
 * Checks the High Scores screen after two scores are inserted. It covers the focused row, the help
 * box opened with the left soft key, and clearing the table with 0. Clearing first shows a confirm
 * menu; No keeps the table, and Yes empties it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoresTest {

    @Test
    public void rowsHelpBoxAndClearWithItsConfirm() throws Exception {
        SWRCApp app = MidletHost.startAtMainMenu();
        app.score = 900;
        app.insertScore();
        app.score = 250;
        app.insertScore();

        // Two downs reach High Scores, a MenuScreen2 rather than an OptionMenu, hence the
        // instanceof wait.
        MidletHost.press(-2, -2, -5);
        MidletHost.waitFor(() -> MidletHost.top() instanceof MenuScreen2, 2000);
        MenuScreen2 scores = (MenuScreen2) MidletHost.top();
        assertTrue(scores.hasFocusedRow());

        // -6 opens a boxed help menu (screen 9), and select goes back to the same scores screen.
        MidletHost.press(-6);
        OptionMenu help = MidletHost.waitForMenu(9);
        assertTrue(help.boxedLayout);
        assertTrue(MidletHost.text(help.cursor).startsWith("The best campaign scores"));
        MidletHost.press(-5);
        MidletHost.waitFor(() -> MidletHost.top() == scores, 2000);

        // 0 asks first; the confirm starts on No.
        MidletHost.press('0');
        OptionMenu confirm = MidletHost.waitForMenu(11);
        // Select on the initial No leaves the table unchanged, with 900 still on top.
        MidletHost.press(-5);
        MidletHost.waitFor(() -> MidletHost.top() == scores, 2000);
        assertEquals(900, app.scoreValues[0]);
        MidletHost.press('0');
        MidletHost.waitForMenu(11);
        // Up moves to Yes. Confirming empties the table, so the top value reads 0 and no row has
        // focus.
        MidletHost.press(-1, -5);
        MidletHost.waitFor(() -> MidletHost.top() == scores, 2000);
        assertEquals(0, app.scoreValues[0]);
        assertFalse(scores.hasFocusedRow());

        MidletHost.press(-7);
        MidletHost.waitForMenu(0);
    }
}
