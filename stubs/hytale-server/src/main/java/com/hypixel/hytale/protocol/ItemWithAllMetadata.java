// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

/** An item as sent to the client: id, quantity and metadata json. */
public class ItemWithAllMetadata {
    public String itemId;
    public int quantity;
    public String metadata;

    @Override
    public String toString() {
        return itemId + " x" + quantity + (metadata != null ? " " + metadata : "");
    }
}
