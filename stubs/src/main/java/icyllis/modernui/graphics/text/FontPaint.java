// Stand-in for ModernUI's FontPaint: only the font size.
package icyllis.modernui.graphics.text;

public record FontPaint(int getFontSize) {
}
