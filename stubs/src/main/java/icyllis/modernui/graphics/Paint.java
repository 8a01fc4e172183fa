// Stand-in for ModernUI's Paint: only its alpha (opaque by default).
package icyllis.modernui.graphics;

public class Paint {
    private int alpha = 0xFF;

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha & 0xFF;
    }
}
