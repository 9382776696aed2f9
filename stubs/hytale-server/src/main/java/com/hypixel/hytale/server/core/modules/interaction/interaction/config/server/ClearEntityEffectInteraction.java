// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.server;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** Removes the {@code EntityEffectId} effect from the entity running the step; fails when the effect is unknown. */
public class ClearEntityEffectInteraction extends SimpleInstantInteraction {

    public static final BuilderCodec<ClearEntityEffectInteraction> CODEC = BuilderCodec.builder(
                    ClearEntityEffectInteraction.class, ClearEntityEffectInteraction::new, SimpleInstantInteraction.CODEC)
            .appendInherited(new KeyedCodec<>("EntityEffectId", Codec.STRING), (i, v) -> i.entityEffectId = v,
                    i -> i.entityEffectId, (i, p) -> i.entityEffectId = p.entityEffectId).add()
            .build();

    private String entityEffectId;

    protected ClearEntityEffectInteraction() {
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        EntityEffect effect = entityEffectId == null ? null : EntityEffect.getAssetMap().getAsset(entityEffectId);
        if (effect == null) {
            context.getState().state = InteractionState.Failed;
            return;
        }
        CommandBuffer<EntityStore> buffer = context.getCommandBuffer();
        Ref<EntityStore> ref = context.getEntity();
        EffectControllerComponent effects = buffer.getComponent(ref, EffectControllerComponent.getComponentType());
        if (effects != null) effects.removeEffect(ref, effect, buffer);
    }
}
