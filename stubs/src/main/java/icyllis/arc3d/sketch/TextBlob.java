// Stand-in for Arc3D's TextBlob: shaped glyph runs.
package icyllis.arc3d.sketch;

public final class TextBlob {
}
