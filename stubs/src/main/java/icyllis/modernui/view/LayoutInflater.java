// Stand-in for ModernUI's LayoutInflater; nothing is inflated.
package icyllis.modernui.view;

public class LayoutInflater {
}
