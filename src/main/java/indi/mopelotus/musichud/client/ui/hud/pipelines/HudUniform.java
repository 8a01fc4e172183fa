/*
 * One named std140 uniform block for a HUD pipeline; the ByteBuffer write required by the dynamic
 * GPU data interface wraps the buffer and calls the builder overload.
 */
package indi.mopelotus.musichud.client.ui.hud.pipelines;

import com.mojang.blaze3d.buffers.Std140Builder;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicGpuDataStorage;

import org.jetbrains.annotations.NotNull;

public interface HudUniform extends DynamicGpuDataStorage.DynamicGpuData {

    String getUBOName();

    int getUBOSize();

    void write(Std140Builder builder);

    boolean shouldUseBuffer(HudUniform oldUBO);

    default void write(@NotNull ByteBuffer byteBuffer) {
        write(Std140Builder.intoBuffer(byteBuffer));
    }

}
