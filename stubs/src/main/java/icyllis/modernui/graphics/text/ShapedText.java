// Stand-in for ModernUI's ShapedText: only its run callback.
package icyllis.modernui.graphics.text;

public final class ShapedText {
    private ShapedText() {
    }

    /** One run in one font: glyphs from glyphStart, x/y pairs in positions, the run starting at x. */
    @FunctionalInterface
    public interface RunConsumer {
        void accept(int[] glyphs, float[] positions, int glyphStart, int glyphCount, Font font, FontPaint paint, float x);
    }
}
