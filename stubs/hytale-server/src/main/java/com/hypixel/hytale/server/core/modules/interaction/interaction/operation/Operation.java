// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.operation;

/** One step of a root interaction; an interaction is its own inner operation. */
public interface Operation {

    Object getInnerOperation();
}
