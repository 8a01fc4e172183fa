/*
 * Computes the visible area from the scissor stack and the GUI size, builds gradient text states
 * from a snapshot of the pose, and submits each one to the GUI render state for the frame.
 */
package indi.mopelotus.musichud.client.ui.hud.renderer;

import indi.mopelotus.musichud.client.ui.hud.renderer.text.GradientSpec;
import indi.mopelotus.musichud.client.ui.hud.renderer.text.GradientTextRenderer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2f;

/** Draws HUD text with a gradient, clipped to what the current scissor leaves of the GUI. */
public final class HudTextRenderer {
    private HudTextRenderer() {
    }

    public static void draw(GuiGraphics graphics, Font font, String text, int x, int y, GradientSpec gradient, float alpha) {
        // The visible rectangle is worked out once per call and passed to the builder with the
        // text.
        ScreenRectangle visible = HudTextScissor.visibleArea(graphics.peekScissorStack(), graphics.guiWidth(), graphics.guiHeight());
        // The states keep the pose by reference, so they get a copy of the graphics' mutable one.
        Matrix3x2f pose = new Matrix3x2f(graphics.pose());
        GradientTextRenderer.build(font, text, x, y, gradient, alpha, visible, pose)
                .forEach(graphics.guiRenderState::submitGuiElement);
    }
}
