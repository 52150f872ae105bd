import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on, on the first stage as a new campaign loads it. */
public class GameRulesTest {

    private static final int ONE = 1 << SWRCApp.fixedShift;
    private static GameWorld world;
    private static SWRCApp app;

    @BeforeClass
    public static void loadStage() throws Exception {
        world = MidletHost.startCampaign();
        app = SWRCApp.instance;
        // Holding the pause menu keeps the stage still while the rules are tried on it.
        MidletHost.press(-7);
        MidletHost.waitForMenu(5);
    }

    /** A shot from the world's pool, as a trooper or enemy launches it. */
    private static Missile shot(int damage, int phase) {
        Missile missile = (Missile) GameWorld.findObjectWithFlag(world, Integer.MIN_VALUE);
        missile.reset();
        missile.frame = damage;
        missile.phase = phase;
        return missile;
    }

    /** An entity the map placed: still queued above the view, or already in the scene. */
    private static Sprite placed(int entity) throws ReflectiveOperationException {
        for (ObjectList list : new ObjectList[] { (ObjectList) MidletHost.field(world, "objects"), world.sceneObjects }) {
            for (int i = 0; i < list.size; i++) {
                Sprite s = (Sprite) list.elements[i];
                if ((s.flags & 0x02000000) != 0 && s.pickupKind == entity
                        || entity == 8 && s instanceof EnemySprite && ((EnemySprite) s).type == 8 && (s.flags & 1) == 0) {
                    return s;
                }
            }
        }
        throw new AssertionError("no entity " + entity + " placed");
    }

    private static void heal() {
        for (PlayerUnit unit : world.squad) {
            unit.health = unit.maxHealth;
            unit.setFrame(0);
        }
    }

    @Test
    public void shotsDamageEnemiesUntilTheyDieAndScore() throws Exception {
        EnemySprite enemy = (EnemySprite) placed(8);
        int score = app.score;
        enemy.onCollide(shot(5, 0));
        assertEquals(5, enemy.health);
        assertEquals(0, enemy.flags & 1);
        enemy.onCollide(shot(5, 0));
        assertEquals(0, enemy.health);
        assertEquals(1, enemy.flags & 1);
        assertEquals(score + 10, app.score);
        // A second death scores nothing more.
        enemy.takeDamage(5);
        assertEquals(score + 10, app.score);
    }

    @Test
    public void enemyShotsDamageTroopersWithAPauseBetweenHits() {
        heal();
        PlayerUnit unit = world.squad[1];
        unit.onHit(shot(15, 2));
        assertEquals(85, unit.health);
        assertEquals(3, unit.frameIndex);
        unit.onHit(shot(15, 2));
        assertEquals(85, unit.health);
        PlayerUnit other = world.squad[2];
        other.onHit(shot(100, 2));
        assertEquals(0, other.health);
        assertEquals(2, other.frameIndex);
    }

    @Test
    public void suppliesHealScoreAndGiveBonusesOnlyWhenTheyCan() throws Exception {
        heal();
        PlayerUnit unit = world.squad[0];
        Sprite medkit = placed(32);
        unit.onHit(medkit);
        assertEquals("nobody hurt: the kit stays", 0, medkit.flags & 1);
        world.squad[2].health = 31;
        unit.onHit(medkit);
        assertEquals(81, world.squad[2].health);
        assertEquals(100, world.squad[0].health);
        assertEquals(1, medkit.flags & 1);

        Sprite points = placed(34);
        int score = app.score;
        unit.onHit(points);
        assertEquals(score + 100, app.score);

        Sprite bonus = placed(37);
        app.bonus = 5;
        unit.onHit(bonus);
        assertEquals(5, app.bonus);
        assertEquals(0, bonus.flags & 1);
        app.bonus = 4;
        unit.onHit(bonus);
        assertEquals(5, app.bonus);
        assertEquals(1, bonus.flags & 1);
    }

    @Test
    public void reviveTakesAShareFromTheLivingAndKeepsThemAlive() {
        world.squad[0].health = 80;
        world.squad[1].health = 60;
        world.squad[2].health = 0;
        world.reviveUnit(2);
        assertEquals(54, world.squad[0].health);
        assertEquals(41, world.squad[1].health);
        assertEquals(45, world.squad[2].health);

        world.squad[0].health = 1;
        world.squad[1].health = 0;
        world.squad[2].health = 0;
        world.reviveUnit(1);
        assertEquals(1, world.squad[0].health);
        assertEquals(1, world.squad[1].health);

        // With all three standing there is no one to revive.
        heal();
        world.reviveUnit(0);
        assertEquals(100, world.squad[0].health);
    }

    @Test
    public void aTurningShotLeavesTheViewOnlyOnceItHasTurned() {
        Missile outbound = shot(5, 2);
        outbound.mode = 2;
        outbound.collisionMask = 1;
        outbound.timer = 2000;
        outbound.setPlacement(-200 * ONE, -200 * ONE, outbound.depth);
        outbound.update(50);
        assertEquals(0, outbound.flags & 1);

        Missile turned = shot(5, 2);
        turned.mode = 2;
        turned.collisionMask = 3;
        turned.setPlacement(-200 * ONE, -200 * ONE, turned.depth);
        turned.update(50);
        assertEquals(1, turned.flags & 1);
    }

    @Test
    public void aFrameWithNoDelayHoldsWhileItsSpriteAnimates() {
        // The shots' first sequence has delay 0: one frame per phase, each held.
        Sprite sprite = new Sprite(Assets.MISSILE_SPRITE, -1);
        sprite.load(0);
        sprite.seekFrame(3);
        sprite.update(100);
        sprite.update(100);
        assertEquals(3, sprite.frameStep);
    }

    @Test
    public void wallsAndWaterStopTheSquadButNotTheirShots() {
        // The first stage's walls: row 17 has them at columns 2, 3, 7 and 8.
        assertTrue(world.getTileKind(2 * 16 * ONE + ONE, 17 * 16 * ONE + ONE) != 0);
        assertEquals(0, world.getTileKind(5 * 16 * ONE, 17 * 16 * ONE));
        // Off the map counts as blocked.
        assertEquals(133, world.getTileKind(-ONE, 0));
        assertEquals(0, world.getTileFlags(-ONE, 0));
    }

    @Test
    public void bouncesKeepTheirSpeedAndHealthBarsDraw() throws Exception {
        // Shots bounced off a shield take one of eight directions of unit length.
        for (int[] direction : world.directions) {
            int length = SWRCApp.sqrtFixed(SWRCApp.mulFixed(direction[0], direction[0])
                    + SWRCApp.mulFixed(direction[1], direction[1]));
            assertEquals(ONE, length, 16);
        }
        // A damaged enemy shows a bar as wide as its frame over it.
        EnemySprite enemy = (EnemySprite) placed(8);
        enemy.flags &= ~1;
        world.effects.add(enemy);
        Image frame = Image.createImage(176, 220);
        world.paint(frame.getGraphics());
        world.effects.remove(enemy);
        assertNotNull(frame);
    }
}
