/*
 * Cancels GLTexture's deferred label-setting lambda when the texture is already destroyed or has
 * GL handle 0, so no label call reaches a released texture.
 */
package indi.mopelotus.musichud.mixin;

import icyllis.arc3d.opengl.GLDevice;
import icyllis.arc3d.opengl.GLTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "icyllis.arc3d.opengl.GLTexture", remap = false)
public abstract class ModernUiGlTextureLifecycleMixin {
    @Inject(
            method = "lambda$onSetLabel$0",
            at = @At("HEAD"),
            cancellable = true
    )
    private void musichud_tuneweave$rejectReleasedLabel(String label, GLDevice device, CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not statically a GLTexture.
        GLTexture texture = (GLTexture) (Object) this;
        if (texture.isDestroyed() || texture.getHandle() == 0) {
            ci.cancel();
        }
    }
}
