// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entitystats.modifier;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/** A fixed amount added to, or multiplied into, a stat bound. */
public class StaticModifier extends Modifier {

    public enum CalculationType {
        ADDITIVE,
        MULTIPLICATIVE
    }

    /** Reads {@code {"Target": "MAX", "CalculationType": "ADDITIVE", "Amount": 10}}. */
    public static final BuilderCodec<StaticModifier> CODEC = BuilderCodec.builder(StaticModifier.class, StaticModifier::new)
            .append(new KeyedCodec<>("Target", Codec.STRING), (m, v) -> m.target = ModifierTarget.valueOf(v),
                    m -> m.target.name()).add()
            .append(new KeyedCodec<>("CalculationType", Codec.STRING),
                    (m, v) -> m.calculationType = CalculationType.valueOf(v), m -> m.calculationType.name()).add()
            .append(new KeyedCodec<>("Amount", Codec.FLOAT), (m, v) -> m.amount = v, m -> m.amount).add()
            .build();

    private CalculationType calculationType = CalculationType.ADDITIVE;
    private float amount;

    protected StaticModifier() {
        super(ModifierTarget.MAX);
    }

    public StaticModifier(ModifierTarget target, CalculationType calculationType, float amount) {
        super(target);
        this.calculationType = calculationType;
        this.amount = amount;
    }

    public CalculationType getCalculationType() {
        return calculationType;
    }

    public float getAmount() {
        return amount;
    }

    @Override
    public float apply(float value) {
        return calculationType == CalculationType.ADDITIVE ? value + amount : value * amount;
    }

    @Override
    public String toString() {
        return "StaticModifier[" + target + " " + calculationType + " " + amount + "]";
    }
}
