// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.data;

/** Labels the edge along which a walk reached a child interaction. */
public interface CollectorTag {
}
