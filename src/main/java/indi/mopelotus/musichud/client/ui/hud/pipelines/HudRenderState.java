/*
 * An immutable GUI element that draws one quad of the given width and height centred on the origin
 * of its pose, for a custom pipeline with attached uniform blocks. The Layout constructor takes
 * the size from the layout and computes screen bounds by transforming the same centred rectangle
 * through the pose.
 */
package indi.mopelotus.musichud.client.ui.hud.pipelines;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import indi.mopelotus.musichud.client.ui.hud.metadata.Layout;
import indi.mopelotus.musichud.client.utils.ui.UniformDataUtils;

import lombok.NonNull;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

public record HudRenderState(
        @NonNull RenderPipeline pipeline,
        @NonNull TextureSetup textureSetup,
        @NonNull Matrix3x2f pose,
        float width,
        float height,
        @Nullable ScreenRectangle bounds,
        HudUniform[] uniforms
) implements GuiElementRenderState {

    public HudRenderState(@NonNull RenderPipeline pipeline,
                          @NonNull TextureSetup textureSetup,
                          @NonNull Matrix3x2f pose,
                          @NonNull Layout layout,
                          HudUniform... uniforms) {
        // For example, a 100 by 40 layout gives corners (-50, -20) and (50, 20) before the pose is
        // applied.
        this(pipeline, textureSetup, pose, layout.getWidth(), layout.getHeight(),
                UniformDataUtils.getBounds(-layout.getWidth() / 2.0f, -layout.getHeight() / 2.0f, layout.getWidth() / 2.0f, layout.getHeight() / 2.0f, pose),
                uniforms);
    }

    @Override
    public void buildVertices(@NonNull VertexConsumer consumer) {
        // These corners match the rectangle used for bounds, so the reported bounds cover exactly
        // the drawn quad.
        final float x1 = -this.width / 2.0f;
        final float x2 = this.width / 2.0f;
        final float y1 = -this.height / 2.0f;
        final float y2 = this.height / 2.0f;

        // 渲染顺序为 RD RU LU LD
        consumer.addVertexWith2DPose(this.pose, x2, y2).setColor(0xFFFFFFFF);
        consumer.addVertexWith2DPose(this.pose, x2, y1).setColor(0xFFFFFFFF);
        consumer.addVertexWith2DPose(this.pose, x1, y1).setColor(0xFFFFFFFF);
        consumer.addVertexWith2DPose(this.pose, x1, y2).setColor(0xFFFFFFFF);
    }

    @Override
    public @Nullable ScreenRectangle scissorArea() {
        // Returning null applies no scissor clip to this quad.
        return null;
    }

}
