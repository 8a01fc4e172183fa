// Stand-in for ModernUI's TextLayout: a laid-out line.
package icyllis.modernui.mc.text;

import icyllis.modernui.graphics.text.Font;

public record TextLayout(int[] getGlyphs, Font[] fonts, int[] getGlyphFlags, float[] getPositions,
                         float getTotalAdvance, int getCreatedResLevel) {
    public static final float sBaselineOffset = 7;

    public Font getFont(int index) {
        return fonts[index];
    }
}
