// Stand-in for ModernUI's Font: a typeface.
package icyllis.modernui.graphics.text;

public interface Font {
}
