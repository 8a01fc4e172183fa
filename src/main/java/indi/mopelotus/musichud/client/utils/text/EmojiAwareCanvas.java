/*
 * Works in two steps around text shaping. While text is shaped, collectEmojiRuns wraps a run
 * consumer so that each run set in an emoji font is recorded as glyph ids with pen positions
 * relative to the blob origin. Later, drawEmojiRuns takes those recorded runs and the origin where
 * the blob was drawn, and paints each glyph's image as a square on top. The wrapped consumer
 * always sees exactly the arguments it would have seen without the wrapper.
 */
package indi.mopelotus.musichud.client.utils.text;

import icyllis.modernui.graphics.Image;
import icyllis.modernui.graphics.Paint;
import icyllis.modernui.graphics.pipeline.ArcCanvas;
import icyllis.modernui.graphics.text.EmojiFont;
import icyllis.modernui.graphics.text.ShapedText;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * A view root canvas that also draws the colour emoji of a text line as images, over the line's
 * text blob.
 */
public class EmojiAwareCanvas extends ArcCanvas {
    EmojiAwareCanvas(icyllis.arc3d.sketch.Canvas canvas) {
        super(canvas);
    }

    public static EmojiAwareCanvas create(icyllis.arc3d.sketch.Canvas canvas) {
        return new EmojiAwareCanvas(canvas);
    }

    /**
     * One run of emoji glyphs: their ids, their x/y pen positions relative to the text blob's origin,
     * and the font size they are drawn at.
     */
    public record EmojiRun(EmojiFont font, int[] glyphs, float[] positions, int fontSize) {
    }

    /**
     * Passes every run on to consumer unchanged and reports each run drawn with an emoji font. The
     * reported run holds copies, since the shaper may reuse its arrays.
     */
    public static ShapedText.RunConsumer collectEmojiRuns(ShapedText.RunConsumer consumer, Consumer<EmojiRun> emojiRuns) {
        return (glyphs, positions, glyphStart, glyphCount, font, paint, x) -> {
            consumer.accept(glyphs, positions, glyphStart, glyphCount, font, paint, x);
            if (font instanceof EmojiFont emojiFont && glyphCount > 0) {
                // positions holds interleaved x, y pairs, so glyph k's pair sits at 2k and 2k+1;
                // only this run's slice is copied.
                float[] pens = Arrays.copyOfRange(positions, glyphStart * 2, (glyphStart + glyphCount) * 2);
                for (int i = 0; i < pens.length; i += 2) {
                    // Only the x values, in the even slots, get the run's x offset: with x 10 and
                    // pens [2, 0, 14, 0], the result is [12, 0, 24, 0].
                    pens[i] += x;
                }
                emojiRuns.accept(new EmojiRun(emojiFont, Arrays.copyOfRange(glyphs, glyphStart, glyphStart + glyphCount),
                        pens, paint.getFontSize()));
            }
        };
    }

    /**
     * Draws each emoji as a square of the font size sitting on its baseline at (x, y) plus its pen
     * position, with the paint's alpha and the image's own colours.
     */
    public void drawEmojiRuns(@Nullable List<EmojiRun> runs, float x, float y, Paint paint) {
        if (runs == null || runs.isEmpty()) {
            return;
        }
        // A fresh paint carries only the alpha, so the text paint's colour does not tint the emoji
        // images.
        Paint imagePaint = new Paint();
        imagePaint.setAlpha(paint.getAlpha());
        for (EmojiRun run : runs) {
            for (int i = 0; i < run.glyphs().length; i++) {
                Image image = run.font().getImage(run.glyphs()[i]);
                float left = x + run.positions()[i * 2];
                float bottom = y + run.positions()[i * 2 + 1];
                drawImage(image, 0, 0, image.getWidth(), image.getHeight(),
                        left, bottom - run.fontSize(), left + run.fontSize(), bottom, imagePaint);
            }
        }
    }
}
