/*
 * Supplies the pipeline, glyph texture and sampler for one font run, and writes its vertices
 * coloured from a gradient scaled by the modulator.
 */
package indi.mopelotus.musichud.client.ui.hud.renderer.text;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3x2f;

/**
 * Vertex-emitting handle over one font run.
 */
public interface GradientTextRun {

    RenderPipeline pipeline();

    GpuTextureView texture();

    GpuSampler sampler();

    void writeVertices(VertexConsumer consumer, Matrix3x2f pose, GradientSpec gradient, float colorModulator);
}
