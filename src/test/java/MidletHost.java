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
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--logCallLocation", "false",
                "--propertiesjad", "target/test-classes/test.jad", "SWRCApp" });
        SWRCApp app = (SWRCApp) MIDletBridge.getCurrentMIDlet();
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

    /** Presses and releases a key, with time for the game thread (100 ms a frame) to see both. */
    static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(250);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(250);
    }

    static void press(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** The frame MicroEmulator shows on its display. */
    static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }
}
