import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TargetsTest {

    private static final int ONE = 1 << SWRCApp.fixedShift;

    /** In demo mode: a level's last stage, picked on the level list and started from the grid with '3'. */
    private static GameWorld lastStage(int level) throws Exception {
        MidletHost.press(-2, -5);
        MidletHost.waitForMenu(2);
        for (int i = 0; i < level; i++) {
            MidletHost.press(-2);
        }
        MidletHost.press(-5);
        MidletHost.waitFor(() -> MidletHost.top() instanceof GridMenu, 3000);
        MidletHost.press('5', '5', '5', '3');
        MidletHost.waitForMenu(7);
        MidletHost.press(-5);
        GameWorld world = MidletHost.waitForStage(level, 2);
        MidletHost.waitForMenu(10);
        MidletHost.press(-5);
        MidletHost.waitFor(() -> MidletHost.top() == world, 2000);
        return world;
    }

    @Test
    public void mortarsGoHomeAndTheCarrierEndsTheRoundAfterItsGuardFalls() throws Exception {
        SWRCApp app = MidletHost.startAtMainMenu();
        MidletHost.press('#', '3', '1', '7', '1', '7', '3');

        // Level 3's mortar spots (entity 27) keep the tile they stand on as their home.
        GameWorld outpost = lastStage(2);
        Sprite[] spots = (Sprite[]) MidletHost.field(outpost, "spotsA");
        assertEquals(4, MidletHost.field(outpost, "spotCount"));
        for (int i = 0; i < 4; i++) {
            Missile spot = (Missile) spots[i];
            assertEquals((6 + 5 * (i / 2)) * 16 * ONE + 8 * ONE, spot.homeY);
            assertTrue(spot.homeX == 2 * 16 * ONE + 8 * ONE || spot.homeX == 8 * 16 * ONE + 8 * ONE);
        }
        MidletHost.press(-7);
        MidletHost.waitForMenu(5);
        MidletHost.press(-2, -5);
        MidletHost.waitForMenu(0);

        // Level 4: the guard (19) is shielded until the carrier (20) dives; once it falls the
        // squad follows the carrier off the map, then the report shows.
        GameWorld world = lastStage(3);
        EnemySprite guard = world.targetBuilding;
        assertEquals(19, guard.type);
        guard.flags &= ~0x4000;
        guard.takeDamage(guard.health);
        MidletHost.waitFor(() -> world.roundEnded, 3000);
        MidletHost.waitFor(() -> !world.roundEnded, 20000);
        Thread.sleep(800);
        OptionMenu report = MidletHost.waitForMenu(7);
        assertTrue(MidletHost.text(report.cursor).startsWith("The crossing holds"));
        assertEquals(700, app.score);
    }
}
