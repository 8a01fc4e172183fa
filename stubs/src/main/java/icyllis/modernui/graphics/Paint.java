// Stand-in for ModernUI's Paint: only the colour (ARGB, opaque white by default) and its alpha.
package icyllis.modernui.graphics;

public class Paint {
    private int color = 0xFFFFFFFF;

    public int getAlpha() {
        return color >>> 24;
    }

    public void setAlpha(int alpha) {
        color = color & 0xFFFFFF | (alpha & 0xFF) << 24;
    }
}
