// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

import javax.annotation.Nonnull;

/**
 * A step that does its work once, on its first tick: subclasses implement {@link #firstRun}, which
 * sets {@code context.getState().state} to Failed to fail; otherwise the step finishes.
 */
public abstract class SimpleInstantInteraction extends SimpleInteraction {

    public static final BuilderCodec<SimpleInstantInteraction> CODEC = BuilderCodec.builder(
            SimpleInstantInteraction.class, null, SimpleInteraction.CODEC).build();

    protected SimpleInstantInteraction() {
    }

    /** The server-side work of the step. */
    protected abstract void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                                     @Nonnull CooldownHandler cooldownHandler);

    /** What the client predicts for the step; nothing by default. */
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                                    @Nonnull CooldownHandler cooldownHandler) {
    }

    @Override
    protected final void tick0(boolean firstRun, float time, @Nonnull InteractionType type,
                               @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        if (!firstRun) return;
        firstRun(type, context, cooldownHandler);
        if (context.getState().state != InteractionState.Failed) {
            context.getState().state = InteractionState.Finished;
        }
    }

    @Override
    protected final void simulateTick0(boolean firstRun, float time, @Nonnull InteractionType type,
                                       @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        if (firstRun) simulateFirstRun(type, context, cooldownHandler);
    }
}
