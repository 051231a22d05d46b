package com.prilevik.railwaysuntold.safetyzone.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Utility class for common screen rendering operations.
 */
public final class ScreenRenderingUtils {

    private ScreenRenderingUtils() {}

    // Common colors used across screens
    public static final int BORDER_COLOR = 0xFF404040;  // Dark gray border
    /**
     * Colours are ARGB, and the top byte is alpha. The border is fully opaque, while the
     * background and overlay are partly transparent.
     */
    public static final int BACKGROUND_COLOR = 0xC0101010;  // Semi-transparent dark background
    public static final int OVERLAY_COLOR = 0x80000000;  // Semi-transparent black overlay

    /**
     * Draws a 1-pixel border around a rectangle.
     *
     * @param guiGraphics The graphics context
     * @param x Left edge of the rectangle
     * @param y Top edge of the rectangle
     * @param width Width of the rectangle
     * @param height Height of the rectangle
     * @param color The border color (ARGB format)
     */
    public static void drawBorder(GuiGraphics guiGraphics, int x, int y, int width, int height, int color) {
        // fill's right and bottom edges are exclusive, so each edge is exactly 1 px thick. The
        // corners are filled twice, which only shows with a translucent colour.
        guiGraphics.fill(x, y, x + width, y + 1, color);                    // Top
        guiGraphics.fill(x, y + height - 1, x + width, y + height, color);  // Bottom
        guiGraphics.fill(x, y, x + 1, y + height, color);                   // Left
        guiGraphics.fill(x + width - 1, y, x + width, y + height, color);   // Right
    }

    /**
     * Draws a semi-transparent dark overlay over the entire screen.
     * Standard background for modal screens.
     */
    public static void drawDarkOverlay(GuiGraphics guiGraphics, int screenWidth, int screenHeight) {
        // Covers the whole screen in a single translucent layer in place of the default screen
        // background.
        guiGraphics.fill(0, 0, screenWidth, screenHeight, OVERLAY_COLOR);
    }

    /**
     * Draws a background box with solid fill.
     *
     * @param guiGraphics The graphics context
     * @param x Left edge
     * @param y Top edge
     * @param width Width
     * @param height Height
     */
    public static void drawBackgroundBox(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        guiGraphics.fill(x, y, x + width, y + height, BACKGROUND_COLOR);
    }

    /**
     * Draws a centered title text.
     *
     * @param guiGraphics The graphics context
     * @param font The font to use
     * @param title The title component
     * @param centerX The center X coordinate
     * @param y The Y coordinate for the text
     */
    public static void drawCenteredTitle(GuiGraphics guiGraphics, Font font, Component title, int centerX, int y) {
        int titleWidth = font.width(title);
        // Integer halving shifts text of odd width half a pixel to the left.
        guiGraphics.drawString(font, title, centerX - titleWidth / 2, y, 0xFFFFFF, false);
    }

    /**
     * Draws a complete dialog/panel with background, border, and centered title.
     *
     * @param guiGraphics The graphics context
     * @param font The font to use
     * @param title The title component
     * @param x Left edge of the panel
     * @param y Top edge of the panel
     * @param width Width of the panel
     * @param height Height of the panel
     * @param centerX The center X coordinate for the title
     */
    public static void drawPanel(GuiGraphics guiGraphics, Font font, Component title,
                                  int x, int y, int width, int height, int centerX) {
        // Draw order matters: the box first, then the border and title on top of it.
        drawBackgroundBox(guiGraphics, x, y, width, height);
        drawBorder(guiGraphics, x, y, width, height, BORDER_COLOR);
        // The title sits 8 px below the top edge. Callers place their content below it, for
        // example the zone list at 30 px.
        drawCenteredTitle(guiGraphics, font, title, centerX, y + 8);
    }

    /**
     * Draws a complete dialog/panel with background and border (no title).
     *
     * @param guiGraphics The graphics context
     * @param x Left edge of the panel
     * @param y Top edge of the panel
     * @param width Width of the panel
     * @param height Height of the panel
     */
    public static void drawBackgroundWithBorder(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        drawBackgroundBox(guiGraphics, x, y, width, height);
        drawBorder(guiGraphics, x, y, width, height, BORDER_COLOR);
    }
}
