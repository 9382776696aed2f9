// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/** The interaction cooldowns of one entity, by cooldown id, on the wall clock. */
public class CooldownHandler {
    private final Map<String, Long> readyAtMillis = new HashMap<>();

    /** Whether the cooldown with that id is still running. */
    public synchronized boolean isOnCooldown(@Nonnull String id) {
        Long at = readyAtMillis.get(id);
        if (at == null) return false;
        if (System.currentTimeMillis() >= at) {
            readyAtMillis.remove(id);
            return false;
        }
        return true;
    }

    /** Starts (or restarts) the cooldown for that many seconds; 0 or less clears it. */
    public synchronized void resetCooldown(@Nonnull String id, float seconds) {
        if (seconds <= 0f) {
            readyAtMillis.remove(id);
        } else {
            readyAtMillis.put(id, System.currentTimeMillis() + (long) (seconds * 1000f));
        }
    }
}
