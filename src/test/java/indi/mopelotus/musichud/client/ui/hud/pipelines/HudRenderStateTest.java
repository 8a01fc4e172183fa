/*
 * Checks the HUD quad's vertex placement and screen bounds. A quad of a given width and height is
 * centred on its pose's origin; the bounds are the corners mapped through the pose and widened to
 * whole units, and the cases cover a translation, a scale with a quarter turn, and a fractional
 * offset.
 */
package indi.mopelotus.musichud.client.ui.hud.pipelines;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;

import indi.mopelotus.musichud.client.ui.hud.metadata.Layout;
import indi.mopelotus.musichud.testing.VertexRecorder;
import indi.mopelotus.musichud.testing.VertexRecorder.Vertex;

import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

import org.joml.Matrix3x2f;
import org.junit.jupiter.api.Test;

class HudRenderStateTest {
    private static HudRenderState quad(Matrix3x2f pose, float width, float height) {
        // Only the pose and layout size vary between cases.
        return new HudRenderState(new RenderPipeline("hud"), new TextureSetup(new GpuTextureView("hud"), null), pose,
                new Layout(width, height));
    }

    @Test
    void cornersAreCentredOnThePoseOriginAndBoundsHoldThemUnderAnyPose() {
        HudRenderState quad = quad(new Matrix3x2f().translate(160, 120), 100, 40);
        VertexRecorder recorder = new VertexRecorder();
        quad.buildVertices(recorder);
        // Centred on (160, 120), the 100 by 40 quad spans x 110 to 210 and y 100 to 140; the
        // corners come in this order.
        assertEquals(List.of(new Vertex(210, 140, -1), new Vertex(210, 100, -1), new Vertex(110, 100, -1),
                new Vertex(110, 140, -1)), recorder.vertices);
        assertEquals(new ScreenRectangle(110, 100, 100, 40), quad.bounds());
        // Scale 2 and a quarter turn: (x, y) -> (100 - 2y, 50 + 2x).
        assertEquals(new ScreenRectangle(90, 30, 20, 40), quad(new Matrix3x2f(0, 2, -2, 0, 100, 50), 20, 10).bounds());
        // -2.3..2.7 by -1.3..1.7 widens to whole units.
        assertEquals(new ScreenRectangle(-3, -2, 6, 4), quad(new Matrix3x2f().translate(0.2f, 0.2f), 5, 3).bounds());
    }
}
