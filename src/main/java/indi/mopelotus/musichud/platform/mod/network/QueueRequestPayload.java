package indi.mopelotus.musichud.platform.mod.network;

import indi.mopelotus.musichud.beans.music.MusicDetail;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A client's request to add music to the shared queue, which the backend beside the server takes.
 */
public record QueueRequestPayload(MusicDetail music) implements CustomPacketPayload {
    public static final Type<QueueRequestPayload> TYPE =
            new Type<>(Identifier.parse("musichud_tuneweave:queue_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, QueueRequestPayload> CODEC =
            new StreamCodec<RegistryFriendlyByteBuf, QueueRequestPayload>() {
                @Override
                public QueueRequestPayload decode(RegistryFriendlyByteBuf input) {
                    return new QueueRequestPayload(new MusicDetail(input.readLong(), input.readUtf()));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf output, QueueRequestPayload payload) {
                    output.writeLong(payload.music().id());
                    output.writeUtf(payload.music().name());
                }
            };

    @Override
    public Type<QueueRequestPayload> type() {
        return TYPE;
    }
}
