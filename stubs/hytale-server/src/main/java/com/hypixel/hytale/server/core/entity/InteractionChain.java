// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.protocol.InteractionChainData;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;

import javax.annotation.Nullable;

/** One run of a root interaction: the input that started it and the root it runs. */
public class InteractionChain {
    private final InteractionType type;
    @Nullable
    private final RootInteraction rootInteraction;
    private final InteractionChainData chainData;

    public InteractionChain(InteractionType type, @Nullable RootInteraction rootInteraction, InteractionChainData chainData) {
        this.type = type;
        this.rootInteraction = rootInteraction;
        this.chainData = chainData;
    }

    public InteractionType getType() {
        return type;
    }

    @Nullable
    public RootInteraction getRootInteraction() {
        return rootInteraction;
    }

    public InteractionChainData getChainData() {
        return chainData;
    }
}
