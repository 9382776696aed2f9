// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.StringTag;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A step that waits out its {@code RunTime} and then continues with {@code Next} when it finished,
 * or with {@code Failed} when it failed.
 */
public class SimpleInteraction extends Interaction {
    private static final StringTag TAG_NEXT = StringTag.of("Next");
    private static final StringTag TAG_FAILED = StringTag.of("Failed");

    public static final BuilderCodec<SimpleInteraction> CODEC = BuilderCodec.builder(
                    SimpleInteraction.class, SimpleInteraction::new, Interaction.ABSTRACT_CODEC)
            .appendInherited(new KeyedCodec<>("Next", Interaction.CHILD_ASSET_CODEC), (i, v) -> i.next = v,
                    i -> i.next, (i, p) -> i.next = p.next).add()
            .appendInherited(new KeyedCodec<>("Failed", Interaction.CHILD_ASSET_CODEC), (i, v) -> i.failed = v,
                    i -> i.failed, (i, p) -> i.failed = p.failed).add()
            .build();

    @Nullable
    protected String next;
    @Nullable
    protected String failed;

    protected SimpleInteraction() {
    }

    /** The id of the step that follows a finish, or null. */
    @Nullable
    public String getNext() {
        return next;
    }

    /** The id of the step that follows a failure, or null. */
    @Nullable
    public String getFailed() {
        return failed;
    }

    /** Finishes once {@code RunTime} has passed. */
    @Override
    protected void tick0(boolean firstRun, float time, @Nonnull InteractionType type,
                         @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        context.getState().state = time >= runTime ? InteractionState.Finished : InteractionState.NotFinished;
    }

    @Override
    public boolean walk(@Nonnull Collector collector, @Nonnull InteractionContext context) {
        if (next != null && InteractionManager.walkInteraction(collector, context, TAG_NEXT, next)) return true;
        return failed != null && InteractionManager.walkInteraction(collector, context, TAG_FAILED, failed);
    }
}
