/*
 * Wraps a vertex consumer and replaces the colour of each vertex added with a matrix by a gradient
 * sample; vertices added without a matrix keep their given colour. The local x of the most recent
 * matrix vertex is held until the next addVertex, so setColor has to follow its own addVertex
 * call. All other attributes pass through unchanged.
 */
package indi.mopelotus.musichud.client.ui.hud.renderer.text;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4fc;
import org.jspecify.annotations.NonNull;

/**
 * Per-glyph adapter between {@link GradientTextRun} and the vertex stream. Vertices added with a
 * matrix are recoloured by sampling the gradient at their x offset along the full run width, so
 * adjacent glyphs see continuous colour.
 */
final class GradientVertexConsumer implements VertexConsumer {

    private final VertexConsumer delegate;
    private final float originX;
    private final float totalAdvance;
    private final GradientSpec gradient;
    private final float alpha;
    private float localX;
    /**
     * The matrix-less addVertex clears this, so a later setColor cannot reuse an older vertex's x.
     */
    private boolean hasLocalX;

    GradientVertexConsumer(VertexConsumer delegate, float originX, float totalAdvance,
                           GradientSpec gradient, float alpha) {
        this.delegate = delegate;
        this.originX = originX;
        this.totalAdvance = totalAdvance;
        this.gradient = gradient;
        this.alpha = alpha;
    }

    @Override
    public @NotNull VertexConsumer addVertex(@NotNull Matrix4fc matrix, float x, float y, float z) {
        // The untransformed x is stored, so the gradient follows layout coordinates, not screen
        // position.
        this.localX = x;
        this.hasLocalX = true;
        delegate.addVertex(matrix, x, y, z);
        return this;
    }

    @Override
    public @NotNull VertexConsumer addVertex(float x, float y, float z) {
        this.hasLocalX = false;
        delegate.addVertex(x, y, z);
        return this;
    }

    @Override
    public @NotNull VertexConsumer setColor(int argb) {
        // The incoming colour, alpha included, is discarded here and the sampled colour is used
        // instead.
        if (hasLocalX) {
            delegate.setColor(sampleColor());
        } else {
            delegate.setColor(argb);
        }
        return this;
    }

    @Override
    public @NotNull VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (hasLocalX) {
            delegate.setColor(sampleColor());
        } else {
            delegate.setColor(red, green, blue, alpha);
        }
        return this;
    }

    @Override
    public @NotNull VertexConsumer setUv(float u, float v) {
        delegate.setUv(u, v);
        return this;
    }

    @Override
    public @NotNull VertexConsumer setUv1(int u, int v) {
        delegate.setUv1(u, v);
        return this;
    }

    @Override
    public @NotNull VertexConsumer setUv2(int u, int v) {
        delegate.setUv2(u, v);
        return this;
    }

    @Override
    public @NonNull VertexConsumer setUv3(float u, float v) {
        delegate.setUv3(u, v);
        return this;
    }

    @Override
    public @NotNull VertexConsumer setNormal(float x, float y, float z) {
        delegate.setNormal(x, y, z);
        return this;
    }

    @Override
    public @NonNull VertexConsumer setLineWidth(float width) {
        delegate.setLineWidth(width);
        return this;
    }

    private int sampleColor() {
        // The position is a fraction of the run width: with originX 10 and totalAdvance 40, a
        // vertex at x 30 samples at 0.5. A totalAdvance of zero produces infinity or NaN, which is
        // passed to sample unchanged.
        return gradient.sample((localX - originX) / totalAdvance, alpha);
    }
}
