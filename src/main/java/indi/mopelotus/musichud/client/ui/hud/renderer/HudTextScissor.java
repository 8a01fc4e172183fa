/*
 * Clips an optional scissor rectangle to a viewport that spans the GUI from the origin and returns
 * the part still visible.
 */
package indi.mopelotus.musichud.client.ui.hud.renderer;

import java.util.Objects;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jetbrains.annotations.Nullable;

final class HudTextScissor {
    private HudTextScissor() {
    }

    static ScreenRectangle visibleArea(@Nullable ScreenRectangle scissor, int guiWidth, int guiHeight) {
        // A zero or negative GUI size yields an empty area before any rectangle is built.
        if (guiWidth <= 0 || guiHeight <= 0) {
            return ScreenRectangle.empty();
        }
        ScreenRectangle viewport = new ScreenRectangle(0, 0, guiWidth, guiHeight);
        if (scissor == null) {
            return viewport;
        }
        ScreenRectangle visible = viewport.intersection(scissor);
        // A null intersection, where scissor and viewport do not overlap, becomes an empty
        // rectangle, so callers never get null.
        return Objects.requireNonNullElseGet(visible, ScreenRectangle::empty);
    }
}
