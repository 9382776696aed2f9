// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.none;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Finishes when the entity has all of the {@code EntityEffectIds} ({@code "Match": "All"}, the
 * default) or none of them ({@code "Match": "None"}); fails otherwise.
 */
public class EffectConditionInteraction extends SimpleInteraction {

    public static final BuilderCodec<EffectConditionInteraction> CODEC = BuilderCodec.builder(
                    EffectConditionInteraction.class, EffectConditionInteraction::new, SimpleInteraction.CODEC)
            .appendInherited(new KeyedCodec<>("EntityEffectIds", Codec.STRING_ARRAY), (i, v) -> i.entityEffectIds = v,
                    i -> i.entityEffectIds, (i, p) -> i.entityEffectIds = p.entityEffectIds).add()
            .appendInherited(new KeyedCodec<>("Match", Codec.STRING), (i, v) -> i.match = v,
                    i -> i.match, (i, p) -> i.match = p.match).add()
            .build();

    private String[] entityEffectIds = new String[0];
    private String match = "All";

    protected EffectConditionInteraction() {
    }

    @Override
    protected void tick0(boolean firstRun, float time, @Nonnull InteractionType type,
                         @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        Ref<EntityStore> ref = context.getEntity();
        EffectControllerComponent effects = context.getCommandBuffer().getComponent(ref, EffectControllerComponent.getComponentType());
        boolean wantAll = !"None".equalsIgnoreCase(match);
        boolean ok = true;
        for (String id : entityEffectIds) {
            EntityEffect effect = EntityEffect.getAssetMap().getAsset(id);
            boolean has = effect != null && effects != null && effects.hasEffect(effect);
            if (has != wantAll) ok = false;
        }
        context.getState().state = ok ? InteractionState.Finished : InteractionState.Failed;
    }
}
