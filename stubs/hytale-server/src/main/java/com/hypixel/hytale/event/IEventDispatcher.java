// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.event;

/** Dispatches one event class (for one key) to its listeners. */
public interface IEventDispatcher<EventType, ReturnType> {

    boolean hasListener();

    ReturnType dispatch(EventType event);
}
