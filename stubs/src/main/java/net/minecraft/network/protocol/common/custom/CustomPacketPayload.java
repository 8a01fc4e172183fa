// Stand-in for Minecraft's CustomPacketPayload: a mod payload and the id-carrying type its codec is registered under.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
