// Stand-in for Minecraft's Connection: one end of an in-memory link.
package net.minecraft.network;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Minecraft's Connection writes to a netty channel; this stub only links two in-memory ends and
 * sends custom payload packets, encoding each with the codec registered for the peer's flow and
 * type id, decoding it back, adding it to the peer's received list and running any handler on the
 * peer's executor.
 */
public class Connection {
    private static final Map<String, StreamCodec<? super RegistryFriendlyByteBuf, ?>> CODECS = new ConcurrentHashMap<>();
    private static final Map<String, BiConsumer<?, Connection>> HANDLERS = new ConcurrentHashMap<>();
    private final PacketFlow receiving;
    private volatile boolean connected = true;
    private Connection peer;
    private Executor executor = Runnable::run;
    private PacketListener listener;
    public final List<CustomPacketPayload> received = new CopyOnWriteArrayList<>();

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public static <T extends CustomPacketPayload> void registerCodec(PacketFlow to, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        CODECS.put(to + " " + type.id(), codec);
    }

    public static <T extends CustomPacketPayload> void registerHandler(PacketFlow to, CustomPacketPayload.Type<T> type,
            BiConsumer<T, Connection> handler) {
        HANDLERS.put(to + " " + type.id(), handler);
    }

    /** Host: links the two ends; this end handles what it receives on executor. */
    public void connect(Connection peer, Executor executor, PacketListener listener) {
        this.peer = peer;
        peer.peer = this;
        this.executor = executor;
        this.listener = listener;
    }

    public PacketListener getPacketListener() {
        return listener;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
        peer.connected = false;
    }

    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        if (!connected) throw new IllegalStateException("Connection closed");
        CustomPacketPayload payload = packet instanceof ClientboundCustomPayloadPacket(CustomPacketPayload p) ? p
                : ((ServerboundCustomPayloadPacket) packet).payload();
        String key = peer.receiving + " " + payload.type().id();
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) CODECS.get(key);
        if (codec == null) throw new IllegalStateException("No codec registered for " + key);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        CustomPacketPayload decoded = codec.decode(buffer);
        Connection to = peer;
        to.received.add(decoded);
        var handler = (BiConsumer<CustomPacketPayload, Connection>) HANDLERS.get(key);
        if (handler != null) to.executor.execute(() -> handler.accept(decoded, to));
    }
}
