// Stand-in for ModernUI's TextLayoutEngine: one glyph per code point, 6 units apart (emoji 9).
package icyllis.modernui.mc.text;

import icyllis.modernui.graphics.text.EmojiFont;
import icyllis.modernui.graphics.text.Font;
import icyllis.modernui.mc.FontResourceManager;

import net.minecraft.client.Minecraft;

public class TextLayoutEngine extends FontResourceManager {
    public static final int sMinPixelDensityForSDF = 4;
    private static final TextLayoutEngine INSTANCE = new TextLayoutEngine();
    private static final Font TEXT_FONT = new Font() {
    };
    private static final EmojiFont EMOJI_FONT = new EmojiFont();

    public static TextLayoutEngine getInstance() {
        return INSTANCE;
    }

    public static float adjustPixelDensityForSDF(int resLevel) {
        return Math.max(resLevel, sMinPixelDensityForSDF);
    }

    /**
     * A fresh layout is built on each call here, unlike ModernUI, which shapes the text with its
     * fonts and caches layouts for reuse.
     */
    public TextLayout lookupVanillaLayout(String text) {
        int[] glyphs = text.codePoints().toArray();
        Font[] fonts = new Font[glyphs.length];
        int[] flags = new int[glyphs.length];
        float[] positions = new float[glyphs.length * 2];
        float advance = 0;
        for (int i = 0; i < glyphs.length; i++) {
            boolean emoji = Character.isEmojiPresentation(glyphs[i]);
            fonts[i] = emoji ? EMOJI_FONT : TEXT_FONT;
            flags[i] = emoji ? 0x20000000 : 0;
            positions[i * 2] = advance;
            advance += emoji ? 9 : 6;
        }
        return new TextLayout(glyphs, fonts, flags, positions, advance, Minecraft.getInstance().getWindow().getGuiScale());
    }
}
