package indi.mopelotus.musichud.fabric;

import indi.mopelotus.musichud.platform.mod.network.ClientDeploymentProbe;
import indi.mopelotus.musichud.platform.mod.network.DeploymentProbePayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Fabric's client entrypoint: probes each server the client joins and records the reply. */
public final class MusicHudFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> ClientDeploymentProbe.join(handler.getConnection()));
        ClientPlayNetworking.registerGlobalReceiver(DeploymentProbePayload.TYPE, (payload, context) ->
                ClientDeploymentProbe.receive(payload, context.client().getConnection().getConnection()));
    }
}
