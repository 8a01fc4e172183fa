// Stand-in for ModernUI's ModernTextRenderer: its two text settings, both on.
package icyllis.modernui.mc.text;

public final class ModernTextRenderer {
    public static volatile boolean sComputeDeviceFontSize = true;
    public static volatile boolean sAllowSDFTextIn2D = true;

    private ModernTextRenderer() {
    }
}
