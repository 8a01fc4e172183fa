// Stand-in for ModernUI's Canvas: the draw calls the mod makes.
package icyllis.modernui.graphics;

import icyllis.arc3d.sketch.TextBlob;

public abstract class Canvas {
    public abstract void drawTextBlob(TextBlob blob, float x, float y, Paint paint);

    public abstract void drawImage(Image image, float srcLeft, float srcTop, float srcRight, float srcBottom,
                                   float dstLeft, float dstTop, float dstRight, float dstBottom, Paint paint);
}
