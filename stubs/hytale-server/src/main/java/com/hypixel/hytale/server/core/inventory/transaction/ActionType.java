// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.inventory.transaction;

/** What a slot change did. */
public enum ActionType {
    SET,
    ADD,
    REMOVE,
    REPLACE;

    public boolean isAdd() {
        return this == ADD || this == SET;
    }

    public boolean isRemove() {
        return this == REMOVE || this == REPLACE;
    }
}
