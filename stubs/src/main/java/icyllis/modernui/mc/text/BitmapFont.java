// Stand-in for ModernUI's BitmapFont.
package icyllis.modernui.mc.text;

import icyllis.modernui.graphics.text.Font;

public class BitmapFont implements Font {
}
