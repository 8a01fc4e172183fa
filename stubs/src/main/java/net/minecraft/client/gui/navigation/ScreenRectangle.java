// Stand-in for Minecraft's ScreenRectangle: a GUI rectangle with a real intersection.
package net.minecraft.client.gui.navigation;

import org.jetbrains.annotations.Nullable;

public record ScreenRectangle(int left, int top, int width, int height) {
    private static final ScreenRectangle EMPTY = new ScreenRectangle(0, 0, 0, 0);

    public static ScreenRectangle empty() {
        return EMPTY;
    }

    /** The overlap of both rectangles, or null when they do not overlap. */
    public @Nullable ScreenRectangle intersection(ScreenRectangle other) {
        int left = Math.max(this.left, other.left);
        int top = Math.max(this.top, other.top);
        int right = Math.min(this.left + this.width, other.left + other.width);
        int bottom = Math.min(this.top + this.height, other.top + other.height);
        return left < right && top < bottom ? new ScreenRectangle(left, top, right - left, bottom - top) : null;
    }
}
