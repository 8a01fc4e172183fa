// Stand-in for ModernUI's EmojiFont: glyph ids are code points, each drawn as a 64x64 image.
package icyllis.modernui.graphics.text;

import icyllis.modernui.graphics.Image;

public class EmojiFont implements Font {
    public Image getImage(int glyphId) {
        return new Image(64, 64);
    }
}
