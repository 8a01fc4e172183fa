package indi.mopelotus.musichud.example;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import icyllis.modernui.mc.FontResourceManager;

import indi.mopelotus.musichud.client.ui.hud.metadata.Layout;
import indi.mopelotus.musichud.client.ui.hud.pipelines.HudRenderState;
import indi.mopelotus.musichud.client.ui.hud.renderer.HudTextRenderer;
import indi.mopelotus.musichud.client.ui.hud.renderer.text.GradientSpec;
import indi.mopelotus.musichud.fabric.MusicHudFabricClient;

import java.util.Arrays;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.joml.Matrix3x2f;

/**
 * The host's part: boots the mod through its entry points in the stand-in host and lets a user
 * drive each job from the command line.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        String step = args.length == 0 ? "" : args[0];
        String[] rest = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);
        switch (step) {
            case "hud" -> hud(rest);
            default -> System.out.println("usage: Example <step> [args...]");
        }
    }

    /** hud TEXT FROM TO WIDTH HEIGHT: gradient text through both text paths in a 320x240 GUI, then a HUD quad. */
    private static void hud(String[] args) {
        GradientSpec gradient = new GradientSpec(argb(args[1]), argb(args[2]));
        int width = Integer.parseInt(args[3]);
        int height = Integer.parseInt(args[4]);
        new MusicHudFabricClient().onInitializeClient();
        for (boolean engine : new boolean[]{true, false}) {
            FontResourceManager.sTextEngine = engine;
            GuiRenderState frame = new GuiRenderState();
            GuiGraphics graphics = new GuiGraphics(frame, 320, 240);
            // The text is clipped to a WIDTH x HEIGHT area at (10, 10).
            graphics.enableScissor(10, 10, 10 + width, 10 + height);
            HudTextRenderer.draw(graphics, new Font(), args[0], 12, 12, gradient, 1.0f);
            System.out.println(engine ? "ModernUI text engine:" : "vanilla font:");
            frame.forEachElement(state -> {
                TextureSetup setup = state.textureSetup();
                System.out.printf("  %s %s %s scissor %s%n", state.pipeline().location(), setup.texture().label(),
                        setup.sampler(), state.scissorArea());
                state.buildVertices(new VertexPrinter());
            });
            HudRenderCallback.EVENT.invoker().onHudRender(graphics, null);
        }
        Matrix3x2f pose = new Matrix3x2f().translate(160, 120);
        HudRenderState quad = new HudRenderState(new RenderPipeline("musichud_tuneweave:pipeline/hud"),
                TextureSetup.singleTextureWithLightmap(new GpuTextureView("musichud_tuneweave:hud"),
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR)),
                pose, new Layout(width, height));
        System.out.println("HUD quad centred at (160, 120), bounds " + quad.bounds() + ":");
        quad.buildVertices(new VertexPrinter());
    }

    private static int argb(String color) {
        String hex = color.startsWith("#") ? color.substring(1) : color;
        int value = Integer.parseUnsignedInt(hex, 16);
        return hex.length() <= 6 ? 0xFF000000 | value : value;
    }

    /** Prints each vertex's position and colour. */
    private static final class VertexPrinter implements VertexConsumer {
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
            System.out.printf("    (%.2f, %.2f) #%02X%02X%02X%02X%n", x, y, alpha, red, green, blue);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv3(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }
}
