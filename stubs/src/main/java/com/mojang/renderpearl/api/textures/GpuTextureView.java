// Stand-in for Minecraft's GpuTextureView, known by its label.
package com.mojang.renderpearl.api.textures;

public record GpuTextureView(String label) {
}
