// Stand-in for Minecraft's ScreenRectangle.
package net.minecraft.client.gui.navigation;

import org.jetbrains.annotations.Nullable;

public record ScreenRectangle(int x, int y, int width, int height) {
    public static ScreenRectangle empty() {
        return new ScreenRectangle(0, 0, 0, 0);
    }

    public @Nullable ScreenRectangle intersection(ScreenRectangle other) {
        int left = Math.max(x, other.x);
        int top = Math.max(y, other.y);
        int right = Math.min(x + width, other.x + other.width);
        int bottom = Math.min(y + height, other.y + other.height);
        return left < right && top < bottom ? new ScreenRectangle(left, top, right - left, bottom - top) : null;
    }
}
