// Stand-in for ModernUI's BitmapFont: a font of bitmap glyphs with its own atlas (64 units a glyph).
package icyllis.modernui.mc.text;

import icyllis.modernui.graphics.text.Font;

public class BitmapFont implements Font {
}
