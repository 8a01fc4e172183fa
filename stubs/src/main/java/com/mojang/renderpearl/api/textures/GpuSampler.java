// Stand-in for Minecraft's GpuSampler: a clamp-to-edge sampler.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter, boolean mipmaps) {
}
