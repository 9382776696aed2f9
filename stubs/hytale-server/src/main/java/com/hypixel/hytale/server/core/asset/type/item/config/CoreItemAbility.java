// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nullable;

/** A rune-style ability: casting it runs {@code CastRootId}, a root interaction. */
public class CoreItemAbility extends ItemAbility {

    public static final BuilderCodec<CoreItemAbility> CODEC = BuilderCodec.builder(CoreItemAbility.class, CoreItemAbility::new)
            .append(new KeyedCodec<>("CastRootId", Codec.STRING), (a, v) -> a.castRootId = v, a -> a.castRootId).add()
            .build();

    @Nullable
    private String castRootId;

    @Nullable
    public String getCastRootId() {
        return castRootId;
    }
}
