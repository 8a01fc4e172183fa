/*
 * Adapts a GradientTextRun to the GUI element interface. The pipeline, texture and vertices all
 * come from the run, while the pose, gradient, alpha and optional scissor are fixed at
 * construction.
 */
package indi.mopelotus.musichud.client.ui.hud.renderer.text;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * Renders one text run as a GUI element, colouring its vertices with a gradient.
 */
public final class GradientTextRenderState implements GuiElementRenderState {

    private final Matrix3x2f pose;
    private final GradientTextRun run;
    private final GradientSpec gradient;
    /**
     * Passed to the run as its colour modulator when vertices are built.
     */
    private final float alpha;
    private final @Nullable ScreenRectangle scissorArea;
    private @Nullable TextureSetup textureSetup;

    public GradientTextRenderState(Matrix3x2f pose, GradientTextRun run, GradientSpec gradient, float alpha,
                                   @Nullable ScreenRectangle scissorArea) {
        this.pose = pose;
        this.run = run;
        this.gradient = gradient;
        this.alpha = alpha;
        this.scissorArea = scissorArea;
    }

    @Override
    public void buildVertices(@NotNull VertexConsumer consumer) {
        run.writeVertices(consumer, pose, gradient, alpha);
    }

    @Override
    public @NotNull RenderPipeline pipeline() {
        return run.pipeline();
    }

    @Override
    public @NotNull TextureSetup textureSetup() {
        // The setup is built on first request and reused after that; this lazy step is not
        // synchronised.
        if (textureSetup == null) {
            textureSetup = TextureSetup.singleTextureWithLightmap(run.texture(), run.sampler());
        }
        return textureSetup;
    }

    @Override
    public @Nullable ScreenRectangle scissorArea() {
        return scissorArea;
    }

    @Override
    public @Nullable ScreenRectangle bounds() {
        // No bounds are reported for the text element.
        return null;
    }
}
