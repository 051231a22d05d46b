// Stand-in for Minecraft's EditBox: a text field with a value, a length limit, a filter and editable state;
// typing goes through charTyped and keyPressed (backspace). Holds only what Railways Untold calls.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = s -> true;
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() { return value; }

    /** Sets the text when the filter accepts it, cut to the maximum length. */
    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public void setMaxLength(int length) {
        this.maxLength = length;
        if (value.length() > length) value = value.substring(0, length);
    }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setEditable(boolean editable) { this.editable = editable; }

    /** Types a character at the end, when focused and editable. */
    public boolean charTyped(char c, int modifiers) {
        if (!editable || !isFocused()) return false;
        String next = value + c;
        if (next.length() > maxLength || !filter.test(next)) return false;
        value = next;
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!editable || !isFocused()) return false;
        if (keyCode == KEY_BACKSPACE && !value.isEmpty()) {
            String next = value.substring(0, value.length() - 1);
            if (filter.test(next)) value = next;
            return true;
        }
        return false;
    }
}
