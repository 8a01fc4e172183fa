// Stand-in for Minecraft's FilterMode: texture sampling filters.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
