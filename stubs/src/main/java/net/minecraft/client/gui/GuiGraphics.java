// Stand-in for Minecraft's GuiGraphics: GUI size, pose, scissors and render state.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

public class GuiGraphics {
    public final GuiRenderState guiRenderState;
    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissorStack = new ArrayDeque<>();

    public GuiGraphics(GuiRenderState guiRenderState, int width, int height) {
        this.guiRenderState = guiRenderState;
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        // The pose is not applied to the rectangle here, while Minecraft's enableScissor first
        // transforms it by the current pose.
        ScreenRectangle area = new ScreenRectangle(x1, y1, x2 - x1, y2 - y1);
        ScreenRectangle outer = scissorStack.peek();
        scissorStack.push(outer == null ? area : Objects.requireNonNullElse(area.intersection(outer), ScreenRectangle.empty()));
    }

    public @Nullable ScreenRectangle peekScissorStack() {
        return scissorStack.peek();
    }
}
