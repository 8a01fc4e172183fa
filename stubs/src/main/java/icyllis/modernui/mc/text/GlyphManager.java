// Stand-in for ModernUI's GlyphManager: a glyph a cell in 16x16 atlases (bitmap fonts share one).
package icyllis.modernui.mc.text;

import com.mojang.blaze3d.textures.GpuTextureView;

import icyllis.modernui.graphics.text.EmojiFont;
import icyllis.modernui.graphics.text.Font;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.AbstractTexture;

public class GlyphManager {
    private static final GlyphManager INSTANCE = new GlyphManager();
    private final AbstractTexture fontTexture = new AbstractTexture(new GpuTextureView("modernui:font_atlas"));
    private final AbstractTexture emojiTexture = new AbstractTexture(new GpuTextureView("modernui:emoji_atlas"));
    private final AbstractTexture bitmapTexture = new AbstractTexture(new GpuTextureView("modernui:bitmap_atlas"));
    private final Map<List<Object>, ModernBakedGlyph> glyphs = new HashMap<>();

    public static GlyphManager getInstance() {
        return INSTANCE;
    }

    public synchronized ModernBakedGlyph lookupGlyph(Font font, int fontSize, int glyphId) {
        if (Character.isWhitespace(glyphId)) {
            return null;
        }
        return glyphs.computeIfAbsent(List.of(font, fontSize, glyphId), key -> {
            // Emoji and bitmap glyphs are 64 units high; all but emoji are 5/8 as wide as high.
            int size = font instanceof EmojiFont || font instanceof BitmapFont ? 64 : fontSize;
            ModernBakedGlyph glyph = new ModernBakedGlyph();
            glyph.width = font instanceof EmojiFont ? size : Math.round(size * 5 / 8f);
            glyph.height = size;
            glyph.y = -Math.round(size * 7 / 8f);
            // Cells are handed out in lookup order, wrapping after 256, where ModernUI packs each
            // rasterised glyph into its own atlas region. For example, the 18th new glyph sees 17
            // entries, so it takes cell 17, u1 1/16 and v1 1/16.
            int cell = glyphs.size() % 256;
            glyph.u1 = (cell & 15) / 16f;
            glyph.v1 = (cell >> 4) / 16f;
            glyph.u2 = glyph.u1 + 1 / 16f;
            glyph.v2 = glyph.v1 + 1 / 16f;
            return glyph;
        });
    }

    /** Obfuscated text picks among glyphs of one advance: here every printable ASCII one. */
    public FastCharSet lookupFastChars(Font font, int fontSize, int glyphId) {
        FastCharSet set = new FastCharSet();
        for (int c = '!'; c <= '~'; c++) {
            set.glyphs.add(lookupGlyph(font, fontSize, c));
        }
        return set;
    }

    public AbstractTexture getFontTexture() {
        return fontTexture;
    }

    public AbstractTexture getEmojiTexture() {
        return emojiTexture;
    }

    public AbstractTexture getCurrentTexture(BitmapFont font) {
        return bitmapTexture;
    }

    public static class FastCharSet extends ModernBakedGlyph {
        public final ArrayList<ModernBakedGlyph> glyphs = new ArrayList<>();
    }
}
