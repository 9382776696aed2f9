// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core;

import javax.annotation.Nonnull;

/** How a typed player name is compared with the names of players. */
public enum NameMatching {
    EXACT_IGNORE_CASE;

    /** Whether {@code name} matches the typed {@code query} under this rule. */
    public boolean matches(@Nonnull String query, @Nonnull String name) {
        return switch (this) {
            case EXACT_IGNORE_CASE -> name.equalsIgnoreCase(query);
        };
    }
}
