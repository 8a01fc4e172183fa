// Stand-in for ModernUI's ScreenCallback: optional behaviour of a ModernUI screen.
package icyllis.modernui.mc;

public interface ScreenCallback {
}
