// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.none;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.StringTag;

import javax.annotation.Nonnull;

/** Runs the root interaction named by {@code RootInteraction} on this chain; fails when it fails or is unknown. */
public class RunRootInteraction extends Interaction {
    private static final StringTag TAG = StringTag.of("RootInteraction");

    public static final BuilderCodec<RunRootInteraction> CODEC = BuilderCodec.builder(
                    RunRootInteraction.class, RunRootInteraction::new, Interaction.ABSTRACT_CODEC)
            .appendInherited(new KeyedCodec<>("RootInteraction", Codec.STRING), (i, v) -> i.rootInteraction = v,
                    i -> i.rootInteraction, (i, p) -> i.rootInteraction = p.rootInteraction).add()
            .build();

    private String rootInteraction;

    protected RunRootInteraction() {
    }

    @Override
    protected void tick0(boolean firstRun, float time, @Nonnull InteractionType type,
                         @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        if (!firstRun) return;
        RootInteraction root = rootInteraction == null ? null : RootInteraction.getAssetMap().getAsset(rootInteraction);
        if (root == null) {
            context.getState().state = InteractionState.Failed;
            return;
        }
        InteractionManager.runRoot(context, root);
    }

    @Override
    public boolean walk(@Nonnull Collector collector, @Nonnull InteractionContext context) {
        RootInteraction root = rootInteraction == null ? null : RootInteraction.getAssetMap().getAsset(rootInteraction);
        return root != null && InteractionManager.walkInteractions(collector, context, TAG, root.getInteractionIds());
    }
}
