/*
 * Exercises the high-score table and the three record stores on one SWRCApp started once for the
 * class. insertScore keeps ten entries in descending order and clearScores empties them.
 * destroyApp writes options, progress and scores that the load methods read back after every field
 * is zeroed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SavesTest {

    private static SWRCApp app;

    @BeforeClass
    public static void startHost() throws Exception {
        app = MidletHost.start();
    }

    /**
     * Enters the score with a matching name, p followed by the score, so each table row can be
     * traced back to its score.
     */
    private static void rank(int score) {
        app.score = score;
        app.profileName = "p" + score;
        app.insertScore();
    }

    @Test
    public void insertScoreKeepsTheTableSortedAndDropsTheTenth() {
        app.clearScores();
        rank(500);
        rank(300);
        rank(900);
        // A tie goes behind the older entry.
        rank(300);
        assertArrayEquals(new int[] { 900, 500, 300, 300, 0, 0, 0, 0, 0, 0 }, app.scoreValues);
        assertEquals("p900", app.scoreNames[0]);
        // Seven more make eleven entries for ten slots: 900, 500, 300, 300, then 106 down to 100,
        // so 100 drops off and slots 4 and 9 hold 106 and 101.
        for (int i = 0; i < 7; i++) {
            rank(100 + i);
        }
        // 100 fell off the end; a score that beats none of a full table is not entered.
        rank(50);
        assertEquals(106, app.scoreValues[4]);
        assertEquals(101, app.scoreValues[9]);
        assertEquals("p101", app.scoreNames[9]);
        app.clearScores();
        assertEquals(0, app.scoreValues[0]);
        assertNull(app.scoreNames[0]);
    }

    @Test
    public void destroyAppWritesTheThreeStoresThatTheNextStartReads() throws Exception {
        app.clearScores();
        rank(1234);
        rank(77);
        // The OR is 0x38000005, the value loadOptions must restore below.
        app.optionFlags = 0x30000005 | 0x8000000;
        app.profileName = "ann";
        app.maxLevelReached = 3;
        app.savedLevel = 2;
        app.savedBonus = 4;
        app.savedScore = 65000;

        app.destroyApp(true);

        for (String name : new String[] { "options.sav", "progress.sav", "scores.sav" }) {
            RecordStore store = RecordStore.openRecordStore(name, false);
            assertEquals(name, 1, store.getNumRecords());
            store.closeRecordStore();
        }
        // Zeroing every saved field first means the asserts below can only pass if the loads
        // restore them.
        app.optionFlags = 0;
        app.profileName = null;
        app.maxLevelReached = 0;
        app.savedLevel = 0;
        app.savedBonus = 0;
        app.savedScore = 0;
        app.clearScores();

        app.loadOptions();
        app.loadProgress();
        app.loadScores();

        assertEquals(0x38000005, app.optionFlags);
        assertEquals(3, app.getTheme());
        assertEquals("ann", app.profileName);
        assertEquals(3, app.maxLevelReached);
        assertEquals(2, app.savedLevel);
        assertEquals(4, app.savedBonus);
        assertEquals(65000, app.savedScore);
        assertArrayEquals(new int[] { 1234, 77, 0, 0, 0, 0, 0, 0, 0, 0 }, app.scoreValues);
        assertEquals("p1234", app.scoreNames[0]);
        assertEquals("p77", app.scoreNames[1]);
        assertNull(app.scoreNames[2]);
    }
}
