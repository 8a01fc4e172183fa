/*
 * Replaces the ArcCanvas that ModernUI's view root builds in beginDrawLocked with the one returned
 * by EmojiAwareCanvas.create, so UI drawing goes through a canvas that can also paint emoji runs.
 */
package indi.mopelotus.musichud.mixin;

import icyllis.arc3d.sketch.Canvas;
import icyllis.modernui.graphics.pipeline.ArcCanvas;

import indi.mopelotus.musichud.client.utils.text.EmojiAwareCanvas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * remap is false because the target is a ModernUI class, not a Minecraft one.
 */
@Mixin(targets = "icyllis.modernui.mc.UIManager$ViewRootImpl", remap = false)
public abstract class ModernUiEmojiCanvasMixin {
    @Redirect(
            method = "beginDrawLocked",
            at = @At(value = "NEW", target = "(Licyllis/arc3d/sketch/Canvas;)Licyllis/modernui/graphics/pipeline/ArcCanvas;")
    )
    private ArcCanvas musichud_tuneweave$emojiCanvas(Canvas arcCanvas) {
        return EmojiAwareCanvas.create(arcCanvas);
    }
}
