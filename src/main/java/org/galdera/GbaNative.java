package org.galdera;

/**
 * Minimal native bridge; loads the SDL2 and main libraries.
 */
public final class GbaNative {
    static {
        // SDL2 is loaded before main; keep this order so main can resolve its symbols.
        System.loadLibrary("SDL2");
        System.loadLibrary("main");
    }

    private GbaNative() {}

    /** Passes the display safe insets to native code. */
    public static native void setSafeInsets(int left, int top, int right, int bottom);

    /** Passes the display DPI to native code. */
    public static native void setDisplayDpi(float xdpi, float ydpi);

    /** Applies a patch to the ROM in memory and returns the result. */
    public static native byte[] applyRomPatch(byte[] rom, byte[] patch);
}
