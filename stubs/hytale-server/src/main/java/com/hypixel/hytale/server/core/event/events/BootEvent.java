// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.event.events;

import com.hypixel.hytale.event.IEvent;

/** Dispatched once when the server has finished starting. */
public class BootEvent implements IEvent<Void> {
}
