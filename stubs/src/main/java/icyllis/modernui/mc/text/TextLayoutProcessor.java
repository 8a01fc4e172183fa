// Stand-in for ModernUI's TextLayoutProcessor: the base font size and the font size at a pixel density.
package icyllis.modernui.mc.text;

public final class TextLayoutProcessor {
    public static final int sBaseFontSize = 8;

    private TextLayoutProcessor() {
    }

    public static int computeFontSize(float density) {
        return Math.max(1, Math.round(sBaseFontSize * density));
    }
}
