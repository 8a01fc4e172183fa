// Stand-in for ModernUI's ArcCanvas: with no GPU its draws do nothing.
package icyllis.modernui.graphics.pipeline;

import icyllis.arc3d.sketch.TextBlob;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.Image;
import icyllis.modernui.graphics.Paint;

public class ArcCanvas extends Canvas {
    /**
     * The Arc3D canvas passed in is ignored, where ModernUI's ArcCanvas draws through it.
     */
    public ArcCanvas(icyllis.arc3d.sketch.Canvas canvas) {
    }

    @Override
    public void drawTextBlob(TextBlob blob, float x, float y, Paint paint) {
    }

    @Override
    public void drawImage(Image image, float srcLeft, float srcTop, float srcRight, float srcBottom,
                          float dstLeft, float dstTop, float dstRight, float dstBottom, Paint paint) {
    }
}
