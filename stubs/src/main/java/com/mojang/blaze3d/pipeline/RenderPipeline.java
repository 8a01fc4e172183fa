// Stand-in for Minecraft's RenderPipeline, known by its name.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String location) {
}
