// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.assetstore.map;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.assetstore.JsonAsset;

/** A JSON asset whose store keeps its assets in a map of type {@code M}. */
public interface JsonAssetWithMap<K, M extends AssetMap<K, ?>> extends JsonAsset<K> {
}
