// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.combat;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;

import it.unimi.dsi.fastutil.objects.Object2FloatLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2FloatMap;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/** The damage a hit deals, per damage cause: {@code "BaseDamage": {"Physical": 10}}. */
public class DamageCalculator {

    public static final BuilderCodec<DamageCalculator> CODEC = BuilderCodec.builder(DamageCalculator.class, DamageCalculator::new)
            .append(new KeyedCodec<>("BaseDamage", new MapCodec<>(Codec.FLOAT, LinkedHashMap::new)),
                    (c, v) -> c.baseDamageRaw = v, c -> c.baseDamageRaw).add()
            .build();

    /** Damage by cause id, as authored. */
    private Map<String, Float> baseDamageRaw = Map.of();

    /**
     * The damage per cause for a hit scaled by {@code multiplier} (1 = the base damage). Causes that
     * are not loaded are left out.
     */
    @Nonnull
    public Object2FloatMap<DamageCause> calculateDamage(double multiplier) {
        Object2FloatMap<DamageCause> out = new Object2FloatLinkedOpenHashMap<>();
        for (Map.Entry<String, Float> e : baseDamageRaw.entrySet()) {
            DamageCause cause = DamageCause.getAssetMap().getAsset(e.getKey());
            if (cause != null) out.put(cause, (float) (e.getValue() * multiplier));
        }
        return out;
    }
}
