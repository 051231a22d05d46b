// Stand-in for Minecraft's Screen: a title, a size, widgets added in init, input handed to widgets. Drawing
// shows nothing (there is no renderer). Holds only what Railways Untold calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    private static final int KEY_ESCAPE = 256;
    protected final Component title;
    @Nullable
    protected Minecraft minecraft;
    protected Font font = new Font();
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    @Nullable
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Opens the screen at the size: clears and re-adds its widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {}

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        widgets.clear();
        focused = null;
    }

    public List<AbstractWidget> children() { return widgets; }

    protected void setInitialFocus(AbstractWidget widget) { setFocused(widget); }

    public void setFocused(@Nullable AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    public void renderBackground(GuiGraphics graphics) {}

    public void tick() {}

    public boolean isPauseScreen() { return true; }

    /** Closes the screen (the client shows none). */
    public void onClose() {
        if (minecraft != null && minecraft.screen == this) minecraft.setScreen(null);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char c, int modifiers) {
        return focused instanceof net.minecraft.client.gui.components.EditBox box && box.charTyped(c, modifiers);
    }

    /** A click goes to the widget under the mouse, which takes the focus. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget w : widgets) {
            if (w.isMouseOver(mouseX, mouseY)) {
                setFocused(w);
                return w.mouseClicked(mouseX, mouseY, button);
            }
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) { return false; }
}
