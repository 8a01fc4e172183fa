// Stand-in for Arc3D's TextBlob: shaped glyph runs ready to draw; nothing here reads them.
package icyllis.arc3d.sketch;

public final class TextBlob {
}
