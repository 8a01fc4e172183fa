// Stand-in for Minecraft's AbstractTexture: a texture known by its view.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public class AbstractTexture {
    private final GpuTextureView textureView;

    public AbstractTexture(GpuTextureView textureView) {
        this.textureView = textureView;
    }

    public GpuTextureView getTextureView() {
        return textureView;
    }
}
