// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component;

/** Marker for data held on an entity in a {@link Store}. */
public interface Component<ECS_TYPE> {
}
