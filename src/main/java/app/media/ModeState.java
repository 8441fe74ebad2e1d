/*
 * Holds a process-wide static flag, mode code and label. enable() and disable() set the flag and
 * overwrite the mode with fixed codes, replacing any mode set earlier.
 */
package app.media;

/**
 * Estado global: sinalizador, código de modo e rótulo
 */
public abstract class ModeState {

    private static boolean enabled = false;
    private static int mode = 4;
    private static String label = "";

    public static void enable() {
        enabled = true;
        setMode(3);
    }

    public static void disable() {
        enabled = false;
        setMode(7);
    }

    public static void setMode(int value) {
        mode = value;
    }

    public static void setLabel(String value) {
        label = value;
    }
}
