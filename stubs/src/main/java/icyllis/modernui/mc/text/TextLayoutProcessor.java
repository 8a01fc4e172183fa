// Stand-in for ModernUI's TextLayoutProcessor: font sizes.
package icyllis.modernui.mc.text;

public final class TextLayoutProcessor {
    public static final int sBaseFontSize = 8;

    private TextLayoutProcessor() {
    }

    public static int computeFontSize(float density) {
        return Math.max(1, Math.round(sBaseFontSize * density));
    }
}
