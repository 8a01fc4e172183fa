/*
 * Only the music's id and name go on the wire, in that order, so the reading side rebuilds a
 * MusicDetail from just those two fields.
 */
package indi.mopelotus.musichud.platform.mod.network;

import indi.mopelotus.musichud.beans.music.MusicDetail;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A request to add music to the shared queue, taken by the backend beside the server. */
public record QueueRequestPayload(MusicDetail music) implements CustomPacketPayload {
    public static final Type<QueueRequestPayload> TYPE = new Type<>(Identifier.parse("musichud_tuneweave:queue_request"));
    /**
     * Write and read order must match, a long and then a UTF string; a field added on one side
     * needs the same position on the other.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QueueRequestPayload> CODEC = StreamCodec.of((output, payload) -> {
        output.writeLong(payload.music().id());
        output.writeUtf(payload.music().name());
    }, input -> new QueueRequestPayload(new MusicDetail(input.readLong(), input.readUtf())));

    @Override
    public Type<QueueRequestPayload> type() {
        return TYPE;
    }
}
