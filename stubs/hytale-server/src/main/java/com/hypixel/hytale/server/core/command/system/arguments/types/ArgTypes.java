// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.command.system.arguments.types;

/** The argument types commands declare their arguments with. */
public final class ArgTypes {

    private ArgTypes() {
    }

    public static final ArgumentType<String> STRING = new ArgumentType<>("string", word -> word);

    public static final ArgumentType<Integer> INTEGER = new ArgumentType<>("integer", word -> {
        try {
            return Integer.parseInt(word.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + word + "' is not a whole number");
        }
    });
}
