/*
 * Draws a text string as textured quads tinted by a horizontal color gradient, using Modern UI's
 * layout engine and glyph cache. draw looks up the layout, resolveDraw picks a rendering mode and
 * pixel density from the pose and projection, bakedGlyphs fetches glyphs at the matching font
 * size, and emit writes four vertices per glyph into the buffer source. emit then flushes each
 * render type it used while a lazily created linear sampler is bound to texture unit 0. The
 * sampler id is static state shared across calls until release deletes it.
 */
package indi.mopelotus.musichud.client.ui.hud.renderer.text;

import com.mojang.blaze3d.systems.RenderSystem;

import icyllis.modernui.mc.text.BitmapFont;
import icyllis.modernui.mc.text.GLBakedGlyph;
import icyllis.modernui.mc.text.GlyphManager;
import icyllis.modernui.mc.text.ModernTextRenderer;
import icyllis.modernui.mc.text.TextLayout;
import icyllis.modernui.mc.text.TextLayoutEngine;
import icyllis.modernui.mc.text.TextLayoutProcessor;
import icyllis.modernui.mc.text.TextRenderType;

import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_1041;
import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_8251;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL33C;

public final class LegacyTextGeometry {

    /**
     * Shared generator that picks one member of a fast char set each time glyphAt runs, so such
     * glyphs can change on every draw.
     */
    private static final Random OBFUSCATED_RANDOM = new Random();
    /**
     * Tolerance for isApproxZero and isApproxEqual; for example 1.000004 counts as equal to 1.
     */
    private static final float EPSILON = 1.0E-5f;
    /**
     * GL sampler name, where 0 means not created yet; bindLinearSampler creates it on first use
     * and release resets it so the next bind makes a new one.
     */
    private static int linearSampler = 0;

    private LegacyTextGeometry() {
    }

    /**
     * Returns true when the text was drawn or there was nothing to draw (no glyphs, or a scale too
     * small for resolveDraw). Returns false only when layout lookup, setup or glyph lookup threw,
     * so the caller can fall back to another path.
     */
    public static boolean draw(String text, float x, float y, GradientSpec gradient, float alpha,
            Matrix4f pose, class_4597.class_4598 source, int packedLight) {
        final DrawSetup setup;
        final GLBakedGlyph[] glyphs;
        final TextLayout layout;
        try {
            TextLayoutEngine engine = TextLayoutEngine.getInstance();
            layout = engine.lookupVanillaLayout(text);
            if (layout.getGlyphs().length == 0) {
                return true;
            }
            setup = resolveDraw(pose, x, y, engine.getResLevel());
            if (setup == null) {
                return true;
            }
            // The font size comes from the chosen density, so glyphs are baked at the resolution
            // the text will actually occupy.
            glyphs = bakedGlyphs(layout, TextLayoutProcessor.computeFontSize(setup.density()));
        } catch (Throwable ignored) {
            return false;
        }
        // Emission runs outside the try, so a failure while writing or flushing vertices is not
        // turned into false and reaches the caller.
        emit(layout, setup, glyphs, gradient, alpha, source, packedLight);
        return true;
    }

    // Modes: 0 = plain bitmap, 1 = SDF, 4 = uniform-scaled bitmap; matrix property bit 8 marks a translation-only matrix.
    @Nullable
    private static DrawSetup resolveDraw(Matrix4f pose, float x, float y, int createdResLevel) {
        // The mode from chooseMode is refined only when device font size computation is on, and
        // only for a translation-only pose in mode 0 or a uniform scale in mode 4.
        int mode = chooseMode(pose);
        float uniformScale = 1.0f;
        if (ModernTextRenderer.sComputeDeviceFontSize &&
                ((mode == 0 && (pose.properties() & 8) != 0) ||
                mode == 4)) {
            // A zero m23 rules out a perspective projection, so the projection's scale can be
            // turned into device pixels.
            var projection = RenderSystem.getProjectionMatrix();
            if (RenderSystem.getVertexSorting() == class_8251.field_43361 &&
                    projection.m23() == 0) {
                var window = class_310.method_1551().method_22683();
                // Device pixels per layout unit at the created resolution level; e.g. m00 = 2/960,
                // a window value of 1920 and res level 2 give 2/960*1920/4 = 1.0. Y uses abs so a
                // flipped axis still matches X.
                float projScaleX = projection.m00() * window.method_4489() / (2.0f * createdResLevel);
                float projScaleY = Math.abs(
                        projection.m11() * window.method_4506() / (2.0f * createdResLevel));
                if (isApproxEqual(projScaleX, projScaleY)) {
                    // The translation is divided by the scale because the pose multiplies the
                    // origin again; e.g. m30 = 10 and m00 = 2 add 5 to x, which the pose maps back
                    // to 10.
                    x += pose.m30() / pose.m00();
                    y += pose.m31() / pose.m11();
                    // The copy keeps the caller's matrix unchanged when the translation is zeroed.
                    pose = new Matrix4f(pose);
                    pose.m30(0);
                    pose.m31(0);
                    // Total on-screen scale; e.g. m00 = 2 and projScaleX = 1 give 2.
                    uniformScale = pose.m00() * projScaleX;
                    if (isApproxEqual(uniformScale, 1.0f)) {
                        mode = 0;
                    } else {
                        // Beyond this limit a scaled bitmap would be too large, so SDF is used if
                        // allowed. It is never below 1; e.g. a threshold of 10 and res level 2
                        // give 5.
                        float upperLimit = Math.max(1,
                                TextLayoutEngine.sMinPixelDensityForSDF / (float) createdResLevel);
                        if (uniformScale <= upperLimit) {
                            mode = 4;
                        } else if (ModernTextRenderer.sAllowSDFTextIn2D) {
                            mode = 1;
                        } else {
                            mode = 0;
                        }
                    }
                } else if (ModernTextRenderer.sAllowSDFTextIn2D) {
                    mode = 1;
                } else {
                    mode = 0;
                }
            } else if (ModernTextRenderer.sAllowSDFTextIn2D) {
                mode = 1;
            } else {
                mode = 0;
            }
        }
        float density;
        boolean directMask;
        if (mode == 1) {
            density = TextLayoutEngine.adjustPixelDensityForSDF(createdResLevel);
            directMask = false;
        } else if (mode == 4) {
            // A near-zero or negative scale gives no usable density, and draw treats null as
            // nothing to draw.
            if (uniformScale <= 0.001f) {
                return null;
            }
            // Mode 4 becomes a plain bitmap at a scaled density; e.g. res level 2 with scale 1.5
            // gives density 3.
            density = createdResLevel * uniformScale;
            mode = 0;
            directMask = true;
        } else {
            density = createdResLevel;
            directMask = true;
        }
        return new DrawSetup(mode, pose, x, y, density, directMask);
    }

    /**
     * Checks run in order: in-world rendering uses SDF, a translation-only matrix uses plain
     * bitmap, and a uniform 2D scale with the listed off-diagonal entries near zero and m33 near 1
     * uses mode 4. Anything else uses SDF when allowed, otherwise bitmap.
     */
    private static int chooseMode(Matrix4f ctm) {
        if (TextLayoutEngine.sCurrentInWorldRendering) {
            return 1;
        }

        if ((ctm.properties() & 8) != 0) {
            return 0;
        }

        if (ModernTextRenderer.sComputeDeviceFontSize &&
                ctm.m23() == 0 &&
                isApproxZero(ctm.m01()) && isApproxZero(ctm.m03()) &&
                isApproxZero(ctm.m10()) && isApproxZero(ctm.m13()) &&
                isApproxEqual(ctm.m33(), 1) &&
                isApproxEqual(ctm.m00(), ctm.m11())) {
            return 4;
        }

        if (ModernTextRenderer.sAllowSDFTextIn2D) {
            return 1;
        }
        return 0;
    }

    private static boolean isApproxZero(float value) {
        return Math.abs(value) <= EPSILON;
    }

    private static boolean isApproxEqual(float a, float b) {
        return Math.abs(a - b) <= EPSILON;
    }

    /**
     * Fills one entry per layout glyph, indexed like the layout's flags and positions. A fast char
     * set is stored in the same array and later cast back by glyphAt, and null entries are skipped
     * in emit.
     */
    private static GLBakedGlyph[] bakedGlyphs(TextLayout layout, int fontSize) {
        final int[] glyphIds = layout.getGlyphs();
        final int[] flags = layout.getGlyphFlags();
        final GlyphManager manager = GlyphManager.getInstance();
        final GLBakedGlyph[] glyphs = new GLBakedGlyph[glyphIds.length];
        for (int i = 0; i < glyphs.length; i++) {
            // flag 0x10000000: glyph is a fast (obfuscated) char set
            glyphs[i] = (flags[i] & 0x10000000) != 0 ?
                    manager.lookupFastChars(layout.getFont(i), fontSize, glyphIds[i]) :
                    manager.lookupGlyph(layout.getFont(i), fontSize, glyphIds[i]);
        }
        return glyphs;
    }

    private static void emit(TextLayout layout, DrawSetup setup, GLBakedGlyph[] baked,
            GradientSpec gradient, float alpha, class_4597.class_4598 source, int packedLight) {
        final float[] positions = layout.getPositions();
        final int[] flags = layout.getGlyphFlags();
        final int mode = setup.mode();
        final float density = setup.density();
        final float invDensity = 1 / density;
        final boolean directMask = setup.directMask();
        // Clamped to at least 1 so the gradient coordinate never divides by zero.
        final float totalAdvance = Math.max(1, layout.getTotalAdvance());

        // Keeps render types in first-use order without duplicates, so each is flushed once.
        final Set<class_1921> touched = new LinkedHashSet<>();
        class_1921 prevRenderType = null;
        // The builder is reused while consecutive glyphs share a render type, and getBuffer is
        // called only when the type changes.
        class_4588 builder = null;

        for (int i = 0; i < baked.length; i++) {
            GLBakedGlyph glyph = glyphAt(baked, i, flags[i]);
            // Glyphs that are null or whose x holds Integer.MIN_VALUE produce no quad.
            if (glyph == null || glyph.x == Integer.MIN_VALUE) {
                continue;
            }

            int glyphMode;
            final float x;
            final float y;
            float w;
            float h;
            final int texture;
            final boolean isColorEmoji;
            final boolean isBitmapFont;
            final boolean fakeItalic;
            int ascent = 0;
            int bits = flags[i];
            // flag 0x20000000: glyph is replaced by a bitmap font or color emoji
            final boolean bitmapReplacement = (bits & 0x20000000) != 0;
            if (bitmapReplacement) {
                float scaleFactor;
                if (layout.getFont(i) instanceof BitmapFont font) {
                    texture = GlyphManager.getInstance().getCurrentTexture(font);
                    ascent = font.getAscent();
                    // Bitmap font glyph metrics are scaled by 1/8 into layout units, and emoji
                    // metrics by the base font size over 64.
                    scaleFactor = 1 / 8.0f;
                    isBitmapFont = true;
                    isColorEmoji = false;
                } else {
                    texture = GlyphManager.getInstance().getEmojiTexture();
                    ascent = 7;
                    scaleFactor = TextLayoutProcessor.sBaseFontSize / 64.0f;
                    isBitmapFont = false;
                    isColorEmoji = true;
                }
                // Replacements are always drawn in glyph mode 0, whatever mode was chosen for the
                // text.
                glyphMode = 0;
                // flag 0x2000000: fake italic
                fakeItalic = (bits & 0x2000000) != 0;
                // Positions are interleaved x,y pairs; e.g. glyph 3 reads positions[6] and
                // positions[7].
                x = positions[i << 1] + glyph.x * scaleFactor;
                y = TextLayout.sBaselineOffset + positions[(i << 1) | 1] + glyph.y * scaleFactor;
                w = glyph.width * scaleFactor;
                h = glyph.height * scaleFactor;
            } else {
                isColorEmoji = false;
                isBitmapFont = false;
                fakeItalic = false;
                // Baked metrics are in texels at the chosen density; e.g. density 2 turns a width
                // of 10 into 5 layout units.
                x = positions[i << 1] + glyph.x * invDensity;
                y = TextLayout.sBaselineOffset + positions[(i << 1) | 1] + glyph.y * invDensity;
                w = glyph.width * invDensity;
                h = glyph.height * invDensity;
                glyphMode = mode;
                texture = GlyphManager.getInstance().getFontTexture();
            }

            final float targetX;
            final float targetY;
            if (directMask) {
                // Snaps to the device pixel grid; e.g. density 2 and x = 3.3 give round(6.6) = 7,
                // which is 3.5.
                targetX = Math.round(x * density) * invDensity;
                targetY = Math.round(y * density) * invDensity;
            } else {
                targetX = x;
                targetY = y;
            }

            int colorLeft;
            int colorRight;
            if (isColorEmoji) {
                // The gradient is sampled at the glyph's left and right edges over the total
                // advance; e.g. targetX 20, w 5 and total 100 give 0.2 and 0.25.
                colorLeft = gradient.sampleColorGlyph(targetX / totalAdvance, alpha);
                colorRight = gradient.sampleColorGlyph((targetX + w) / totalAdvance, alpha);
            } else {
                colorLeft = gradient.sample(targetX / totalAdvance, alpha);
                colorRight = gradient.sample((targetX + w) / totalAdvance, alpha);
            }
            float upSkew = 0;
            float downSkew = 0;
            // With ascent 7 and h 8, the top edge shifts right by 1.75 and the bottom edge by
            // -0.25.
            if (fakeItalic) {
                upSkew = 0.25f * ascent;
                downSkew = 0.25f * (ascent - h);
            }

            float rx = setup.originX() + targetX;
            float ry = setup.originY() + targetY;
            float u1 = glyph.u1;
            float v1 = glyph.v1;
            float u2 = glyph.u2;
            float v2 = glyph.v2;
            // The quad grows by one device pixel on each side and the UVs by one texel, which
            // match because the glyph was baked at this density. For example, 10 texels over u 0.1
            // to 0.2 give du 0.01, so u becomes 0.09 to 0.21.
            if (directMask && !bitmapReplacement) {
                final float du = (u2 - u1) / glyph.width;
                final float dv = (v2 - v1) / glyph.height;
                rx -= invDensity;
                ry -= invDensity;
                w += invDensity * 2;
                h += invDensity * 2;
                u1 -= du;
                v1 -= dv;
                u2 += du;
                v2 += dv;
            }

            // Bitmap fonts get a render type keyed by the texture and a fixed font mode; other
            // glyphs are keyed by texture and glyph mode.
            final class_1921 renderType = isBitmapFont ?
                    TextRenderType.getOrCreate(texture, class_327.class_6415.field_33993, true) :
                    TextRenderType.getOrCreate(texture, glyphMode);
            if (renderType != prevRenderType) {
                prevRenderType = renderType;
                builder = source.getBuffer(renderType);
                touched.add(renderType);
            }

            // Vertices go top-left, bottom-left, bottom-right, top-right. The left pair takes
            // colorLeft and the right pair colorRight, so color blends across each glyph, and the
            // skew moves only x.
            builder.method_22918(setup.pose(), rx + upSkew, ry, 0)
                    .method_39415(colorLeft)
                    .method_22913(u1, v1)
                    .method_60803(packedLight);
            builder.method_22918(setup.pose(), rx + downSkew, ry + h, 0)
                    .method_39415(colorLeft)
                    .method_22913(u1, v2)
                    .method_60803(packedLight);
            builder.method_22918(setup.pose(), rx + w + downSkew, ry + h, 0)
                    .method_39415(colorRight)
                    .method_22913(u2, v2)
                    .method_60803(packedLight);
            builder.method_22918(setup.pose(), rx + w + upSkew, ry, 0)
                    .method_39415(colorRight)
                    .method_22913(u2, v1)
                    .method_60803(packedLight);
        }

        if (!touched.isEmpty()) {
            // The linear sampler overrides the texture's own filtering on unit 0 only during this
            // flush. The previous binding is restored even if a flush throws.
            // GL_SAMPLER_BINDING is not indexed: it is read for the active unit, so unit 0 is made
            // active for the query and the caller's active unit is put back.
            final int activeTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
            final int previousSampler = GL11C.glGetInteger(GL33C.GL_SAMPLER_BINDING);
            GL13C.glActiveTexture(activeTexture);
            bindLinearSampler();
            try {
                // Every used render type is flushed in first-use order while the linear sampler is
                // bound.
                for (class_1921 renderType : touched) {
                    source.method_22994(renderType);
                }
            } finally {
                GL33C.glBindSampler(0, previousSampler);
            }
        }
    }

    /**
     * For a fast char set, one random member is returned, or null when the set is empty; other
     * glyphs are returned as stored.
     */
    @Nullable
    private static GLBakedGlyph glyphAt(GLBakedGlyph[] baked, int index, int bits) {
        GLBakedGlyph glyph = baked[index];
        if (glyph == null) {
            return null;
        }
        if ((bits & 0x10000000) == 0) {
            return glyph;
        }

        var chars = (GlyphManager.FastCharSet) glyph;
        if (chars.glyphs.isEmpty()) {
            return null;
        }
        return chars.glyphs.get(OBFUSCATED_RANDOM.nextInt(chars.glyphs.size()));
    }

    /**
     * The sampler is created once with linear min and mag filters and edge clamping on both axes,
     * then bound to unit 0 on every call.
     */
    private static void bindLinearSampler() {
        if (linearSampler == 0) {
            linearSampler = GL33C.glGenSamplers();
            GL33C.glSamplerParameteri(linearSampler, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
            GL33C.glSamplerParameteri(linearSampler, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
            GL33C.glSamplerParameteri(linearSampler, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
            GL33C.glSamplerParameteri(linearSampler, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        }
        GL33C.glBindSampler(0, linearSampler);
    }

    /**
     * Deletes the sampler and resets the id so a later draw recreates it; a second call does
     * nothing.
     */
    public static void release() {
        if (linearSampler != 0) {
            GL33.glDeleteSamplers(linearSampler);
            linearSampler = 0;
        }
    }

    /**
     * After resolveDraw the mode is only 0 or 1, since mode 4 is turned into 0. The pose may be a
     * translation-free copy, and directMask says whether positions snap to device pixels.
     */
    private record DrawSetup(int mode, Matrix4f pose, float originX, float originY, float density,
            boolean directMask) {
    }
}
