// Stand-in for Minecraft's RegistryFriendlyByteBuf, on a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.nio.charset.StandardCharsets;

public class RegistryFriendlyByteBuf {
    private final ByteBuf source;

    public RegistryFriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public void skipBytes(int length) {
        source.skipBytes(length);
    }

    public void readBytes(byte[] target) {
        source.readBytes(target);
    }

    public void writeBytes(byte[] bytes) {
        source.writeBytes(bytes);
    }

    public long readLong() {
        return source.readLong();
    }

    public void writeLong(long value) {
        source.writeLong(value);
    }

    public String readUtf() {
        return source.readCharSequence(source.readInt(), StandardCharsets.UTF_8).toString();
    }

    /**
     * Writes a 4-byte byte count before the text, where Minecraft writes a VarInt and caps the
     * length.
     */
    public void writeUtf(String value) {
        source.writeInt(ByteBufUtil.utf8Bytes(value)).writeCharSequence(value, StandardCharsets.UTF_8);
    }
}
