// Stand-in for ModernUI's LayoutInflater: handed to fragments; no layouts are inflated here.
package icyllis.modernui.view;

public class LayoutInflater {
}
