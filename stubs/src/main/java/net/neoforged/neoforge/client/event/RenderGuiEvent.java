// Stand-in for NeoForge's RenderGuiEvent.Post, posted by the host after each frame's GUI and HUD are drawn.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderGuiEvent extends Event {
    public static class Post extends RenderGuiEvent {
    }
}
