// Stand-in for Minecraft's Component: literal or translatable chat text (translated as its key with args,
// since no language files are loaded). Holds only what Railways Untold calls.
package net.minecraft.network.chat;

import java.util.Arrays;

public interface Component {
    String getString();

    static Component literal(String text) {
        return new Plain(text, text, new Object[0]);
    }

    static Component translatable(String key, Object... args) {
        return new Plain(args.length == 0 ? key : key + Arrays.toString(args), key, args);
    }

    record Plain(String getString, String key, Object[] args) implements Component {
        @Override
        public String toString() { return getString; }
    }
}
