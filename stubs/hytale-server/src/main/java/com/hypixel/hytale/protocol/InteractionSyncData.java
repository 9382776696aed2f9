// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

/** The state of a running interaction, as synced with the client. */
public class InteractionSyncData {
    public InteractionState state = InteractionState.NotFinished;
    public float progress;
}
