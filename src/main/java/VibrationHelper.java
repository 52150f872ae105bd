/**
 * Vibrates the display for durationMs, cast to int; strength is unused.
 */
public final class VibrationHelper {

    public static final void vibrate(int strength, long durationMs) {
        KeyUtil.display.vibrate((int) durationMs);
    }
}
