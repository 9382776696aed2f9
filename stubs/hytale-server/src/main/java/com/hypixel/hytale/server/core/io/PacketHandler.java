// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.server.core.Message;

/** A player's connection. The stand-in has no client: packets are printed to the console. */
public class PacketHandler {
    private final String username;
    private volatile boolean connected = true;
    private volatile String disconnectReason;

    public PacketHandler(String username) {
        this.username = username;
    }

    /** Sends a packet to the client now. */
    public void writeNoCache(Object packet) {
        write(packet);
    }

    public void write(Object packet) {
        if (!connected) return;
        System.out.println("[to " + username + "] " + packet);
    }

    public void disconnect(Message reason) {
        disconnect(reason == null ? "" : reason.toPlainText());
    }

    public void disconnect(String reason) {
        if (!connected) return;
        connected = false;
        disconnectReason = reason;
        System.out.println("[disconnect " + username + "] " + reason);
    }

    public boolean isConnected() {
        return connected;
    }

    public String getDisconnectReason() {
        return disconnectReason;
    }
}
