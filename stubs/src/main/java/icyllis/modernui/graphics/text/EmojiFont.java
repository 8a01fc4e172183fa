// Stand-in for ModernUI's EmojiFont: the colour emoji font; glyph ids are code points, each with its own
// 64x64 image.
package icyllis.modernui.graphics.text;

import icyllis.modernui.graphics.Image;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EmojiFont implements Font {
    private final Map<Integer, Image> images = new ConcurrentHashMap<>();

    public Image getImage(int glyphId) {
        return images.computeIfAbsent(glyphId, id -> new Image(64, 64));
    }
}
