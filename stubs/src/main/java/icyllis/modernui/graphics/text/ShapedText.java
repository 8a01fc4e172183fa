// Stand-in for ModernUI's ShapedText: only the callback that receives each shaped run.
package icyllis.modernui.graphics.text;

public final class ShapedText {
    private ShapedText() {
    }

    /**
     * One run drawn with one font: glyphs[glyphStart, glyphStart + glyphCount) with their x/y pairs in
     * positions (relative to the run), the run starting at x along the line.
     */
    @FunctionalInterface
    public interface RunConsumer {
        void accept(int[] glyphs, float[] positions, int glyphStart, int glyphCount, Font font, FontPaint paint, float x);
    }
}
