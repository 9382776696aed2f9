// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;

import java.util.ArrayList;
import java.util.List;

/** A plug-in's commands, handed to the server's {@link CommandManager}. */
public class CommandRegistry {
    private final List<AbstractCommand> registered = new ArrayList<>();

    public void registerCommand(AbstractCommand command) {
        CommandManager.get().register(command);
        registered.add(command);
    }

    public void shutdown() {
        registered.clear();
    }
}
