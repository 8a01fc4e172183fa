// Stand-in for Minecraft's AbstractTexture.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public record AbstractTexture(GpuTextureView getTextureView) {
}
