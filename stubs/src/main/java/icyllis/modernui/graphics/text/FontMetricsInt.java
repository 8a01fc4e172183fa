// Stand-in for ModernUI's FontMetricsInt: a line's extent in whole pixels.
package icyllis.modernui.graphics.text;

public class FontMetricsInt {
}
