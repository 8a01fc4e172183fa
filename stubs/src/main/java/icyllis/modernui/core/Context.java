// Stand-in for ModernUI's Context: what views are created in.
package icyllis.modernui.core;

public class Context {
}
