// Stand-in for Minecraft's client: the one instance, its player and level (the server's level, as in single player
// in one process), the open screen and render buffers. Holds only what Railways Untold calls.
package net.minecraft.client;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private static final int GUI_WIDTH = 427, GUI_HEIGHT = 240;

    @Nullable
    public LocalPlayer player;
    @Nullable
    public Level level;
    @Nullable
    public Screen screen;
    private final RenderBuffers renderBuffers = new RenderBuffers();

    private Minecraft() {}

    public static Minecraft getInstance() { return INSTANCE; }

    /** Opens the screen (initialising its widgets) or closes the open one with null. */
    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public RenderBuffers renderBuffers() { return renderBuffers; }
}
