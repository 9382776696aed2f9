// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.codec;

/**
 * Context handed through a decode or encode. The plain form carries nothing; asset decodes use
 * {@code AssetExtraInfo}, which carries the asset's key and class.
 */
public class ExtraInfo {

    public ExtraInfo() {
    }
}
