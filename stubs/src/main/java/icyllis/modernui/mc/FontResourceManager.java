// Stand-in for ModernUI's FontResourceManager: the TextLayoutEngine while sTextEngine is on.
package icyllis.modernui.mc;

import icyllis.modernui.mc.text.TextLayoutEngine;

public class FontResourceManager {
    public static volatile boolean sTextEngine = true;
    private static final FontResourceManager PLAIN = new FontResourceManager();

    public static FontResourceManager getInstance() {
        return sTextEngine ? TextLayoutEngine.getInstance() : PLAIN;
    }
}
