/*
 * Sets up NeoForge. The probe and queue payloads are registered on the mod bus on every side,
 * while the config screen, the join-time probe and the end-of-frame glyph cleanup are added only
 * on the client.
 */
package indi.mopelotus.musichud.neoforge;

import indi.mopelotus.musichud.MusicHud;
import indi.mopelotus.musichud.client.ui.hud.renderer.text.ModernTextGeometry;
import indi.mopelotus.musichud.platform.mod.network.ClientDeploymentProbe;
import indi.mopelotus.musichud.platform.mod.network.DedicatedDeploymentProbe;
import indi.mopelotus.musichud.platform.mod.network.DeploymentProbePayload;
import indi.mopelotus.musichud.platform.mod.network.QueueRequestPayload;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** The NeoForge start. */
@Mod(MusicHud.MOD_ID)
public final class MusicHudNeoForge {
    public MusicHudNeoForge(IEventBus modBus, ModContainer container, Dist dist) {
        // Payload registration runs on both sides, because client and server must agree on the
        // same payloads before either can send them.
        modBus.addListener(RegisterPayloadHandlersEvent.class, MusicHudNeoForge::registerPayloads);
        if (dist == Dist.CLIENT) {
            container.registerExtensionPoint(IConfigScreenFactory.class, new ConfigScreenFactory());
            NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class,
                    event -> ClientDeploymentProbe.join(event.getConnection()));
            // Once a frame, after the GUI and HUD are drawn: the frame's baked gradient-text glyphs are dropped.
            NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post.class, event -> ModernTextGeometry.endFrame());
        }
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The first handler passes probe replies to the client probe with the connection they came
        // on; the second passes requests to the server side, with the sender cast to ServerPlayer.
        event.registrar("1")
                .playBidirectional(DeploymentProbePayload.TYPE, DeploymentProbePayload.CODEC,
                        (payload, context) -> ClientDeploymentProbe.receive(payload, context.connection()),
                        (payload, context) -> DedicatedDeploymentProbe.receive(payload, (ServerPlayer) context.player()))
                // The backend beside the server takes queue requests: nothing handles them here.
                .playToServer(QueueRequestPayload.TYPE, QueueRequestPayload.CODEC, (payload, context) -> { });
    }
}
