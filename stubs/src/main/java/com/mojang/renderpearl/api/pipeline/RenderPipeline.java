// Stand-in for Minecraft's RenderPipeline: a named GPU pipeline; only its name is kept.
package com.mojang.renderpearl.api.pipeline;

public record RenderPipeline(String location) {
}
