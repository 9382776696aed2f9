// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.inventory.transaction;

/** The report of one inventory operation: whether it took place and which slots it changed. */
public interface Transaction {

    boolean succeeded();

    boolean wasSlotModified(short slot);
}
