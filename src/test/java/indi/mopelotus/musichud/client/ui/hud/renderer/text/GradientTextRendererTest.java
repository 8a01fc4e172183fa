/*
 * Checks that gradient text colours its glyphs from the first colour to the last across every run,
 * on both the modern text-engine path and the vanilla one, that a failure on the modern path falls
 * back to vanilla, and how GradientSpec samples at its edges. Tests switch the global engine flag,
 * and an after-each hook turns it back on.
 */
package indi.mopelotus.musichud.client.ui.hud.renderer.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import icyllis.modernui.mc.FontResourceManager;

import indi.mopelotus.musichud.testing.VertexRecorder;

import java.util.List;

import net.minecraft.client.gui.Font;

import org.joml.Matrix3x2f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GradientTextRendererTest {
    @AfterEach
    void textEngineOn() {
        // Restores the global flag that the tests change, so later tests see the engine on.
        FontResourceManager.sTextEngine = true;
    }

    private static List<GradientTextRenderState> build(String text, Matrix3x2f pose) {
        // Draws at (10, 5), fading from opaque red to opaque blue.
        return GradientTextRenderer.build(new Font(), text, 10, 5, new GradientSpec(0xFFFF0000, 0xFF0000FF), 1.0f, null, pose);
    }

    @Test
    void coloursRunFromFirstToLastAcrossRunsAndEmptyTextHasNone() {
        for (boolean engine : new boolean[]{true, false}) {
            FontResourceManager.sTextEngine = engine;
            // Empty text yields no render states.
            assertEquals(List.of(), build("", new Matrix3x2f()));
            // The emoji (modern) and the euro signs (vanilla) start new runs.
            var states = build("ab\uD83D\uDE00cd\u20AC\u20AC", new Matrix3x2f());
            assertTrue(states.size() > 1);
            VertexRecorder recorder = new VertexRecorder();
            states.forEach(state -> state.buildVertices(recorder));
            // Vertices in plain white (-1) are not tinted by the gradient and are left out.
            var tinted = recorder.vertices.stream().filter(v -> v.color() != -1).toList();
            assertEquals(0xFFFF0000, tinted.getFirst().color());
            for (int i = 1; i < tinted.size(); i++) {
                // Blue rises or holds from each tinted vertex to the next, so the gradient only
                // moves towards its end colour.
                assertTrue((tinted.get(i).color() & 0xFF) >= (tinted.get(i - 1).color() & 0xFF));
            }
            // The last tinted vertex is nearly the full blue end colour.
            assertTrue((tinted.getLast().color() & 0xFF) >= 0xF0);
            // On the modern path the colour emoji keeps its own colour (white).
            assertEquals(engine, recorder.vertices.size() > tinted.size());
        }
    }

    @Test
    void aFailingModernPathFallsBackToVanilla() {
        // The modern path reads the pose while building, vanilla only when drawing.
        List<GradientTextRenderState> states = build("ab", null);
        assertEquals(1, states.size());
        // The single fallback state uses the vanilla text pipeline.
        assertEquals("minecraft:pipeline/text", states.getFirst().pipeline().location());
    }

    @Test
    void gradientEdges() {
        GradientSpec spec = new GradientSpec(0x80000000, 0xFF10FF20, 0x00FFFFFF);
        // NaN and negative infinity both fall to the first stop.
        assertEquals(0x80000000, spec.sample(Float.NaN, 1.0f));
        assertEquals(0x80000000, spec.sample(Float.NEGATIVE_INFINITY, 1.0f));
        assertEquals(0x00FFFFFF, spec.sample(Float.POSITIVE_INFINITY, 1.0f));
        // At 0.5 the middle stop comes back whole; the second argument scales alpha, and 2.0 is
        // capped at 0xFF.
        assertEquals(0xFF10FF20, spec.sample(0.5f, 2.0f));
        // A factor of 0.5 halves 0xFF to 0x80 with rounding, and NaN gives zero alpha.
        assertEquals(0x8010FF20, spec.sample(0.5f, 0.5f));
        assertEquals(0x0010FF20, spec.sample(0.5f, Float.NaN));
        // A quarter of the way is halfway between the first two stops: alpha (0x80 + 0xFF) / 2
        // rounds to 0xC0, red 0x08, green 0x80, blue 0x10.
        assertEquals(0xC0088010, spec.sample(0.25f, 1.0f));
        // For colour glyphs only the alpha is interpolated; the colour stays white.
        assertEquals(0xC0FFFFFF, spec.sampleColorGlyph(0.25f, 1.0f));
    }
}
