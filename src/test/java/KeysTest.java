/*
 * Checks GameCanvas key handling. mapKey turns each key code into a single bit, and keyPressed and
 * keyReleased set and clear that bit in the app's frameFlags. normalizeKey rewrites select to the
 * fire action before mapping.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest {

    private static GameCanvas canvas;

    @BeforeClass
    public static void startHost() throws Exception {
        // One MIDlet start serves every test in the class.
        canvas = MidletHost.start().canvas;
    }

    @Test
    public void keypadKeysGiveOneBitEach() {
        for (int digit = 0; digit <= 9; digit++) {
            // Digits take bits 0 to 9 in order; for example, '3' gives 1 << 3 = 8.
            assertEquals("key " + digit, 1 << digit, canvas.mapKey('0' + digit));
        }
        // Star takes bit 11 and hash bit 10.
        assertEquals(2048, canvas.mapKey('*'));
        assertEquals(1024, canvas.mapKey('#'));
    }

    @Test
    public void softKeysAndArrowsGiveTheMasksMenusAndPlayRead() {
        // The soft keys take bits 19 (-6) and 18 (-7). The arrows -1 to -4 take bits 15, 16, 13
        // and 14.
        assertEquals(524288, canvas.mapKey(-6));
        assertEquals(262144, canvas.mapKey(-7));
        assertEquals(32768, canvas.mapKey(-1));
        assertEquals(65536, canvas.mapKey(-2));
        assertEquals(8192, canvas.mapKey(-3));
        assertEquals(16384, canvas.mapKey(-4));
        // Select reaches the canvas as -5 and is passed on as -10, the fire action.
        assertEquals(4096, canvas.mapKey(canvas.normalizeKey(-5)));
        // A code with no mapping yields -999 rather than a bit.
        assertEquals(-999, canvas.mapKey(-99));
    }

    @Test
    public void pressAndReleaseSetAndClearTheHeldBits() {
        SWRCApp app = SWRCApp.instance;
        canvas.keyPressed('5');
        canvas.keyPressed(-1);
        // '5' is bit 5 (32) and up is bit 15 (32768), and both are held at once.
        assertEquals(32 | 32768, app.frameFlags & (32 | 32768));
        canvas.keyReleased('5');
        assertEquals(32768, app.frameFlags & (32 | 32768));
        canvas.keyReleased(-1);
        canvas.keyPressed(-5);
        // With the other keys released, select leaves only the fire bit 4096 set.
        assertEquals(4096, app.frameFlags);
        canvas.keyReleased(-5);
        // A raw -10 is dropped.
        canvas.keyPressed(-10);
        assertEquals(0, app.frameFlags);
    }
}
