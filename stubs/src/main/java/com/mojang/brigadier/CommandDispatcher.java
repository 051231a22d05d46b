// Stand-in for Brigadier's CommandDispatcher: registered command trees, and running a command line against them
// (words matched to literals, arguments parsed by their types, the deepest node's command run).
// Holds only what Railways Untold calls.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    /** Runs the command line (without the leading slash) as the source; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        List<? extends ArgumentBuilder<S, ?>> candidates = roots;
        ArgumentBuilder<S, ?> current = null;
        while (true) {
            reader.skipWhitespace();
            if (!reader.canRead()) break;
            ArgumentBuilder<S, ?> matched = null;
            for (ArgumentBuilder<S, ?> node : candidates) {
                if (node instanceof LiteralArgumentBuilder<?> lit) {
                    StringReader probe = new StringReader(reader.getRemaining());
                    if (probe.readUnquotedString().equals(lit.getLiteral())) {
                        reader.readUnquotedString();
                        matched = node;
                        break;
                    }
                } else if (node instanceof RequiredArgumentBuilder<?, ?> arg) {
                    args.put(arg.getName(), arg.getType().parse(reader));
                    matched = node;
                    break;
                }
            }
            if (matched == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            current = matched;
            candidates = matched.getChildren();
        }
        if (current == null || current.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return current.getCommand().run(new CommandContext<>(source, args));
    }
}
