// Stand-in for Minecraft's SamplerCache.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public class SamplerCache {
    public GpuSampler getClampToEdge(FilterMode filter) {
        return getClampToEdge(filter, false);
    }

    public GpuSampler getClampToEdge(FilterMode filter, boolean mipmaps) {
        return new GpuSampler(filter, mipmaps);
    }
}
