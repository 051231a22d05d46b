// Stand-in for Brigadier's CommandSyntaxException: a command that could not be parsed or run. Holds only what Railways Untold calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
