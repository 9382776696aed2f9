// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.console;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;

/** The server console as a command sender: has every permission; messages are printed. */
public class ConsoleSender implements CommandSender {
    public static final ConsoleSender INSTANCE = new ConsoleSender();

    protected ConsoleSender() {
    }

    @Override
    public void sendMessage(Message message) {
        System.out.println("[console] " + (message == null ? "" : message.toPlainText()));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
