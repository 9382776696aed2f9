// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.util;

import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/** Runs a server command on a player's behalf (the leading slash is optional). */
public final class CommandExecutor {

    private CommandExecutor() {}

    public static void executeAsPlayer(@Nonnull PlayerRef playerRef, @Nonnull String command) {
        String cmd = command.trim();
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        if (cmd.isEmpty()) return;
        CommandManager.get().handleCommand(playerRef, cmd);
    }
}
