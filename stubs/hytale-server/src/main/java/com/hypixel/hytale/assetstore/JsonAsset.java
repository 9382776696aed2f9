// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.assetstore;

/** An asset read from JSON, known by its id. */
public interface JsonAsset<K> {

    K getId();
}
