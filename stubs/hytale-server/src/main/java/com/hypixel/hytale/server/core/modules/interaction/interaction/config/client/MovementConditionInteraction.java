// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.client;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInteraction;

import javax.annotation.Nonnull;

/**
 * Checks how the entity moves (the client reports it): finishes when {@code OnGround} (if set)
 * matches the entity's movement state, fails otherwise.
 */
public class MovementConditionInteraction extends SimpleInteraction {

    public static final BuilderCodec<MovementConditionInteraction> CODEC = BuilderCodec.builder(
                    MovementConditionInteraction.class, MovementConditionInteraction::new, SimpleInteraction.CODEC)
            .appendInherited(new KeyedCodec<>("OnGround", Codec.BOOLEAN), (i, v) -> i.onGround = v,
                    i -> i.onGround, (i, p) -> i.onGround = p.onGround).add()
            .build();

    private Boolean onGround;

    protected MovementConditionInteraction() {
    }

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Client;
    }

    @Override
    protected void tick0(boolean firstRun, float time, @Nonnull InteractionType type,
                         @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        MovementStatesComponent component = context.getCommandBuffer().getComponent(context.getEntity(),
                MovementStatesComponent.getComponentType());
        MovementStates states = component == null ? null : component.getMovementStates();
        boolean ok = onGround == null || (states != null && states.onGround == onGround);
        context.getState().state = ok ? InteractionState.Finished : InteractionState.Failed;
    }
}
