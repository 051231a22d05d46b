// Stand-in for Minecraft's BlockPosArgument: three coordinates, each absolute or ~relative to the source's position.
// Holds only what Railways Untold calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).resolve(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        // Any three words parse here; a bad number fails only in resolve, as
        // IllegalArgumentException, where Minecraft rejects it while parsing with a syntax error,
        // and ^ local coordinates are not understood.
        String[] parts = new String[3];
        for (int i = 0; i < 3; i++) {
            reader.skipWhitespace();
            parts[i] = reader.readUnquotedString();
            if (parts[i].isEmpty()) throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
        }
        return new Coordinates(parts);
    }

    /** The parsed words; relative ones (~, ~n) are taken from the source's position when resolved. */
    public record Coordinates(String[] parts) {
        BlockPos resolve(CommandSourceStack source) {
            double[] base = {source.getPosition().x, source.getPosition().y, source.getPosition().z};
            int[] out = new int[3];
            for (int i = 0; i < 3; i++) {
                String p = parts[i];
                try {
                    out[i] = p.startsWith("~") ? Mth.floor(base[i] + (p.length() > 1 ? Double.parseDouble(p.substring(1)) : 0))
                            : Integer.parseInt(p);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid coordinate " + p, e);
                }
            }
            return new BlockPos(out[0], out[1], out[2]);
        }
    }
}
