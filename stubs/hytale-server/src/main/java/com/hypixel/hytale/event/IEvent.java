// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.event;

/**
 * An event carried by the {@link EventBus}; KeyType is what listeners may filter it by. Listeners
 * run on the dispatching thread, in priority order.
 */
public interface IEvent<KeyType> {
}
