// Stand-in for Minecraft's Std140Builder: a std140 uniform-block writer over a byte buffer.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public final class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }
}
