// Stand-in for ModernUI's Font: a typeface that shaped text runs are drawn with.
package icyllis.modernui.graphics.text;

public interface Font {
}
