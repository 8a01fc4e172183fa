// Stand-in for NeoForge's IPayloadContext (player null on the client).
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.Connection;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    Connection connection();
}
