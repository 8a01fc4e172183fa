// Stand-in for ModernUI's TextRenderType: the GUI text pipelines (mode 1 is SDF).
package icyllis.modernui.mc.text;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class TextRenderType {
    private TextRenderType() {
    }

    public static RenderPipeline getPipelineForGui(int mode, boolean bitmap) {
        return new RenderPipeline(bitmap ? "modernui:pipeline/text_bitmap" : mode == 1 ? "modernui:pipeline/text_sdf" : "modernui:pipeline/text");
    }
}
