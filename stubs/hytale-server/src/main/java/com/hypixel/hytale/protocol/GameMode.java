// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

public enum GameMode {
    Adventure,
    Creative
}
