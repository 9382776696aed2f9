// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

/** What the client sends along with a chain it starts (its picked targets); a server-started chain has none. */
public class InteractionChainData {
}
