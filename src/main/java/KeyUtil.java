/*
 * Translates key codes into Canvas game actions. With useNativeKeys it asks the canvas directly;
 * otherwise a fixed table is checked first, and the canvas mapping is used for codes not in the
 * table. Whenever getGameAction throws, the result is 999. initDisplay stores the MIDlet's
 * Display.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class KeyUtil {
	/**
	 * When true, the table is skipped entirely.
	 */
	public static boolean useNativeKeys = false;

	public static Display display;

	public static final void initDisplay(MIDlet midlet) {
		display = Display.getDisplay(midlet);
	}

	public static final int toGameAction(Canvas canvas, int keyCode) {
		if (useNativeKeys) {
			try {
				return canvas.getGameAction(keyCode);
			} catch (Exception e) {
				System.out.println("invalid getGameAction key");
				return 999;
			}
		}
		// First match wins; soft keys -6 and -7 map to LEFT and RIGHT, and keys mapped to 0 return
		// no game action.
		int emulatorKeyTranslation[][] = {
				{ -1, Canvas.UP }, //UP
				{ -4, Canvas.RIGHT }, //RIGHT
				{ -2, Canvas.DOWN }, //DOWN
				{ -3, Canvas.LEFT }, //LEFT
				{ -6, Canvas.LEFT },
				{ -7, Canvas.RIGHT },
				{ -5, Canvas.FIRE }, //SELECT
				{ -10, Canvas.FIRE },
				{ 49, 0 },
				{ 50, Canvas.UP },
				{ 51, 0 },
				{ 52, Canvas.LEFT },
				{ 53, Canvas.FIRE },
				{ 54, Canvas.RIGHT },
  				{ 55, Canvas.GAME_A }, //7
				{ 56, Canvas.DOWN }, //8
				{ 57, Canvas.GAME_B }, //9
				{ 48, 0 }, //0
				{ 0x2A, Canvas.GAME_C }, //*
				{ 0x23, Canvas.GAME_D } }; //#
		int action;
		for (int x = 0; x < emulatorKeyTranslation.length; x++)
			if (emulatorKeyTranslation[x][0] == keyCode)
				return emulatorKeyTranslation[x][1];

		//Unmapped key: fall back to the device's own mapping
		try {
			action = canvas.getGameAction(keyCode);
		} catch (Exception e) {
			action = 999;
		}
		return action;
	}
}
