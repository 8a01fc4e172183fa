// Stand-in for ModernUI's FontResourceManager: the font manager; while the text engine is on (the
// sTextEngine setting, on by default) it is the TextLayoutEngine.
package icyllis.modernui.mc;

import icyllis.modernui.mc.text.TextLayoutEngine;

public class FontResourceManager {
    public static volatile boolean sTextEngine = true;
    private static final FontResourceManager PLAIN = new FontResourceManager();

    public static FontResourceManager getInstance() {
        return sTextEngine ? TextLayoutEngine.getInstance() : PLAIN;
    }
}
