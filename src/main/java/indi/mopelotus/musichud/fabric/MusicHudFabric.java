/*
 * The Fabric common entry point registers the probe payload in both directions and the queue
 * request from client to server. It routes probe payloads that reach the server to
 * DedicatedDeploymentProbe, together with the sending player.
 */
package indi.mopelotus.musichud.fabric;

import indi.mopelotus.musichud.platform.mod.network.DedicatedDeploymentProbe;
import indi.mopelotus.musichud.platform.mod.network.DeploymentProbePayload;
import indi.mopelotus.musichud.platform.mod.network.QueueRequestPayload;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public final class MusicHudFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        PayloadTypeRegistry.playC2S().register(DeploymentProbePayload.TYPE, DeploymentProbePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(DeploymentProbePayload.TYPE, DeploymentProbePayload.CODEC);
        // The backend beside the server takes queue requests: nothing handles them here.
        PayloadTypeRegistry.playC2S().register(QueueRequestPayload.TYPE, QueueRequestPayload.CODEC);
        // The sending player is taken from the networking context, so the reply can go back to the
        // one who asked.
        ServerPlayNetworking.registerGlobalReceiver(DeploymentProbePayload.TYPE,
                (payload, context) -> DedicatedDeploymentProbe.receive(payload, context.player()));
    }
}
