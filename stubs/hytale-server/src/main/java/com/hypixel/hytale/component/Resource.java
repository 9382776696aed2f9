// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component;

/** Marker for data held once per {@link Store} (not per entity). */
public interface Resource<ECS_TYPE> {
}
