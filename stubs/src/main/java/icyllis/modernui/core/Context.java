// Stand-in for ModernUI's Context.
package icyllis.modernui.core;

public class Context {
}
