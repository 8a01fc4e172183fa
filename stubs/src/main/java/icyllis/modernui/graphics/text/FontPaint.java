// Stand-in for ModernUI's FontPaint: the font size text is shaped at.
package icyllis.modernui.graphics.text;

public class FontPaint {
    private final int fontSize;

    public FontPaint(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getFontSize() {
        return fontSize;
    }
}
