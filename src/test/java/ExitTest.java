/*
 * Checks that confirming Exit writes the options, progress and score record stores, and that a
 * second start reads them back. The first instance sets the language, a score and progress. The
 * second instance must show the same values and skip the language chooser. Both runs use the
 * file-backed record store under a fresh home directory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitConfirmSavesTheStoresThatTheNextStartReads() throws Exception {
        // A new temporary home directory lets the file-backed record stores start empty. The
        // second start then sees only what the first one saved.
        System.setProperty("user.home", Files.createTempDirectory(new File("target").toPath(), "home").toString());
        SWRCApp first = MidletHost.start("file");
        MidletHost.skipIntro(first);
        // Spanish is last on the chooser.
        MidletHost.press(-1, -5);
        MidletHost.waitForMenu(0);
        first.score = 4321;
        // insertScore ranks the current score, so 4321 becomes the top table entry.
        first.insertScore();
        first.maxLevelReached = 2;

        // -7 on the main menu opens the exit confirm (screen 8). It starts on No, so up then
        // select chooses Yes.
        MidletHost.press(-7);
        MidletHost.waitForMenu(8);
        MidletHost.press(-1, -5);
        // The exit is complete once the screen stack is empty and no pops are pending.
        MidletHost.waitFor(() -> first.stackDepth == 0 && first.pendingPop.size == 0, 3000);
        for (String name : new String[] { "options.sav", "progress.sav", "scores.sav" }) {
            assertTrue(name, java.util.Arrays.asList(RecordStore.listRecordStores()).contains(name));
        }

        SWRCApp second = MidletHost.start("file");
        assertNotSame(first, second);
        // Theme 4 is the fifth entry of the chooser, the one picked above.
        assertEquals(4, second.getTheme());
        assertEquals(4321, second.scoreValues[0]);
        assertEquals(2, second.maxLevelReached);
        // The saved language skips the chooser.
        MidletHost.waitFor(() -> MidletHost.top() != null, 10000);
        assertFalse(MidletHost.top() instanceof MenuScreen);
        assertEquals("Menú principal", MidletHost.text(MidletHost.waitForMenu(0).listPanel));
    }
}
