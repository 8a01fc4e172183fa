// Stand-in for ModernUI's Context: what views and toasts are created in.
package icyllis.modernui.core;

public class Context {
}
