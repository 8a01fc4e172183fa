// Stand-in for ModernUI's TextRenderType: the GUI text pipelines (mode 1 is SDF, others direct mask)
// and the bitmap font one.
package icyllis.modernui.mc.text;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class TextRenderType {
    private static final RenderPipeline TEXT = new RenderPipeline("modernui:pipeline/text");
    private static final RenderPipeline SDF = new RenderPipeline("modernui:pipeline/text_sdf");
    private static final RenderPipeline BITMAP = new RenderPipeline("modernui:pipeline/text_bitmap");

    private TextRenderType() {
    }

    public static RenderPipeline getPipelineForGui(int mode, boolean bitmap) {
        return bitmap ? BITMAP : mode == 1 ? SDF : TEXT;
    }
}
