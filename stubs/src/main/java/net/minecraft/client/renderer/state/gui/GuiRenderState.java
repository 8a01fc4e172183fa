// Stand-in for Minecraft's GuiRenderState: the elements submitted, in order.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class GuiRenderState {
    private final List<GuiElementRenderState> elements = new ArrayList<>();

    public void submitGuiElement(GuiElementRenderState element) {
        elements.add(element);
    }

    public void forEachElement(Consumer<GuiElementRenderState> action) {
        elements.forEach(action);
    }
}
