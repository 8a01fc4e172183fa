/*
 * Runs one of five command-line jobs picked by the first argument, each driving the mod through
 * the hooks a loader or the game would call: the Fabric boot, the NeoForge config screen, HUD text
 * and quad rendering, audio decoding, and the client–server presence probe. bootFabric is the
 * shared setup: net and hud call it first, so the mod's entrypoints have run before their own work
 * starts. Everything is printed to standard out. The jobs share no state beyond the static game,
 * loader and event-bus instances they reach through getInstance and the event fields.
 */
package indi.mopelotus.musichud.example;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;

import icyllis.modernui.core.Context;
import icyllis.modernui.mc.FontResourceManager;
import icyllis.modernui.mc.MuiModApi;
import icyllis.modernui.mc.MuiScreen;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.TextView;

import indi.mopelotus.musichud.beans.music.MusicDetail;
import indi.mopelotus.musichud.client.audio.decoder.PcmAudioInput;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.PresentedDecoder;
import indi.mopelotus.musichud.client.ui.QueueSubmissionFeedback;
import indi.mopelotus.musichud.client.ui.hud.metadata.Layout;
import indi.mopelotus.musichud.client.ui.hud.pipelines.HudRenderState;
import indi.mopelotus.musichud.client.ui.hud.renderer.HudTextRenderer;
import indi.mopelotus.musichud.client.ui.hud.renderer.text.GradientSpec;
import indi.mopelotus.musichud.neoforge.MusicHudNeoForge;
import indi.mopelotus.musichud.platform.mod.network.ClientDeploymentProbe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.joml.Matrix3x2f;

/**
 * The host's part: boots the mod through its entry points in the stand-in host and lets a user
 * drive each job from the command line.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // With no arguments the step is empty and falls to the usage line; rest drops the step
        // word, so each job sees only its own arguments.
        String step = args.length == 0 ? "" : args[0];
        String[] rest = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);
        switch (step) {
            // Without a version argument ModernUI 3.12.0 is installed, and "none" boots with it
            // absent.
            case "fabric" -> bootFabric(rest.length == 0 ? "3.12.0" : rest[0]);
            case "hud" -> hud(rest);
            // -1 opens the screen without clicking anything; a non-numeric index throws
            // NumberFormatException here.
            case "screen" -> configScreen(rest.length == 0 ? -1 : Integer.parseInt(rest[0]));
            case "audio" -> audio(rest);
            case "net" -> net(rest);
            default -> System.out.println("usage: Example fabric [MODERNUI_VERSION|none] | screen [CLICK_INDEX] | hud TEXT FROM TO WIDTH HEIGHT"
                    + " | audio SOURCE [FRAME] [OUT.wav] | net fabric|neoforge dedicated|integrated MUSIC_ID MUSIC_NAME...");
        }
    }

    /**
     * Installs ModernUI at the given version ("none": not installed) in place of the stand-in's own
     * entry, then runs the preLaunch entrypoints as Fabric does before the game starts, and the main
     * and client ones when they pass.
     */
    static void bootFabric(String modernUiVersion) throws IOException {
        // The replacement descriptor goes into a fresh temp directory and holds only the id and
        // the version given.
        Path installed = Files.createTempDirectory("mods").resolve("fabric.mod.json");
        Files.writeString(installed, "{\"id\": \"modernui\", \"version\": \"" + modernUiVersion + "\"}");
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        // From here on, resource lookups through the thread's context loader are filtered. Every
        // fabric.mod.json whose id is modernui is dropped and the written one is appended, so a
        // lookup finds exactly one ModernUI descriptor, or none with "none". The loader is never
        // put back, so later steps in the same run see the same install.
        Thread.currentThread().setContextClassLoader(new ClassLoader(parent) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                List<URL> found = new ArrayList<>();
                for (URL url : Collections.list(parent.getResources(name))) {
                    if (!name.equals("fabric.mod.json") || !modId(url).equals("modernui")) found.add(url);
                }
                if (name.equals("fabric.mod.json") && !modernUiVersion.equals("none")) found.add(installed.toUri().toURL());
                return Collections.enumeration(found);
            }
        });
        // Printed before any entrypoint runs, so it shows the side and ModernUI version the
        // entrypoints will find.
        System.out.println("side: " + FabricLoader.getInstance().getEnvironmentType() + ", ModernUI installed: "
                + FabricLoader.getInstance().getModContainer("modernui")
                        .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("none"));
        // A preLaunch entrypoint refuses the setup by throwing IllegalStateException. The main and
        // client entrypoints then never run, but bootFabric still returns normally, so net and hud
        // carry on with an uninitialised mod.
        try {
            FabricLoader.getInstance().getEntrypoints("preLaunch", PreLaunchEntrypoint.class)
                    .forEach(PreLaunchEntrypoint::onPreLaunch);
            System.out.println("preLaunch: passed");
        } catch (IllegalStateException refused) {
            System.out.println("preLaunch: refused: " + refused.getMessage());
            return;
        }
        // main entrypoints run before client ones.
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient);
    }

    /**
     * Boots the NeoForge client, then does what the mod list's config button does; a given index is
     * clicked in the opened screen.
     */
    static void configScreen(int click) {
        // The same container goes to the mod and is then asked for its config screen factory, so
        // the MusicHudNeoForge constructor must register it; otherwise orElseThrow fails.
        ModContainer container = new ModContainer();
        new MusicHudNeoForge(new IEventBus(), container, Dist.CLIENT);
        // An empty anonymous screen acts as the mod list, so the config screen's parent and the
        // screen shown after closing can be checked by title.
        Screen modList = new Screen("Mods") {
        };
        Screen screen = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                .createScreen(container, modList);
        Minecraft.getInstance().setScreen(screen);
        // The view tree is read by position: child 0 of the fragment's root is the row of tab
        // buttons and child 1 is the content TextView. Reordering that layout breaks these casts.
        ViewGroup root = (ViewGroup) ((MuiScreen) screen).getFragment().getView();
        ViewGroup row = (ViewGroup) root.getChildAt(0);
        // The click runs before anything is printed, so the selection marks and content below show
        // its effect.
        if (click >= 0) row.getChildAt(click).performClick();
        System.out.println("screen: " + screen.getTitle() + ", parent: " + ((MuiScreen) screen).getPreviousScreen().getTitle());
        for (int i = 0; i < row.getChildCount(); i++) {
            System.out.println((row.getChildAt(i).isSelected() ? " [x] " : " [ ] ") + ((TextView) row.getChildAt(i)).getText());
        }
        System.out.println("content: " + ((TextView) root.getChildAt(1)).getText());
        // Closing hands the display back; the next line prints which screen Minecraft now shows,
        // which is the mod list when the parent was restored.
        screen.onClose();
        System.out.println("closed, now showing: " + Minecraft.getInstance().gui.screen().getTitle());
    }

    /** Boots a client through the loader's start in a server; queues the music before and after the probe. */
    static void net(String[] args) throws IOException {
        // Four arguments are the minimum, because the music name needs at least one word.
        if (args.length < 4) {
            System.out.println("usage: Example net fabric|neoforge dedicated|integrated MUSIC_ID MUSIC_NAME...");
            return;
        }
        boolean neoForge = args[0].equals("neoforge");
        boolean dedicated = args[1].equals("dedicated");
        // Every word from the fourth argument on is joined with single spaces; for example, "net
        // fabric dedicated 42 Blue Moon" gives id 42 and the name "Blue Moon".
        MusicDetail music = new MusicDetail(Long.parseLong(args[2]), String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
        // On NeoForge the mod is built on a fresh mod bus and the payload registration event is
        // posted on it by hand. On Fabric the full boot with ModernUI 3.12.0 does the
        // registration.
        if (neoForge) {
            IEventBus modBus = new IEventBus();
            new MusicHudNeoForge(modBus, new ModContainer(), Dist.CLIENT);
            modBus.post(new RegisterPayloadHandlersEvent());
        } else {
            bootFabric("3.12.0");
        }
        // The same Connection object is handed to the server's new player and to the client
        // listener, and its received list is printed below both as the probe reply and as what the
        // server got.
        MinecraftServer server = new MinecraftServer(dedicated);
        Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        ServerPlayer player = server.getPlayerList().placeNewPlayer(connection, UUID.randomUUID());
        ClientPacketListener listener = new ClientPacketListener(connection);
        Minecraft.getInstance().setConnection(listener);
        // The view is attached to a window before any submission, as it would be on screen.
        View view = new View(new Context());
        view.dispatchAttachedToWindow(true);
        System.out.println((dedicated ? "dedicated" : "integrated") + " server, before the probe:");
        // This first submission runs before the join event fires, so the client has not yet probed
        // the server.
        submit(view, music);
        // Each loader's join hook is fired by hand. On Fabric the sender wraps each payload in a
        // serverbound custom payload packet on the shared connection.
        if (neoForge) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(connection));
        else ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener,
                payload -> connection.send(new ServerboundCustomPayloadPacket(payload)), Minecraft.getInstance());
        // Blocks on an empty server task, so work the probe queued on the server gets its turn
        // before the results are read.
        server.executeBlocking(() -> { });
        System.out.println("probe reply: " + connection.received + ", backend present: " + ClientDeploymentProbe.isPresent(connection));
        System.out.println("after the probe:");
        submit(view, music);
        System.out.println("the server received: " + player.connection.getConnection().received);
    }

    /** Submits, then waits for the UI thread twice (the feedback posts the toast on from there). */
    private static void submit(View view, MusicDetail music) {
        QueueSubmissionFeedback.submit(view, music);
        // The first round trip drains what submit queued on the UI thread, and the second drains
        // what that work queued in turn; join blocks the caller each time.
        for (int i = 0; i < 2; i++) CompletableFuture.runAsync(() -> { }, MuiModApi::postToUiThread).join();
    }

    private static String modId(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Because the leading .* is greedy under DOTALL, the last "id" value in the text wins;
            // {"id": "modernui", ...} gives modernui. With no id key nothing matches, and the
            // whole text comes back to be compared as it stands.
            return json.replaceAll("(?s).*\"id\"\\s*:\\s*\"([^\"]*)\".*", "$1");
        }
    }

    /** hud TEXT FROM TO WIDTH HEIGHT: gradient text through both text paths in a 320x240 GUI, then a HUD quad. */
    private static void hud(String[] args) throws IOException {
        GradientSpec gradient = new GradientSpec(argb(args[1]), argb(args[2]));
        int width = Integer.parseInt(args[3]);
        int height = Integer.parseInt(args[4]);
        bootFabric("3.12.0");
        // Two passes over the same text, first with ModernUI's text engine on and then off, each
        // into a fresh frame so the two printouts stay apart.
        for (boolean engine : new boolean[]{true, false}) {
            FontResourceManager.sTextEngine = engine;
            GuiRenderState frame = new GuiRenderState();
            GuiGraphics graphics = new GuiGraphics(frame, 320, 240);
            // The text is clipped to a WIDTH x HEIGHT area at (10, 10).
            graphics.enableScissor(10, 10, 10 + width, 10 + height);
            // The text starts 2 pixels inside the scissor corner at (12, 12).
            HudTextRenderer.draw(graphics, new Font(), args[0], 12, 12, gradient, 1.0f);
            System.out.println(engine ? "ModernUI text engine:" : "vanilla font:");
            // Each element prints its pipeline, texture label, sampler and scissor area, then its
            // vertices.
            frame.forEachElement(state -> {
                TextureSetup setup = state.textureSetup();
                System.out.printf("  %s %s %s scissor %s%n", state.pipeline().location(), setup.texture().label(),
                        setup.sampler(), state.scissorArea());
                state.buildVertices(new VertexPrinter());
            });
            // The HUD callback fires only after this pass's frame has been printed, so what the
            // mod's HUD hook adds never appears in the printout; the second argument is null.
            HudRenderCallback.EVENT.invoker().onHudRender(graphics, null);
        }
        // The pose moves the origin to (160, 120), the middle of the 320x240 GUI used above, and
        // the quad is laid out around it with the given WIDTH and HEIGHT.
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
        // Six or fewer hex digits get full alpha, so "#FF8800" becomes 0xFFFF8800; eight digits
        // keep their own alpha, so "80FF0000" stays 0x80FF0000.
        return hex.length() <= 6 ? 0xFF000000 | value : value;
    }

    /** Prints each vertex's position and colour. */
    private static final class VertexPrinter implements VertexConsumer {
        /**
         * x and y hold the last vertex position until setColor prints it, so output depends on
         * each vertex getting setColor after addVertex.
         */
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
            // Printed as AARRGGBB, alpha first, the same form the colours were given in.
            System.out.printf("    (%.2f, %.2f) #%02X%02X%02X%02X%n", x, y, alpha, red, green, blue);
            return this;
        }
    }

    /** audio SOURCE [FRAME] [OUT.wav]: opens a path or URL, seeks to FRAME, decodes to the end. */
    private static void audio(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: audio SOURCE [FRAME] [OUT.wav]");
            return;
        }
        // seek is called only when a FRAME is given; the 0 otherwise is used only in the printout.
        long seek = args.length > 1 ? Long.parseLong(args[1]) : 0;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        long frames = 0;
        try (PresentedDecoder decoder = PcmAudioInput.open(args[0], Map.of(), false)) {
            if (args.length > 1) decoder.seek(seek);
            // The buffer holds 4096 PCM frames of interleaved samples (8192 shorts for stereo);
            // the byte buffer is twice that, one little-endian 16-bit value per sample.
            short[] buffer = new short[4096 * decoder.channels()];
            ByteBuffer bytes = ByteBuffer.allocate(buffer.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            // read returns a count of samples, not frames, and a negative value at the end; for
            // example, 8192 stereo samples add 4096 frames.
            for (int read; (read = decoder.read(buffer, 0, buffer.length)) >= 0; ) {
                frames += read / decoder.channels();
                bytes.clear();
                // clear resets the position to 0, and the short view keeps little-endian order, so
                // the first read × 2 bytes of the array are exactly these samples.
                bytes.asShortBuffer().put(buffer, 0, read);
                pcm.write(bytes.array(), 0, read * 2);
            }
            // For example, 441000 frames at 44100 Hz print as 10.000 s.
            System.out.printf("rate %d Hz, channels %d, from frame %d: %d frames (%.3f s)%n", decoder.sampleRate(),
                    decoder.channels(), seek, frames, frames / (double) decoder.sampleRate());
            if (args.length > 2) {
                // A 44-byte WAV header for 16-bit PCM: the RIFF size is 36 plus the data size,
                // format 1 means PCM, the byte rate is rate × channels × 2 (176400 for 44100 Hz
                // stereo), and the block align is channels × 2.
                ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                header.put("RIFF".getBytes()).putInt(36 + pcm.size()).put("WAVEfmt ".getBytes()).putInt(16)
                        .putShort((short) 1).putShort((short) decoder.channels()).putInt(decoder.sampleRate())
                        .putInt(decoder.sampleRate() * decoder.channels() * 2)
                        .putShort((short) (decoder.channels() * 2)).putShort((short) 16)
                        .put("data".getBytes()).putInt(pcm.size());
                // The header is written first, replacing any existing file, and the samples are
                // appended after it.
                Files.write(Path.of(args[2]), header.array());
                Files.write(Path.of(args[2]), pcm.toByteArray(), StandardOpenOption.APPEND);
                System.out.println("wrote " + args[2]);
            }
        }
    }
}
