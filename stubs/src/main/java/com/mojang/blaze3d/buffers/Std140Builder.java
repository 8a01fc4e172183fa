// Stand-in for Minecraft's Std140Builder; nothing is written here.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public final class Std140Builder {
    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder();
    }
}
