package indi.mopelotus.musichud.neoforge;

import indi.mopelotus.musichud.MusicHud;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** The NeoForge start. */
@Mod(MusicHud.MOD_ID)
public final class MusicHudNeoForge {
    public MusicHudNeoForge(ModContainer container, Dist dist) {
        if (dist == Dist.CLIENT) {
            container.registerExtensionPoint(IConfigScreenFactory.class, new ConfigScreenFactory());
        }
    }
}
