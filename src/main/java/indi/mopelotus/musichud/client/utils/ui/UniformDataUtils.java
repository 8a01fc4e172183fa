/*
 * Maps a rectangle through a 2D affine pose and returns the smallest integer rectangle that holds
 * the result.
 */
package indi.mopelotus.musichud.client.utils.ui;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

public final class UniformDataUtils {
    private UniformDataUtils() {
    }

    /** The smallest whole-unit rectangle holding the four corners of (x1,y1)-(x2,y2) mapped through pose. */
    public static ScreenRectangle getBounds(float x1, float y1, float x2, float y2, Matrix3x2fc pose) {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        Vector2f corner = new Vector2f();
        for (int i = 0; i < 4; i++) {
            // i walks (x1,y1), (x1,y2), (x2,y1), (x2,y2); all four corners are needed because a
            // rotation can put any of them at an extreme.
            pose.transformPosition(i < 2 ? x1 : x2, i % 2 == 0 ? y1 : y2, corner);
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
        }
        int left = (int) Math.floor(minX);
        int top = (int) Math.floor(minY);
        // Flooring the minimum and taking the ceiling of the maximum rounds outward: x from 1.2 to
        // 3.5 gives left 1 and width 4 − 1 = 3.
        return new ScreenRectangle(left, top, (int) Math.ceil(maxX) - left, (int) Math.ceil(maxY) - top);
    }
}
