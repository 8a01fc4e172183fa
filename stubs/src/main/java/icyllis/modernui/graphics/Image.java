// Stand-in for ModernUI's Image: a GPU image known by its size in pixels.
package icyllis.modernui.graphics;

public class Image {
    private final int width;
    private final int height;

    public Image(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
