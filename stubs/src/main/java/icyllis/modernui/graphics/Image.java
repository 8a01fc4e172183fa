// Stand-in for ModernUI's Image: known by its size.
package icyllis.modernui.graphics;

public record Image(int getWidth, int getHeight) {
}
