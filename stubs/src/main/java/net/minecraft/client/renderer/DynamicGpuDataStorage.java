// Stand-in for Minecraft's DynamicGpuDataStorage.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

public final class DynamicGpuDataStorage {
    private DynamicGpuDataStorage() {
    }

    public interface DynamicGpuData {
        void write(ByteBuffer buffer);
    }
}
