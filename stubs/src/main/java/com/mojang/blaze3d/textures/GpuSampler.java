// Stand-in for Minecraft's GpuSampler: a clamp-to-edge sampler.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter, boolean mipmaps) {
}
