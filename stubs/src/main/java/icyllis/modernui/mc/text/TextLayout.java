// Stand-in for ModernUI's TextLayout: a laid-out line: per glyph its id, font, flags and x/y position,
// plus the total advance and the resolution level it was made at.
package icyllis.modernui.mc.text;

import icyllis.modernui.graphics.text.Font;

public class TextLayout {
    public static final float sBaselineOffset = 7;
    private final int[] glyphs;
    private final Font[] fonts;
    private final int[] flags;
    private final float[] positions;
    private final float totalAdvance;
    private final int createdResLevel;

    TextLayout(int[] glyphs, Font[] fonts, int[] flags, float[] positions, float totalAdvance, int createdResLevel) {
        this.glyphs = glyphs;
        this.fonts = fonts;
        this.flags = flags;
        this.positions = positions;
        this.totalAdvance = totalAdvance;
        this.createdResLevel = createdResLevel;
    }

    public int[] getGlyphs() {
        return glyphs;
    }

    public Font getFont(int index) {
        return fonts[index];
    }

    public int[] getGlyphFlags() {
        return flags;
    }

    public float[] getPositions() {
        return positions;
    }

    public float getTotalAdvance() {
        return totalAdvance;
    }

    public int getCreatedResLevel() {
        return createdResLevel;
    }
}
