// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.none;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.StringTag;

import javax.annotation.Nonnull;

/** Runs its {@code Interactions} one after another; fails at the first that fails. */
public class SerialInteraction extends Interaction {
    private static final StringTag TAG = StringTag.of("Interactions");

    public static final BuilderCodec<SerialInteraction> CODEC = BuilderCodec.builder(
                    SerialInteraction.class, SerialInteraction::new, Interaction.ABSTRACT_CODEC)
            .appendInherited(new KeyedCodec<>("Interactions", new ArrayCodec<>(Interaction.CHILD_ASSET_CODEC, String[]::new)),
                    (i, v) -> i.interactions = v, i -> i.interactions, (i, p) -> i.interactions = p.interactions).add()
            .build();

    private String[] interactions = new String[0];

    protected SerialInteraction() {
    }

    @Override
    protected void tick0(boolean firstRun, float time, @Nonnull InteractionType type,
                         @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        if (!firstRun) return;
        InteractionState result = InteractionState.Finished;
        for (String stepId : interactions) {
            Interaction step = getAssetMap().getAsset(stepId);
            if (step == null) continue;
            result = step.run(type, context, cooldownHandler);
            if (result == InteractionState.Failed) break;
        }
        context.getState().state = result;
    }

    @Override
    public boolean walk(@Nonnull Collector collector, @Nonnull InteractionContext context) {
        return InteractionManager.walkInteractions(collector, context, TAG, interactions);
    }
}
