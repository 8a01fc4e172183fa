package indi.mopelotus.musichud.fabric;

import indi.mopelotus.musichud.client.ui.hud.renderer.text.ModernTextGeometry;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public final class MusicHudFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // The HUD is drawn once a frame: the frame's baked gradient-text glyphs are dropped there.
        HudRenderCallback.EVENT.register((graphics, tickCounter) -> ModernTextGeometry.endFrame());
    }
}
