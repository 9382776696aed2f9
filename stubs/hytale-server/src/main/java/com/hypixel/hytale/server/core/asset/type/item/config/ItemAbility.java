// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;

/** An ability attached to an item; the {@code "Type"} key picks the kind. */
public abstract class ItemAbility {

    public static final CodecMapCodec<ItemAbility> CODEC = new CodecMapCodec<>();

    static {
        CODEC.register("Core", CoreItemAbility.class, CoreItemAbility.CODEC);
    }
}
