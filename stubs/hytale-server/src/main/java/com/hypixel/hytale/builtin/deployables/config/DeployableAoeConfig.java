// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.builtin.deployables.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A damage zone: every {@code DamageInterval} seconds it hits what is inside its radius. */
public class DeployableAoeConfig extends DeployableConfig {

    public static final BuilderCodec<DeployableAoeConfig> CODEC = BuilderCodec.builder(
                    DeployableAoeConfig.class, DeployableAoeConfig::new, DeployableConfig.BASE_CODEC)
            .appendInherited(new KeyedCodec<>("StartRadius", Codec.FLOAT), (c, v) -> c.startRadius = v,
                    c -> c.startRadius, (c, p) -> c.startRadius = p.startRadius).add()
            .appendInherited(new KeyedCodec<>("EndRadius", Codec.FLOAT), (c, v) -> c.endRadius = v,
                    c -> c.endRadius, (c, p) -> c.endRadius = p.endRadius).add()
            .appendInherited(new KeyedCodec<>("DamageAmount", Codec.FLOAT), (c, v) -> c.damageAmount = v,
                    c -> c.damageAmount, (c, p) -> c.damageAmount = p.damageAmount).add()
            .appendInherited(new KeyedCodec<>("DamageInterval", Codec.FLOAT), (c, v) -> c.damageInterval = v,
                    c -> c.damageInterval, (c, p) -> c.damageInterval = p.damageInterval).add()
            .appendInherited(new KeyedCodec<>("DamageCause", Codec.STRING), (c, v) -> c.damageCause = v,
                    c -> c.damageCause, (c, p) -> c.damageCause = p.damageCause).add()
            .appendInherited(new KeyedCodec<>("EffectsToApply", Codec.STRING_ARRAY), (c, v) -> c.effectsToApply = v,
                    c -> c.effectsToApply, (c, p) -> c.effectsToApply = p.effectsToApply).add()
            .build();

    protected float startRadius;
    protected float endRadius;
    protected float damageAmount;
    protected float damageInterval = 1f;
    @Nullable
    protected String damageCause;
    @Nullable
    protected String[] effectsToApply;

    protected DeployableAoeConfig() {
    }

    /** One hit of the zone on a target, dealt as the owner's damage. */
    protected void attackTarget(@Nonnull Ref<EntityStore> targetRef, @Nonnull Ref<EntityStore> ownerRef,
                                @Nonnull DamageCause damageCause, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        DamageSystems.executeDamage(targetRef, commandBuffer,
                new Damage(new Damage.EntitySource(ownerRef), damageCause, damageAmount));
    }
}
