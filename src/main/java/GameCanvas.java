/*
 * Full-screen canvas that turns device key events into bits in the app's frameFlags mask and draws
 * each frame through an off-screen image. keyPressed and keyReleased skip raw code -10 and pass -5
 * through normalizeKey, then mapKey picks one bit. pressKeys sets that bit and releaseKeys clears
 * it, so several held keys combine in the mask. paint lets the app draw into the buffer and then
 * copies it to the screen, while hideNotify and showNotify pause and resume the app.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullScreenCanvas {
  private int rightSoftKey;
  private int leftSoftKey;
  private SWRCApp app;
  public Image buffer;
  public Graphics graphics;
  
  public GameCanvas(SWRCApp app) {
    // The app paints into this fixed 176x220 image, not directly to the screen, and paint copies
    // it at 0,0 whatever getWidth and getHeight report.
    this.buffer = Image.createImage(176, 220);
    this.graphics = null;
    this.app = app;
    app.screenHeight = getHeight();
    app.screenWidth = getWidth();
    this.rightSoftKey = 7;
    this.leftSoftKey = 6;
    app.hudColor = 0;
  }

  public final void pressKeys(int keycode) { 
    int mapped = this.mapKey(keycode);
    if (mapped != -999)
      app.frameFlags |= mapped;
  }

  public final void releaseKeys(int keycode) { 
    int mapped = this.mapKey(keycode);
    if (mapped != -999)
      app.frameFlags &= ~mapped;
  }

  /**
   * Returns a single bit, or -999 when the key is not used. Digit codes 48 to 57 map to 1 <<
   * digit, so 53 gives 32; 42 gives 2048 and 35 gives 1024.
   */
  public final int mapKey(int keycode) {
    int mapped = -999;
    if (keycode == 48) { // Key 0
        mapped = 1;
    } else if (keycode == 49) {
        mapped = 2;
    } else if (keycode == 50) {
        mapped = 4;
    } else if (keycode == 51) {
        mapped = 8;
    } else if (keycode == 52) {
        mapped = 16;
    } else if (keycode == 53) {
        mapped = 32;
    } else if (keycode == 54) {
        mapped = 64;
    } else if (keycode == 55) {
        mapped = 128;
    } else if (keycode == 56) {
        mapped = 256;
    } else if (keycode == 57) {
        mapped = 512;
    } else if (keycode == 42) {
        mapped = 2048;
    } else if (keycode == 35) {
        mapped = 1024;
    } else if (keycode == this.rightSoftKey) {
        mapped = 262144;
    } else if (keycode == this.leftSoftKey) {
        mapped = 524288;
    } else if (keycode == -this.rightSoftKey) {
        mapped = 262144;
    } else if (keycode == -this.leftSoftKey) {
        mapped = 524288;
    } else {
        // Any other code is tried as a game action: UP, LEFT, DOWN, RIGHT and FIRE give 32768,
        // 8192, 65536, 16384 and 4096, and action 0 leaves -999.
        int action = KeyUtil.toGameAction(this, keycode);
        if (action != 0) {
            switch (action) {
                case UP:
                    mapped = 32768;
                    break;
                case LEFT:
                    mapped = 8192;
                    break;
                case DOWN:
                    mapped = 65536;
                    break;
                case RIGHT:
                    mapped = 16384;
                    break;
                case FIRE:
                    mapped = 4096;
                    break;
                default:
                    break;
            }
        }
    }
    return mapped;
  }  

  public final void paint(Graphics g) {
    this.graphics = g;
    Graphics g2 = this.buffer.getGraphics();
    
    this.app.paint(g2);
    
    g2 = null;
    this.graphics.drawImage(this.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
  }

  public final void hideNotify() {
    this.app.pauseApp();
  }

  /**
   * startApp runs only once app.initialized is set. An exception from it is swallowed and printed
   * only when debugLog is on, and the repaint runs either way.
   */
  public final void showNotify() {
    if (this.app.initialized) {
        try {
            this.app.startApp();
        } catch (Exception e) {
            if (SWRCApp.debugLog) {
                System.err.println("Exception resuming app");
                e.printStackTrace();
            }
        }
    }
    
    this.repaint();
  }  

  public final void keyPressed(int keycode) {
	  // Raw code -10 stops here, but -5 is rewritten to -10 afterwards and still goes through
	  // mapKey.
	  if (keycode == -10)
		  return;
    this.pressKeys(this.normalizeKey(keycode));
  }

  public final void keyReleased(int keycode) {
	  if (keycode == -10)
		  return;    
    this.releaseKeys(this.normalizeKey(keycode));
  }

  public final void keyRepeated(int keycode) {}

  // Maps the select key (-5) to -10
  public final int normalizeKey(int keycode) {
    switch (keycode) {
    case -5:    
      keycode = -10;
      break;
    }
    return keycode;
  }
}
