/*
 * Turns a string into gradient-coloured text render states using the vanilla font renderer. It
 * prepares the text at the given origin and collects only the styled glyph renderables.
 * Neighbouring renderables with the same texture view and GUI pipeline are grouped into one
 * VanillaTextRun. When drawn, each run routes vanilla glyph output through a
 * GradientVertexConsumer, which colours vertices by their position across the string's total
 * width.
 */
package indi.mopelotus.musichud.client.ui.hud.renderer.text;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Matrix4f;

public final class VanillaTextGeometry {
    private VanillaTextGeometry() {
    }

    public static List<GradientTextRenderState> build(Font font, String text, int x, int y, GradientSpec gradient,
                                                      float alpha, @Nullable ScreenRectangle scissor, Matrix3x2f pose) {
        // The visual-order sequence is used only to measure the total width below.
        FormattedCharSequence sequence = Language.getInstance().getVisualOrder(FormattedText.of(text));
        // Prepared with colour -1 and no drop shadow; the gradient consumer applies the actual
        // colours later.
        Font.PreparedText prepared = font.prepareText(text, x, y, -1, false, 0);
        List<TextRenderable> textRenderables = new ArrayList<>();
        prepared.visit(new Font.GlyphVisitor() {
            @Override
            public void acceptGlyph(@NotNull TextRenderable.Styled textRenderable) {
                textRenderables.add(textRenderable);
            }

            @Override
            public void acceptEffect(@NotNull TextRenderable textRenderable) {
            }
        });
        if (textRenderables.isEmpty()) {
            return List.of();
        }

        // Clamped to at least 1 so that a zero-width string never gives a zero divisor for the
        // gradient.
        float totalAdvance = Math.max(1.0f, font.getSplitter().stringWidth(sequence));
        List<GradientTextRenderState> states = new ArrayList<>();
        int start = 0;

        // split into runs sharing the same texture and pipeline
        for (int i = 1; i <= textRenderables.size(); i++) {
            if (i == textRenderables.size() || !sameBatch(textRenderables.get(start), textRenderables.get(i))) {
                List<TextRenderable> runInstances = textRenderables.subList(start, i);
                GradientTextRun run = new VanillaTextRun(runInstances, x, totalAdvance);
                states.add(new GradientTextRenderState(pose, run, gradient, alpha, scissor));
                start = i;
            }
        }
        return states;
    }

    private static boolean sameBatch(TextRenderable a, TextRenderable b) {
        // Reference comparison: renderables group only when they hold the very same texture view
        // and pipeline objects.
        return a.textureView() == b.textureView() && a.guiPipeline() == b.guiPipeline();
    }

    private static final class VanillaTextRun implements GradientTextRun {
        public static final int FULL_BRIGHT = 0xF000F0;

        private final List<TextRenderable> textRenderables;
        private final float originX;
        private final float totalAdvance;
        private final GpuTextureView texture;
        private final RenderPipeline pipeline;

        VanillaTextRun(List<TextRenderable> textRenderables, float originX, float totalAdvance) {
            this.textRenderables = textRenderables;
            this.originX = originX;
            this.totalAdvance = totalAdvance;
            // Every renderable in the run shares the first one's texture and pipeline, as
            // sameBatch guarantees.
            TextRenderable first = textRenderables.getFirst();
            this.texture = first.textureView();
            this.pipeline = first.guiPipeline();
        }

        @Override
        public RenderPipeline pipeline() {
            return pipeline;
        }

        @Override
        public GpuTextureView texture() {
            return texture;
        }

        @Override
        public GpuSampler sampler() {
            // Vanilla glyph runs are always sampled nearest.
            return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        }

        @Override
        public void writeVertices(VertexConsumer consumer, Matrix3x2f pose, GradientSpec gradient, float alpha) {
            // The wrapper receives the run's origin and total width so it can turn vertex x
            // positions into gradient fractions.
            VertexConsumer gradientConsumer = new GradientVertexConsumer(consumer, originX, totalAdvance, gradient, alpha);
            // Widens the 2D pose into the 4x4 matrix that vanilla renderables take.
            Matrix4f matrix4f = new Matrix4f().mul(pose);
            for (TextRenderable renderable : textRenderables) {
                renderable.render(matrix4f, gradientConsumer, FULL_BRIGHT, true);
            }
        }
    }
}
