/*
 * Hooks ModernUI's TextLine.handleText to gather emoji runs during shaping and paint them after
 * the text blob. The first handler wraps the run consumer of each doLayoutRun call and appends
 * each run reported through EmojiAwareCanvas.collectEmojiRuns to a list. @Share scopes that list
 * to one handleText invocation. The second handler draws the blob and then the gathered runs, so
 * the layout calls must come before drawTextBlob.
 */
package indi.mopelotus.musichud.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import icyllis.arc3d.sketch.TextBlob;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.Paint;
import icyllis.modernui.graphics.text.FontMetricsInt;
import icyllis.modernui.graphics.text.FontPaint;
import icyllis.modernui.graphics.text.ShapedText;

import indi.mopelotus.musichud.client.utils.text.EmojiAwareCanvas;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "icyllis.modernui.text.TextLine", remap = false)
public abstract class ModernUiEmojiTextLineMixin {
    /**
     * require and allow of 2 make the mixin fail to apply unless exactly two doLayoutRun calls
     * match in handleText.
     */
    @WrapOperation(
            method = "handleText",
            at = @At(
                    value = "INVOKE",
                    target = "Licyllis/modernui/graphics/text/ShapedText;doLayoutRun([CIIIIZLicyllis/modernui/graphics/text/FontPaint;Licyllis/modernui/graphics/text/FontMetricsInt;Licyllis/modernui/graphics/text/ShapedText$RunConsumer;)F"
            ),
            require = 2,
            allow = 2
    )
    private float musichud_tuneweave$captureEmoji(
            char[] buffer,
            int cstart,
            int cend,
            int runStart,
            int runEnd,
            boolean isRtl,
            FontPaint paint,
            FontMetricsInt lineMetrics,
            ShapedText.RunConsumer consumer,
            Operation<Float> original,
            @Share("musichud_tuneweave$emojiRuns")
            LocalRef<List<EmojiAwareCanvas.EmojiRun>> emojiRuns
    ) {
        // With no consumer there is nothing to wrap, so the call proceeds unchanged and records no
        // runs.
        if (consumer == null) {
            return original.call(buffer, cstart, cend, runStart, runEnd, isRtl, paint, lineMetrics, null);
        }
        ShapedText.RunConsumer wrapped = EmojiAwareCanvas.collectEmojiRuns(consumer, run -> {
            // The list is created lazily on the first emoji run, so it stays null for text without
            // any.
            List<EmojiAwareCanvas.EmojiRun> runs = emojiRuns.get();
            if (runs == null) {
                runs = new ArrayList<>();
                emojiRuns.set(runs);
            }
            runs.add(run);
        });
        return original.call(buffer, cstart, cend, runStart, runEnd, isRtl, paint, lineMetrics, wrapped);
    }

    @WrapOperation(
            method = "handleText",
            at = @At(
                    value = "INVOKE",
                    target = "Licyllis/modernui/graphics/Canvas;drawTextBlob(Licyllis/arc3d/sketch/TextBlob;FFLicyllis/modernui/graphics/Paint;)V"
            ),
            require = 1,
            allow = 1
    )
    private void musichud_tuneweave$drawEmoji(
            Canvas canvas,
            TextBlob textBlob,
            float x,
            float y,
            Paint paint,
            Operation<Void> original,
            @Share("musichud_tuneweave$emojiRuns")
            LocalRef<List<EmojiAwareCanvas.EmojiRun>> emojiRuns
    ) {
        // The blob is drawn before the emoji runs, so the runs are painted over it at the same x
        // and y origin.
        original.call(canvas, textBlob, x, y, paint);
        // On a canvas that is not an EmojiAwareCanvas, the gathered runs are dropped. On an
        // EmojiAwareCanvas, a null list is passed through as-is when no run was captured.
        if (canvas instanceof EmojiAwareCanvas emojiCanvas) {
            emojiCanvas.drawEmojiRuns(emojiRuns.get(), x, y, paint);
        }
    }
}
