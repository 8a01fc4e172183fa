// Stand-in for Minecraft's GpuTextureView, known by its label.
package com.mojang.blaze3d.textures;

public record GpuTextureView(String label) {
}
