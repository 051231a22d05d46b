// Stand-in for Minecraft's GuiGraphics: drawing calls record nothing and show nothing, as no renderer exists.
// Holds only what Railways Untold calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return x + font.width(text);
    }
}
