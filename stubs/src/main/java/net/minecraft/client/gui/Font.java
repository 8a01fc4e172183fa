// Stand-in for Minecraft's Font: 5x8 glyphs 6 units apart, 256 code points a sheet; no shadows.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.font.TextRenderable;

import org.joml.Matrix4f;

public class Font {
    private static final int ADVANCE = 6;
    private static final RenderPipeline TEXT = new RenderPipeline("minecraft:pipeline/text");
    private final Map<Integer, GpuTextureView> sheets = new ConcurrentHashMap<>();
    private final StringSplitter splitter = new StringSplitter(ADVANCE);

    public StringSplitter getSplitter() {
        return splitter;
    }

    /**
     * dropShadow and backgroundColor are ignored, every glyph is the same box and no effect is
     * ever emitted, whereas Minecraft's Font adds shadow copies, background quads and per-glyph
     * sizes.
     */
    public PreparedText prepareText(String text, float x, float y, int color, boolean dropShadow, int backgroundColor) {
        List<TextRenderable.Styled> glyphs = new ArrayList<>();
        float left = x;
        for (int cp : text.codePoints().toArray()) {
            if (!Character.isWhitespace(cp)) {
                GpuTextureView sheet = sheets.computeIfAbsent(cp >> 8, page -> new GpuTextureView("font/page_" + page));
                glyphs.add(new Glyph(sheet, cp & 0xFF, left, y, color));
            }
            left += ADVANCE;
        }
        return visitor -> glyphs.forEach(visitor::acceptGlyph);
    }

    public interface PreparedText {
        void visit(GlyphVisitor visitor);
    }

    public interface GlyphVisitor {
        void acceptGlyph(TextRenderable.Styled glyph);

        void acceptEffect(TextRenderable effect);
    }

    private record Glyph(GpuTextureView textureView, int cell, float x, float y, int color) implements TextRenderable.Styled {
        @Override
        public RenderPipeline guiPipeline() {
            return TEXT;
        }

        @Override
        public void render(Matrix4f pose, VertexConsumer consumer, int packedLight, boolean asGui) {
            float u = (cell & 15) / 16.0f;
            float v = (cell >> 4) / 16.0f;
            float d = 1 / 16.0f;
            consumer.addVertex(pose, x, y, 0).setColor(color).setUv(u, v).setLight(packedLight);
            consumer.addVertex(pose, x, y + 8, 0).setColor(color).setUv(u, v + d).setLight(packedLight);
            consumer.addVertex(pose, x + 5, y + 8, 0).setColor(color).setUv(u + d, v + d).setLight(packedLight);
            consumer.addVertex(pose, x + 5, y, 0).setColor(color).setUv(u + d, v).setLight(packedLight);
        }
    }
}
