// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.none;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInteraction;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/** Finishes when the entity has at least the {@code Costs} amount of each stat (by stat id); fails otherwise. */
public class StatsConditionInteraction extends SimpleInteraction {

    public static final BuilderCodec<StatsConditionInteraction> CODEC = BuilderCodec.builder(
                    StatsConditionInteraction.class, StatsConditionInteraction::new, SimpleInteraction.CODEC)
            .appendInherited(new KeyedCodec<>("Costs", new MapCodec<>(Codec.FLOAT, LinkedHashMap::new)),
                    (i, v) -> i.costs = v, i -> i.costs, (i, p) -> i.costs = p.costs).add()
            .build();

    private Map<String, Float> costs = Map.of();

    protected StatsConditionInteraction() {
    }

    /** The amount of the stat the check asks for. */
    protected float required(String statId, float cost) {
        return cost;
    }

    @Override
    protected void tick0(boolean firstRun, float time, @Nonnull InteractionType type,
                         @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        EntityStatMap stats = context.getCommandBuffer().getComponent(context.getEntity(),
                EntityStatsModule.get().getEntityStatMapComponentType());
        boolean ok = true;
        for (Map.Entry<String, Float> e : costs.entrySet()) {
            EntityStatValue value = stats == null ? null : stats.get(e.getKey());
            if (value == null || value.get() < required(e.getKey(), e.getValue())) ok = false;
        }
        context.getState().state = ok ? InteractionState.Finished : InteractionState.Failed;
    }
}
