import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixedPointTest {

    private static final int ONE = 1 << SWRCApp.fixedShift;

    @Test
    public void mulAndDivKeepTwelveFractionalBitsWithoutOverflow() {
        assertEquals(6 * ONE, SWRCApp.mulFixed(2 * ONE, 3 * ONE));
        assertEquals(-ONE / 2, SWRCApp.mulFixed(-ONE, ONE / 2));
        // 300 * 300 pixels overflows an int product before the shift.
        assertEquals(90000 * ONE, SWRCApp.mulFixed(300 * ONE, 300 * ONE));
        assertEquals(ONE / 4, SWRCApp.divFixed(ONE, 4 * ONE));
        assertEquals(-3 * ONE, SWRCApp.divFixed(300 * ONE, -100 * ONE));
        assertEquals(5000 * ONE, SWRCApp.divFixed(SWRCApp.mulFixed(5000 * ONE, 7 * ONE), 7 * ONE));
    }

    @Test
    public void sqrtFixedIsTheFixedPointRoot() {
        assertEquals(2 * ONE, SWRCApp.sqrtFixed(4 * ONE));
        assertEquals(0, SWRCApp.sqrtFixed(0));
        assertEquals(ONE / 2, SWRCApp.sqrtFixed(ONE / 4));
        // A distance as movement takes it: sqrt(30^2 + 40^2) = 50.
        int d2 = SWRCApp.mulFixed(30 * ONE, 30 * ONE) + SWRCApp.mulFixed(40 * ONE, 40 * ONE);
        assertEquals(50 * ONE, SWRCApp.sqrtFixed(d2));
        // Large squares, where the remainder reaches the top bit, and non-square values.
        assertEquals(400 * ONE, SWRCApp.sqrtFixed(160000 * ONE));
        int root = SWRCApp.sqrtFixed(2 * ONE);
        assertTrue(Math.abs(root - Math.round(Math.sqrt(2) * ONE)) <= 1);
    }

    @Test
    public void cosFixedGivesTheDirectionVectorThatAimingUses() {
        // The polynomial is even: it evaluates the cosine, and its callers take cosFixed(a) as x
        // and cosFixed(quarter - a) as y of a direction. The full period is 25736 (2 pi), a
        // quarter 6434.
        for (int angle = -25736; angle <= 2 * 25736; angle += 101) {
            double radians = angle / 4096.0;
            assertEquals("x at " + angle, Math.cos(radians) * ONE, SWRCApp.cosFixed(angle), 8);
            assertEquals("y at " + angle, Math.sin(radians) * ONE, SWRCApp.cosFixed(6434 - angle), 8);
        }
        assertEquals(SWRCApp.cosFixed(1000), SWRCApp.cosFixed(-1000));
        assertEquals(-SWRCApp.cosFixed(1000), SWRCApp.cosFixed(1000 + 12868), 1);
    }
}
