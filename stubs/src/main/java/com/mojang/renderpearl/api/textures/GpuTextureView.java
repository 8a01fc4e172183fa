// Stand-in for Minecraft's GpuTextureView: a view of a GPU texture, known here by its label only.
package com.mojang.renderpearl.api.textures;

public record GpuTextureView(String label) {
}
