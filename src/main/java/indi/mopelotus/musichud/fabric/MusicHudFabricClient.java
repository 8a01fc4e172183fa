/*
 * The Fabric client entry point wires three hooks: the end-of-frame glyph cleanup, a probe sent on
 * every join, and a handler that passes probe replies to ClientDeploymentProbe with the connection
 * they arrived on.
 */
package indi.mopelotus.musichud.fabric;

import indi.mopelotus.musichud.client.ui.hud.renderer.text.ModernTextGeometry;
import indi.mopelotus.musichud.platform.mod.network.ClientDeploymentProbe;
import indi.mopelotus.musichud.platform.mod.network.DeploymentProbePayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public final class MusicHudFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // The HUD is drawn once a frame: the frame's baked gradient-text glyphs are dropped there.
        HudRenderCallback.EVENT.register((graphics, tickCounter) -> ModernTextGeometry.endFrame());
        // Each server the client joins is probed; the presence reply is recorded for that connection.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> ClientDeploymentProbe.join(handler.getConnection()));
        // The reply is tied to the client's current play connection, which isPresent later
        // compares against when a queue request is gated.
        ClientPlayNetworking.registerGlobalReceiver(DeploymentProbePayload.TYPE, (payload, context) ->
                ClientDeploymentProbe.receive(payload, context.client().getConnection().getConnection()));
    }
}
