import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayStageTest {

    private static final int PIXEL = 1 << SWRCApp.fixedShift;

    /** The squad's shots in the scene: pool missiles flying up. */
    static int shotsInFlight(GameWorld world) {
        int count = 0;
        for (int i = 0; i < world.sceneObjects.size; i++) {
            Object o = world.sceneObjects.elements[i];
            if (o instanceof Missile && ((Missile) o).velY < 0 && (((Missile) o).flags & 1) == 0) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void moveFireFormationRotateBonusAutoFireAndPause() throws Exception {
        GameWorld world = MidletHost.startCampaign();
        SWRCApp app = SWRCApp.instance;
        Sprite player = world.player;

        // Eight directions: the arrows and 2/4/6/8, and 1/3/7/9 for the diagonals.
        int x = player.posX, y = player.posY;
        MidletHost.hold(-3, 400);
        assertTrue(player.posX < x);
        assertEquals(y, player.posY);
        x = player.posX;
        MidletHost.hold('6', 400);
        assertTrue(player.posX > x);
        x = player.posX;
        MidletHost.hold('3', 400);
        assertTrue(player.posX > x && player.posY < y);
        x = player.posX;
        y = player.posY;
        MidletHost.hold('7', 400);
        assertTrue(player.posX < x && player.posY > y);

        // '*' moves the squad to the next formation, a line abreast.
        MidletHost.press('*');
        MidletHost.waitFor(() -> world.squad[0].targetX == player.posX - 20 * PIXEL
                && world.squad[0].targetY == player.posY, 2000);
        // '#' rotates the troopers through the slots.
        PlayerUnit last = world.squad[2];
        MidletHost.press('#');
        assertSame(last, world.squad[0]);

        // Holding fire launches shots that bring down the enemies ahead.
        MidletHost.down('5');
        MidletHost.waitFor(() -> app.score > 0, 8000);
        MidletHost.up('5');

        // A double tap latches auto-fire and shows its label until fire is pressed again.
        MidletHost.press('5', '5');
        assertEquals(2, MidletHost.field(world, "clickCount"));
        assertEquals("AUTO-FIRE", MidletHost.text((TextBox) MidletHost.field(world, "statusLabel")));
        Thread.sleep(1200);
        MidletHost.waitFor(() -> shotsInFlight(world) > 0, 2000);
        // (the release opens a new tap window: one tap, no label)
        MidletHost.press('5');
        assertEquals(1, MidletHost.field(world, "clickCount"));

        // '0' with no trooper to revive calls in a bonus, when there is one (a crate gives one).
        app.bonus = 1;
        MidletHost.press('0');
        assertEquals(0, app.bonus);
        // The bonus is the sweep that rises from the bottom of the view.
        MidletHost.waitFor(() -> {
            for (int i = 0; i < world.sceneObjects.size; i++) {
                Object o = world.sceneObjects.elements[i];
                if (o instanceof Building && ((Building) o).kind == 28 && ((Building) o).phase > 0) {
                    return true;
                }
            }
            return false;
        }, 1000);

        // The right soft key pauses; Resume goes back, Quit leaves for the main menu.
        MidletHost.press(-7);
        MidletHost.waitForMenu(5);
        MidletHost.press(-5);
        MidletHost.waitFor(() -> MidletHost.top() == world, 2000);
        MidletHost.press(-7);
        MidletHost.waitForMenu(5);
        MidletHost.press(-2, -5);
        assertNotEquals(world, MidletHost.waitForMenu(0));
    }
}
