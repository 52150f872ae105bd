/*
 * A Canvas that switches to full-screen mode when built and paints nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class FullScreenCanvas extends Canvas {

    public FullScreenCanvas() {
        this.setFullScreenMode(true);
    }

    public void paint(Graphics g) {
    }
}
