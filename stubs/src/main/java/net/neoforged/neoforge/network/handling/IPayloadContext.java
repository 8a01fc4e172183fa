// Stand-in for NeoForge's IPayloadContext: the player (null on the client here) and connection a payload came with.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.Connection;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    Connection connection();
}
