// Stand-in for Minecraft's TextRenderable: a glyph or effect that emits its quad.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

public interface TextRenderable {
    void render(Matrix4f pose, VertexConsumer consumer, int packedLight, boolean asGui);

    GpuTextureView textureView();

    RenderPipeline guiPipeline();

    interface Styled extends TextRenderable {
    }
}
