/*
 * Builds render states for gradient-coloured text. It prefers the Modern UI geometry when the font
 * resource manager is a TextLayoutEngine, and otherwise uses the vanilla geometry with the same
 * arguments.
 */
package indi.mopelotus.musichud.client.ui.hud.renderer.text;

import icyllis.modernui.mc.FontResourceManager;
import icyllis.modernui.mc.text.TextLayoutEngine;

import indi.mopelotus.musichud.MusicHud;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

public final class GradientTextRenderer {
    private GradientTextRenderer() {
    }

    public static List<GradientTextRenderState> build(Font font, String text, int x, int y, GradientSpec gradient, float alpha, @Nullable ScreenRectangle scissor, Matrix3x2f pose) {
        try {
            if (FontResourceManager.getInstance() instanceof TextLayoutEngine)
                return ModernTextGeometry.build(font, text, x, y, gradient, alpha, scissor, pose);
        } catch (Throwable t) {
            // Catching Throwable covers errors as well as exceptions. Any failure on the modern
            // path is logged at debug level and falls through to the vanilla builder.
            MusicHud.getLogger(GradientTextRenderer.class).debug("Modern gradient text geometry failed", t);
        }
        return VanillaTextGeometry.build(font, text, x, y, gradient, alpha, scissor, pose);
    }
}
