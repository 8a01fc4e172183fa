// Stand-in for ModernUI's ModernBakedGlyph: a glyph image in an atlas: its offset from the pen position
// and size in pixels, and its texture coordinates.
package icyllis.modernui.mc.text;

public class ModernBakedGlyph {
    public int x;
    public int y;
    public int width;
    public int height;
    public float u1;
    public float v1;
    public float u2;
    public float v2;
}
