/*
 * Checks that the visible text area is the viewport intersected with the scissor, and that it is
 * empty when they do not overlap or the viewport has no area.
 */
package indi.mopelotus.musichud.client.ui.hud.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.junit.jupiter.api.Test;

class HudTextScissorTest {
    @Test
    void visibleAreaIsTheViewportClippedByTheScissor() {
        // With no scissor, the whole 320 by 240 viewport is visible.
        assertEquals(new ScreenRectangle(0, 0, 320, 240), HudTextScissor.visibleArea(null, 320, 240));
        assertEquals(new ScreenRectangle(300, 200, 20, 40),
                HudTextScissor.visibleArea(new ScreenRectangle(300, 200, 50, 50), 320, 240));
        assertEquals(ScreenRectangle.empty(), HudTextScissor.visibleArea(new ScreenRectangle(400, 0, 10, 10), 320, 240));
        // A zero or negative viewport size yields an empty area, even without a scissor.
        assertEquals(ScreenRectangle.empty(), HudTextScissor.visibleArea(null, 0, 240));
        assertEquals(ScreenRectangle.empty(), HudTextScissor.visibleArea(null, 320, -1));
    }
}
