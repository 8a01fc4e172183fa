package indi.mopelotus.musichud.client.ui.hud.renderer.text;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.SamplerCache;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;

import icyllis.modernui.mc.text.BitmapFont;
import icyllis.modernui.mc.text.GlyphManager;
import icyllis.modernui.mc.text.ModernBakedGlyph;
import icyllis.modernui.mc.text.ModernTextRenderer;
import icyllis.modernui.mc.text.TextLayout;
import icyllis.modernui.mc.text.TextLayoutEngine;
import icyllis.modernui.mc.text.TextLayoutProcessor;
import icyllis.modernui.mc.text.TextRenderType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.texture.AbstractTexture;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

public final class ModernTextGeometry {
    private static final Random OBFUSCATED_RANDOM = new Random();
    /**
     * Outer keys are held weakly, so an entry can go once its layout is collected; the inner map
     * holds one baked array per font size.
     */
    private static final Map<TextLayout, Map<Integer, ModernBakedGlyph[]>> GLYPH_CACHE = new WeakHashMap<>();

    public static void endFrame() {
        // After clearing, the next bakedGlyphs call for any layout looks every glyph up again
        // through GlyphManager.
        GLYPH_CACHE.clear();
    }

    private ModernTextGeometry() {
    }

    public static List<GradientTextRenderState> build(Font font, String text, int x, int y, GradientSpec gradient,
                                                      float alpha, @Nullable ScreenRectangle scissor, Matrix3x2f pose) {
        TextLayout layout = TextLayoutEngine.getInstance().lookupVanillaLayout(text);
        // Clamped to at least 1 so the gradient fractions later divided by totalAdvance never
        // divide by zero; an advance of 0 becomes 1.
        float totalAdvance = Math.max(1.0f, layout.getTotalAdvance());
        // Only a layout that has both no real advance and no glyphs is skipped here.
        if (totalAdvance <= 1.0f && layout.getGlyphs().length == 0) {
            return List.of();
        }

        int createdResLevel = layout.getCreatedResLevel();
        // resolveDraw may move the pose's translation into the returned origin, so later code must
        // use setup.pose() and setup.originX/Y, not pose, x and y.
        DrawSetup setup = resolveDraw(pose, x, y, createdResLevel);
        int preferredMode = setup.mode();
        final float density;

        // mode 1: SDF, mode 4: uniformly scaled direct mask, mode 0: direct mask
        if (preferredMode == 1) {
            density = TextLayoutEngine.adjustPixelDensityForSDF(createdResLevel);
        } else if (preferredMode == 4) {
            // A near-zero scale would give a near-zero density and a huge invDensity, so nothing
            // is drawn.
            if (setup.uniformScale() <= 1.0E-3F) {
                return List.of();
            }
            // Example: resolution level 2 at scale 1.5 bakes at density 3; from here on the run is
            // handled as a plain direct mask.
            density = createdResLevel * setup.uniformScale();
            preferredMode = 0;
        } else {
            density = createdResLevel;
        }

        float invDensity = 1.0f / density;
        // The bake size comes from the final density, so different scales produce different cache
        // entries in bakedGlyphs.
        int fontSize = TextLayoutProcessor.computeFontSize(density);
        boolean directMask = preferredMode == 0;
        boolean linearSampling = needsLinear(
                setup.pose(), setup.originX(), setup.originY(), density,
                Minecraft.getInstance().getWindow().getGuiScale()
        );

        int[] flags = layout.getGlyphFlags();
        ModernBakedGlyph[] glyphs = selectDrawableGlyphs(bakedGlyphs(layout, fontSize), flags);
        List<GradientTextRenderState> states = new ArrayList<>();
        int start = 0;
        RunKey currentKey = null;

        // The loop runs one step past the last glyph and uses a null key there as a sentinel, so
        // the final run is flushed.
        for (int i = 0; i <= flags.length; i++) {
            RunKey key = i == flags.length ? null : keyOf(layout, flags[i], i, preferredMode);
            // A run closes when the key changes or at the sentinel; i > start skips the first
            // step, where currentKey is still null.
            if (i > start && (key == null || !key.equals(currentKey))) {
                // A run made only of undrawable glyphs yields no state, but start still moves past
                // it.
                if (hasDrawableGlyph(glyphs, start, i)) {
                    GradientTextRun run = new ModernTextRun(
                            layout, glyphs, start, i, density, invDensity, directMask,
                            currentKey.pipeline,
                            currentKey.kind,
                            currentKey.bitmapFont,
                            currentKey.isColorEmoji,
                            samplerFor(currentKey.kind, directMask, linearSampling),
                            setup.originX(), setup.originY(), totalAdvance
                    );
                    states.add(new GradientTextRenderState(setup.pose(), run, gradient, alpha, scissor));
                }
                start = i;
            }
            currentKey = key;
        }
        return states;
    }

    static ModernBakedGlyph[] selectDrawableGlyphs(ModernBakedGlyph[] baked, int[] flags) {
        ModernBakedGlyph[] selected = new ModernBakedGlyph[baked.length];
        for (int i = 0; i < baked.length; i++) {
            ModernBakedGlyph glyph = baked[i];
            if (glyph == null || (flags[i] & 0x10000000) == 0) {
                // Non-obfuscated glyphs are used as baked.
            } else {
                // Obfuscated text picks a random glyph from the char set
                ArrayList<ModernBakedGlyph> choices = ((GlyphManager.FastCharSet) glyph).glyphs;
                glyph = choices.isEmpty() ? null : choices.get(OBFUSCATED_RANDOM.nextInt(choices.size()));
            }
            if (glyph == null || glyph.x == Integer.MIN_VALUE) {
                selected[i] = null;
            } else {
                selected[i] = glyph;
            }
        }
        return selected;
    }

    /**
     * Checks the half-open range [start, end) for at least one glyph that can be drawn.
     */
    static boolean hasDrawableGlyph(ModernBakedGlyph[] glyphs, int start, int end) {
        for (int i = start; i < end; i++) {
            if (glyphs[i] != null && glyphs[i].x != Integer.MIN_VALUE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works on a copy of the pose, so the caller's matrix is left alone. A pose with no rotation,
     * shear or scale gets mode 0. A uniform scale gets mode 4 when device font sizing is on.
     * Otherwise the result is SDF (1) if it is allowed, else mode 0.
     */
    private static DrawSetup resolveDraw(Matrix3x2f pose, float x, float y, int createdResLevel) {
        Matrix3x2f ctm = new Matrix3x2f(pose);
        boolean pureTranslation;
        int mode;
        if (approxZero(ctm.m01) && approxZero(ctm.m10)
                && approxEqual(ctm.m00, 1.0f) && approxEqual(ctm.m11, 1.0f)) {
            pureTranslation = true;
            mode = 0;
        } else {
            pureTranslation = false;
            if (ModernTextRenderer.sComputeDeviceFontSize
                    && approxZero(ctm.m01) && approxZero(ctm.m10)
                    && approxEqual(ctm.m00, ctm.m11)) {
                mode = 4;
            } else if (ModernTextRenderer.sAllowSDFTextIn2D) {
                mode = 1;
            } else {
                mode = 0;
            }
        }

        float uniformScale = 1.0f;
        // The translation is divided by the scale before being added to the origin, so scaling
        // back gives the same offset. Example: m00 = 2 and m20 = 10 give x + 5, and 2 × (x + 5) =
        // 2x + 10.
        if (ModernTextRenderer.sComputeDeviceFontSize && (pureTranslation || mode == 4)) {
            x += ctm.m20 / ctm.m00;
            y += ctm.m21 / ctm.m11;
            ctm.m20 = 0.0f;
            ctm.m21 = 0.0f;
            uniformScale = ctm.m00;
            // A scale of 1 (including the pure translation case) drops back to the plain direct
            // mask.
            if (approxEqual(uniformScale, 1.0f)) {
                mode = 0;
            } else {
                // Scales up to max(1, min SDF density / resolution level) keep a scaled direct
                // mask. Example: if the SDF minimum were four times the level, scales up to 4 stay
                // mode 4 and larger ones switch to SDF when it is allowed.
                float upperLimit = Math.max(1.0f, TextLayoutEngine.sMinPixelDensityForSDF / (float) createdResLevel);
                if (uniformScale <= upperLimit) {
                    mode = 4;
                } else {
                    mode = ModernTextRenderer.sAllowSDFTextIn2D ? 1 : 0;
                }
            }
        }

        return new DrawSetup(mode, ctm, x, y, uniformScale);
    }

    private static boolean approxZero(float value) {
        // Absolute tolerance for matrix entries that are meant to be exactly 0.
        return Math.abs(value) <= 1.0E-5f;
    }

    private static boolean approxEqual(float a, float b) {
        return Math.abs(a - b) <= 1.0E-5f;
    }

    /**
     * Carries the chosen mode, the possibly translation-free pose, the adjusted origin and the
     * uniform scale (1 unless it was folded out).
     */
    private record DrawSetup(int mode, Matrix3x2f pose, float originX, float originY, float uniformScale) {
    }

    private enum TextureKind {
        FONT,
        EMOJI,
        BITMAP
    }

    /**
     * Record equality over all four parts decides run boundaries: glyphs join the current run only
     * while the pipeline, texture kind, bitmap font and emoji flag all stay equal.
     */
    private record RunKey(RenderPipeline pipeline, TextureKind kind, @Nullable BitmapFont bitmapFont, boolean isColorEmoji) {
    }

    /**
     * Bit 0x20000000 marks bitmap replacement glyphs. Those always use the mode 0 GUI pipeline
     * whatever the preferred mode is. Each distinct bitmap font makes its own key, which splits
     * runs between fonts.
     */
    private static RunKey keyOf(TextLayout layout, int bits, int index, int preferredMode) {
        // bitmap replacement glyphs (bitmap fonts or color emoji)
        if ((bits & 0x20000000) != 0) {
            if (layout.getFont(index) instanceof BitmapFont bitmapFont) {
                return new RunKey(TextRenderType.getPipelineForGui(0, true), TextureKind.BITMAP, bitmapFont, false);
            }
            return new RunKey(TextRenderType.getPipelineForGui(0, false), TextureKind.EMOJI, null, true);
        }
        return new RunKey(TextRenderType.getPipelineForGui(preferredMode, false), TextureKind.FONT, null, false);
    }

    /**
     * Linear filtering is needed when one texel no longer maps to one screen pixel, or when the
     * pose rotates or shears. It is also needed when the origin lands off a whole pixel. Example:
     * m00 = 1, GUI scale 2 and density 2 give a ratio of 1, but x = 3.25 puts the origin at 6.5,
     * so this returns true.
     */
    private static boolean needsLinear(Matrix3x2f pose, float x, float y, float density, float guiScale) {
        if (!near(pose.m00() * guiScale / density, 1.0) || !near(pose.m11() * guiScale / density, 1.0)
                || pose.m01() != 0 || pose.m10() != 0) {
            return true;
        }
        float originX = (pose.m00() * x + pose.m20()) * guiScale;
        float originY = (pose.m11() * y + pose.m21()) * guiScale;
        return !near(originX, Math.rint(originX)) || !near(originY, Math.rint(originY));
    }

    private static boolean near(float value, double target) {
        return Math.abs(value - target) <= 1.0E-4;
    }

    /**
     * Bitmap and emoji textures are always sampled nearest. A direct-mask font uses linear only
     * when needsLinear asked for it. SDF font glyphs always get the linear clamp sampler with its
     * extra flag set.
     */
    private static GpuSampler samplerFor(TextureKind kind, boolean directMask, boolean linearSampling) {
        SamplerCache cache = RenderSystem.getSamplerCache();
        if (kind != TextureKind.FONT) {
            return cache.getClampToEdge(FilterMode.NEAREST);
        } else if (directMask) {
            return cache.getClampToEdge(linearSampling ? FilterMode.LINEAR : FilterMode.NEAREST);
        } else {
            return cache.getClampToEdge(FilterMode.LINEAR, true);
        }
    }

    private static ModernBakedGlyph[] bakedGlyphs(TextLayout layout, int fontSize) {
        return GLYPH_CACHE
                .computeIfAbsent(layout, k -> new HashMap<>())
                .computeIfAbsent(fontSize, size -> {
                    int[] glyphIds = layout.getGlyphs();
                    int[] flags = layout.getGlyphFlags();
                    GlyphManager manager = GlyphManager.getInstance();
                    ModernBakedGlyph[] glyphs = new ModernBakedGlyph[glyphIds.length];
                    for (int i = 0; i < glyphs.length; i++) {
                        glyphs[i] = (flags[i] & 0x10000000) != 0
                                ? manager.lookupFastChars(layout.getFont(i), size, glyphIds[i])
                                : manager.lookupGlyph(layout.getFont(i), size, glyphIds[i]);
                    }
                    return glyphs;
                });
    }

    /**
     * Draws the half-open glyph range [start, end). The glyphs array is shared by every run from
     * the same build call.
     */
    private static final class ModernTextRun implements GradientTextRun {
        /**
         * Packed full-brightness light value written on every vertex.
         */
        public static final int FULL_BRIGHT = 0xF000F0;

        private final TextLayout layout;
        private final ModernBakedGlyph[] glyphs;
        private final int start;
        private final int end;
        private final float density;
        private final float invDensity;
        private final boolean directMask;
        private final RenderPipeline pipeline;
        private final TextureKind kind;
        private final @Nullable BitmapFont bitmapFont;
        private final boolean isColorEmoji;
        private final GpuSampler sampler;
        private final float originX;
        private final float originY;
        private final float totalAdvance;

        ModernTextRun(TextLayout layout, ModernBakedGlyph[] glyphs, int start, int end, float density, float invDensity,
                      boolean directMask,
                      RenderPipeline pipeline, TextureKind kind, @Nullable BitmapFont bitmapFont,
                      boolean isColorEmoji,
                      GpuSampler sampler, float originX, float originY, float totalAdvance) {
            this.layout = layout;
            this.glyphs = glyphs;
            this.start = start;
            this.end = end;
            this.density = density;
            this.invDensity = invDensity;
            this.directMask = directMask;
            this.pipeline = pipeline;
            this.kind = kind;
            this.bitmapFont = bitmapFont;
            this.isColorEmoji = isColorEmoji;
            this.sampler = sampler;
            this.originX = originX;
            this.originY = originY;
            this.totalAdvance = totalAdvance;
        }

        @Override
        public RenderPipeline pipeline() {
            return pipeline;
        }

        @Override
        public GpuTextureView texture() {
            GlyphManager manager = GlyphManager.getInstance();
            AbstractTexture fontTexture = switch (kind) {
                case FONT -> manager.getFontTexture();
                case EMOJI -> manager.getEmojiTexture();
                // Bitmap glyphs read the current texture of their own font, which is why
                // bitmapFont is part of the run key.
                case BITMAP -> manager.getCurrentTexture(bitmapFont);
            };
            return fontTexture.getTextureView();
        }

        @Override
        public GpuSampler sampler() {
            return sampler;
        }

        @Override
        public void writeVertices(VertexConsumer consumer, Matrix3x2f pose, GradientSpec gradient, float alpha) {
            // Positions are interleaved x, y pairs per glyph, hence index i << 1 for x and i << 1
            // | 1 for y.
            float[] positions = layout.getPositions();
            int[] flags = layout.getGlyphFlags();
            for (int i = start; i < end; i++) {
                ModernBakedGlyph glyph = glyphs[i];
                if (glyph == null || glyph.x == Integer.MIN_VALUE) {
                    continue;
                }
                int bits = flags[i];
                boolean bitmapReplacement = (bits & 0x20000000) != 0;
                boolean fakeItalic = false;

                int ascent = 0;
                float localX;
                float localY;
                float w;
                float h;

                if (bitmapReplacement) {
                    float scaleFactor;
                    // Bitmap font glyph metrics are scaled by 1/8, and ascent comes from the
                    // glyph's y offset; glyph.y = -56 gives ascent 7. Colour emoji use a fixed
                    // ascent of 7 and scale by base font size / 64.
                    if (!isColorEmoji) {
                        ascent = -glyph.y / 8;
                        scaleFactor = 1.0f / 8.0f;
                    } else {
                        ascent = 7;
                        scaleFactor = TextLayoutProcessor.sBaseFontSize / 64.0f;
                    }
                    // The fake italic bit is read only for bitmap replacement glyphs; ordinary
                    // font glyphs are never skewed here.
                    fakeItalic = (bits & 0x2000000) != 0;

                    // y-down
                    localX = positions[i << 1] + glyph.x * scaleFactor;
                    localY = TextLayout.sBaselineOffset + positions[i << 1 | 1] + glyph.y * scaleFactor;
                    w = glyph.width * scaleFactor;
                    h = glyph.height * scaleFactor;
                } else {
                    // Font glyph metrics are in device pixels and are divided by density to get
                    // GUI units; at density 2 a 16-pixel-wide glyph is 8 units wide.
                    localX = positions[i << 1] + glyph.x * invDensity;
                    localY = TextLayout.sBaselineOffset + positions[i << 1 | 1] + glyph.y * invDensity;
                    w = glyph.width * invDensity;
                    h = glyph.height * invDensity;
                }
                if (directMask) {
                    // Snaps the position to a multiple of invDensity so mask texels line up with
                    // device pixels. At density 2, localX 3.3 becomes round(6.6) = 7, times 0.5 =
                    // 3.5.
                    localX = Math.round(localX * density) * invDensity;
                    localY = Math.round(localY * density) * invDensity;
                }

                int colorLeft;
                int colorRight;
                if (isColorEmoji) {
                    // The left and right edges sample the gradient at their fraction of the total
                    // advance, so each quad shades linearly across its width. Emoji use the
                    // colour-glyph sampling variant.
                    colorLeft = gradient.sampleColorGlyph(localX / totalAdvance, alpha);
                    colorRight = gradient.sampleColorGlyph((localX + w) / totalAdvance, alpha);
                } else {
                    colorLeft = gradient.sample(localX / totalAdvance, alpha);
                    colorRight = gradient.sample((localX + w) / totalAdvance, alpha);
                }

                float upSkew = 0.0F;
                float downSkew = 0.0F;
                // The top edge shifts by a quarter of the ascent and the bottom edge by a quarter
                // of (ascent - h), which slants the quad.
                if (fakeItalic) {
                    upSkew = 0.25F * ascent;
                    downSkew = 0.25F * (ascent - h);
                }

                float rx = originX + localX;
                float ry = originY + localY;
                float u1 = glyph.u1;
                float v1 = glyph.v1;
                float u2 = glyph.u2;
                float v2 = glyph.v2;
                if (directMask && !bitmapReplacement) {
                    // expand the quad and UVs by one texel on every side
                    float du = (u2 - u1) / glyph.width;
                    float dv = (v2 - v1) / glyph.height;
                    rx -= invDensity;
                    ry -= invDensity;
                    w += 2.0F * invDensity;
                    h += 2.0F * invDensity;
                    u1 -= du;
                    v1 -= dv;
                    u2 += du;
                    v2 += dv;
                }

                // Vertices go top-left, bottom-left, bottom-right, top-right. The left edge
                // carries colorLeft and the right edge colorRight.
                consumer.addVertexWith2DPose(pose, rx + upSkew, ry).setColor(colorLeft).setUv(u1, v1)
                        .setLight(FULL_BRIGHT);
                consumer.addVertexWith2DPose(pose, rx + downSkew, ry + h).setColor(colorLeft).setUv(u1, v2)
                        .setLight(FULL_BRIGHT);
                consumer.addVertexWith2DPose(pose, rx + w + downSkew, ry + h).setColor(colorRight).setUv(u2, v2)
                        .setLight(FULL_BRIGHT);
                consumer.addVertexWith2DPose(pose, rx + w + upSkew, ry).setColor(colorRight).setUv(u2, v1)
                        .setLight(FULL_BRIGHT);
            }
        }
    }
}
