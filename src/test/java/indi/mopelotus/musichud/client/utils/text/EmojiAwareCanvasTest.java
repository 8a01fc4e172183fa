/*
 * Checks EmojiAwareCanvas in two steps: collectEmojiRuns wraps a run consumer, forwarding every
 * shaped run unchanged while recording only the runs in the emoji font with their positions moved
 * by the run's x; drawEmojiRuns then draws each recorded emoji, shifted by an origin and using the
 * paint's alpha. A subclass overrides drawImage to capture the destination rectangles.
 */
package indi.mopelotus.musichud.client.utils.text;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import icyllis.modernui.graphics.Image;
import icyllis.modernui.graphics.Paint;
import icyllis.modernui.graphics.text.EmojiFont;
import icyllis.modernui.graphics.text.Font;
import icyllis.modernui.graphics.text.FontPaint;
import icyllis.modernui.graphics.text.ShapedText;

import indi.mopelotus.musichud.client.utils.text.EmojiAwareCanvas.EmojiRun;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EmojiAwareCanvasTest {
    @Test
    void passesEveryRunOnAndReportsOnlyEmojiRuns() {
        List<Object[]> passed = new ArrayList<>();
        List<EmojiRun> reported = new ArrayList<>();
        ShapedText.RunConsumer wrapped = EmojiAwareCanvas.collectEmojiRuns(
                (g, p, start, count, font, paint, x) -> passed.add(new Object[]{g, p, start, count, font, paint, x}),
                reported::add);
        EmojiFont emoji = new EmojiFont();
        FontPaint paint = new FontPaint(16);
        int[] glyphs = {'a', 0x1F600, 0x1F601};
        // Pairs of x and y per glyph: (0, 0), (10, 0) and (26, 1).
        float[] positions = {0, 0, 10, 0, 26, 1};
        // A plain font run, which must be forwarded but not reported.
        wrapped.accept(glyphs, positions, 0, 1, new Font() {
        }, paint, 0);
        // The emoji run covers glyphs 1 and 2 and starts at x = 100.
        wrapped.accept(glyphs, positions, 1, 2, emoji, paint, 100);

        // The x argument arrives as a float, so it is compared as 100f.
        assertArrayEquals(new Object[]{glyphs, positions, 1, 2, emoji, paint, 100f}, passed.get(1));
        // The positions array the caller passed in is left untouched.
        assertArrayEquals(new float[]{0, 0, 10, 0, 26, 1}, positions);
        EmojiRun run = reported.getFirst();
        assertEquals(1, reported.size());
        assertArrayEquals(new int[]{0x1F600, 0x1F601}, run.glyphs());
        // Adding x = 100 moves (10, 0) and (26, 1) to (110, 0) and (126, 1).
        assertArrayEquals(new float[]{110, 0, 126, 1}, run.positions());
        // The font size comes from the 16-pixel paint.
        assertEquals(16, run.fontSize());
    }

    @Test
    void drawsEachEmojiOffsetByTheOriginWithThePaintAlpha() {
        List<float[]> drawn = new ArrayList<>();
        EmojiAwareCanvas canvas = new EmojiAwareCanvas(new icyllis.arc3d.sketch.Canvas()) {
            @Override
            public void drawImage(Image image, float sl, float st, float sr, float sb, float l, float t, float r, float b, Paint paint) {
                drawn.add(new float[]{l, t, r, b, paint.getAlpha()});
            }
        };
        Paint paint = new Paint();
        paint.setAlpha(0x40);
        // Null and empty run lists both draw nothing.
        canvas.drawEmojiRuns(null, 5, 20, paint);
        canvas.drawEmojiRuns(List.of(), 5, 20, paint);
        assertTrue(drawn.isEmpty());

        canvas.drawEmojiRuns(List.of(new EmojiRun(new EmojiFont(), new int[]{0x1F600, 0x1F601}, new float[]{110, 0, 126, 1}, 16)),
                5, 20, paint);
        // At origin (5, 20) with size 16, the first emoji spans x 115 to 131 and y 4 to 20, its
        // bottom on the y origin plus the glyph's y.
        assertArrayEquals(new float[]{115, 4, 131, 20, 0x40}, drawn.get(0));
        // The second glyph's y of 1 shifts its box down to 5 to 21.
        assertArrayEquals(new float[]{131, 5, 147, 21, 0x40}, drawn.get(1));
    }
}
