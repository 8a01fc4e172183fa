// Stand-in for Minecraft's AbstractTexture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTextureView;

public record AbstractTexture(GpuTextureView getTextureView) {
}
