// Stand-in for Minecraft's Font: widths as 6 pixels a character, as no glyphs are loaded. Holds only what Railways Untold calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {

    public int width(String text) { return text.length() * 6; }

    public int width(Component text) { return width(text.getString()); }
}
