// Stand-in for ModernUI's ScreenCallback.
package icyllis.modernui.mc;

public interface ScreenCallback {
}
