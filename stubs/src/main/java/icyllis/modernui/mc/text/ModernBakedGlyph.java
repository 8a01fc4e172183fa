// Stand-in for ModernUI's ModernBakedGlyph: offset, size and atlas UVs of a glyph.
package icyllis.modernui.mc.text;

public class ModernBakedGlyph {
    public int x, y, width, height;
    public float u1, v1, u2, v2;
}
