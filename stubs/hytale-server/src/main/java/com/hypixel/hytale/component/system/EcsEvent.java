// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component.system;

/** An event handed to one entity's event systems through {@code Store.invoke}. */
public abstract class EcsEvent {
}
