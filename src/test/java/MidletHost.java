import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts SWRCApp in headless MicroEmulator, the way the emulator starts a MIDlet, and drives it by
 * key presses. MicroEmulator keeps static state, so a test class starts it once.
 */
final class MidletHost {

    static SWRCApp start() throws Exception {
        return start("memory");
    }

    /** rms "file" keeps the record stores under ${user.home}/.microemulator between starts. */
    static SWRCApp start(String rms) throws Exception {
        System.setProperty("java.awt.headless", "true");
        SWRCApp previous = SWRCApp.instance;
        Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "--logCallLocation", "false",
                "--propertiesjad", "target/test-classes/test.jad", "SWRCApp" });
        waitFor(() -> SWRCApp.instance != previous, 5000);
        SWRCApp app = SWRCApp.instance;
        waitFor(() -> Display.getDisplay(app).getCurrent() == app.canvas, 5000);
        return app;
    }

    interface Condition {
        boolean holds();
    }

    /** Polls the condition every 20 ms; fails once the time runs out. */
    static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Presses and releases a key, each time waiting (up to 2 s) until the game thread has seen the
     * change: it runs a frame every 100 ms, but a frame can take longer (loading, sound).
     */
    static void press(int keyCode) throws InterruptedException {
        SWRCApp app = SWRCApp.instance;
        int mask = app.canvas.mapKey(app.canvas.normalizeKey(keyCode));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        waitUntilSeen(() -> (app.lastKeyState & mask) != 0);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        waitUntilSeen(() -> (app.lastKeyState & mask) == 0);
    }

    private static void waitUntilSeen(Condition seen) throws InterruptedException {
        Thread.sleep(110);
        for (long end = System.currentTimeMillis() + 2000; !seen.holds() && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
    }

    static void press(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** A key press while no screen reads keys (the intro): held for three frames. */
    static void tap(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** Skips both intro images with the select key and waits for the first screen after them. */
    static void skipIntro(SWRCApp app) throws InterruptedException {
        waitFor(() -> app.introIndex == 0, 2000);
        tap(-5);
        waitFor(() -> app.introIndex == 1, 2000);
        tap(-5);
        waitFor(() -> app.stackDepth > 0, 2000);
    }

    /** From a fresh start: skips the intro and picks English on the language chooser. */
    static SWRCApp startAtMainMenu() throws Exception {
        SWRCApp app = start();
        skipIntro(app);
        press(-5);
        waitForMenu(0);
        return app;
    }

    /** The screen on top of the stack, or null while nothing is stacked. */
    static Component top() {
        SWRCApp app = SWRCApp.instance;
        return app.stackDepth > 0 && app.activeScreen == null && app.pendingPush.size == 0 ? app.topScreen() : null;
    }

    /** Waits until a menu showing the given screen is on top, and returns it. */
    static OptionMenu waitForMenu(int screenId) throws InterruptedException {
        waitFor(() -> top() instanceof OptionMenu && ((OptionMenu) top()).screenId == screenId, 3000);
        return (OptionMenu) top();
    }

    /** Holds a key down for the given time. */
    static void hold(int keyCode, long millis) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void down(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void up(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Waits until a loaded stage is on top, and returns it. */
    static GameWorld waitForStage(int level, int stage) throws InterruptedException {
        waitFor(() -> top() instanceof GameWorld && ((GameWorld) top()).levelIndex == level
                && ((GameWorld) top()).difficulty == stage, 15000);
        return (GameWorld) top();
    }

    /** Picks the trooper under the grid's cursor three times and confirms. */
    static void pickSquadAndConfirm() throws InterruptedException {
        waitFor(() -> top() instanceof GridMenu, 3000);
        press('5', '5', '5', '5');
    }

    /**
     * From a fresh start: a new campaign, through its intro page, squad selection (three of the
     * first type) and the first briefing, to the first stage.
     */
    static GameWorld startCampaign() throws Exception {
        startAtMainMenu();
        press(-5, -5);
        waitForMenu(7);
        press(-5);
        pickSquadAndConfirm();
        waitForMenu(7);
        press(-5);
        return waitForStage(0, 0);
    }

    /** Puts the squad's leader on the first stage-exit tile (flag 0xEE) of the stage. */
    static void stepOnExit(GameWorld world) {
        for (int i = 0; i < world.tileFlagLayer.length; i++) {
            if ((world.tileFlagLayer[i] & 0xff) == 0xEE) {
                int x = (i % world.mapCols) * 16 + 8, y = (i / world.mapCols) * 16 + 8;
                world.player.setPlacement(x << SWRCApp.fixedShift, y << SWRCApp.fixedShift, 0);
                return;
            }
        }
        throw new AssertionError("no exit");
    }

    /** Downs every trooper with shots as an enemy's hit them, and waits for the game-over menu. */
    static OptionMenu downTheSquad(GameWorld world) throws Exception {
        Missile shot = new Missile(Assets.MISSILE_SPRITE);
        shot.frame = 1000;
        waitFor(() -> {
            for (PlayerUnit unit : world.squad) {
                unit.onHit(shot);
            }
            return world.squad[0].health == 0 && world.squad[1].health == 0 && world.squad[2].health == 0;
        }, 5000);
        // The stage runs on for 3 s first.
        Thread.sleep(2500);
        return waitForMenu(6);
    }

    /** Reads a private field of the game's objects. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static String text(TextBox box) {
        return box.chars == null ? "" : new String(box.chars, 0, box.length);
    }

    /** The labels of a menu's visible items, in order. */
    static java.util.List<String> labels(OptionMenu menu) {
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < menu.items.size(); i++) {
            labels.add(text(((FrameCycler) menu.items.elementAt(i)).primarySprite));
        }
        return labels;
    }

    /** The frame MicroEmulator shows on its display. */
    static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }
}
