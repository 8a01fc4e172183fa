/*
 * Captures drawn vertices for assertions. addVertex only remembers x and y, and setColor appends
 * them with the colour packed as ARGB. Each vertex must therefore get exactly one setColor after
 * its position, and z and all other attributes are dropped.
 */
package indi.mopelotus.musichud.testing;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

/** Records vertex positions and ARGB colours. */
public final class VertexRecorder implements VertexConsumer {
    public record Vertex(float x, float y, int color) {
    }

    public final List<Vertex> vertices = new ArrayList<>();
    private float x;
    private float y;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        this.x = x;
        this.y = y;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        // For example, red 255, green 0, blue 0 and alpha 128 pack to 0x80FF0000.
        vertices.add(new Vertex(x, y, alpha << 24 | red << 16 | green << 8 | blue));
        return this;
    }
}
