// Stand-in for ModernUI's FontMetricsInt.
package icyllis.modernui.graphics.text;

public class FontMetricsInt {
}
