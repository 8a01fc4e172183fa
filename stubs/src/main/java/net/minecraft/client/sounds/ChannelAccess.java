// Stand-in for Minecraft's ChannelAccess: runs work on a sound's channel.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.util.function.Consumer;

public class ChannelAccess {
    public static class ChannelHandle {
        private final Channel channel = new Channel();

        public void execute(Consumer<Channel> task) {
            task.accept(channel);
        }
    }
}
