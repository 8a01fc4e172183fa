// Stand-in for ModernUI's ModernTextRenderer: only its two text settings, both on by default.
package icyllis.modernui.mc.text;

public final class ModernTextRenderer {
    public static volatile boolean sComputeDeviceFontSize = true;
    public static volatile boolean sAllowSDFTextIn2D = true;

    private ModernTextRenderer() {
    }
}
