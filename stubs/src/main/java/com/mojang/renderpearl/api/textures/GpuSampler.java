// Stand-in for Minecraft's GpuSampler: a clamp-to-edge sampler with its filter and whether it uses mipmaps.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter, boolean mipmaps) {
}
