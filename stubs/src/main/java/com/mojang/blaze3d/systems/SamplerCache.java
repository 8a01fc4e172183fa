// Stand-in for Minecraft's SamplerCache: one shared sampler per filter and mipmap choice.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SamplerCache {
    private final Map<GpuSampler, GpuSampler> samplers = new ConcurrentHashMap<>();

    public GpuSampler getClampToEdge(FilterMode filter) {
        return getClampToEdge(filter, false);
    }

    public GpuSampler getClampToEdge(FilterMode filter, boolean mipmaps) {
        GpuSampler sampler = new GpuSampler(filter, mipmaps);
        return samplers.computeIfAbsent(sampler, s -> s);
    }
}
