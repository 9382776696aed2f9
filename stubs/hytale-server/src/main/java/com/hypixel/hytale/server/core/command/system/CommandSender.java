// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;

/** Whoever types a command: a player or the console. */
public interface CommandSender {

    void sendMessage(@Nonnull Message message);

    boolean hasPermission(@Nonnull String permission);
}
