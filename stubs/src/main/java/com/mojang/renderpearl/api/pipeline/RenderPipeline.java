// Stand-in for Minecraft's RenderPipeline, known by its name.
package com.mojang.renderpearl.api.pipeline;

public record RenderPipeline(String location) {
}
