// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.none;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/** A {@link StatsConditionInteraction} whose costs are scaled by {@code CostMultiplier}. */
public class StatsConditionWithModifierInteraction extends StatsConditionInteraction {

    public static final BuilderCodec<StatsConditionWithModifierInteraction> CODEC = BuilderCodec.builder(
                    StatsConditionWithModifierInteraction.class, StatsConditionWithModifierInteraction::new,
                    StatsConditionInteraction.CODEC)
            .appendInherited(new KeyedCodec<>("CostMultiplier", Codec.FLOAT), (i, v) -> i.costMultiplier = v,
                    i -> i.costMultiplier, (i, p) -> i.costMultiplier = p.costMultiplier).add()
            .build();

    private float costMultiplier = 1f;

    protected StatsConditionWithModifierInteraction() {
    }

    @Override
    protected float required(String statId, float cost) {
        return cost * costMultiplier;
    }
}
