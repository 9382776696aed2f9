// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.server;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.knockback.KnockbackComponent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.combat.DamageCalculator;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.combat.Knockback;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.objects.Object2FloatMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Deals the {@code DamageCalculator}'s damage to the step's target entity, from the owning entity,
 * and applies the {@code DamageEffects} knockback. Fails when there is no live target.
 */
public class DamageEntityInteraction extends SimpleInstantInteraction {

    public static final BuilderCodec<DamageEntityInteraction> CODEC = BuilderCodec.builder(
                    DamageEntityInteraction.class, DamageEntityInteraction::new, SimpleInstantInteraction.CODEC)
            .appendInherited(new KeyedCodec<>("DamageCalculator", DamageCalculator.CODEC), (i, v) -> i.damageCalculator = v,
                    i -> i.damageCalculator, (i, p) -> i.damageCalculator = p.damageCalculator).add()
            .appendInherited(new KeyedCodec<>("DamageEffects", DamageEffects.CODEC), (i, v) -> i.damageEffects = v,
                    i -> i.damageEffects, (i, p) -> i.damageEffects = p.damageEffects).add()
            .build();

    /** What a hit does besides the damage: {@code {"Knockback": {...}}}. */
    public static class DamageEffects {
        public static final BuilderCodec<DamageEffects> CODEC = BuilderCodec.builder(DamageEffects.class, DamageEffects::new)
                .append(new KeyedCodec<>("Knockback", Knockback.CODEC), (e, v) -> e.knockback = v, e -> e.knockback).add()
                .build();

        @Nullable
        private Knockback knockback;
    }

    @Nullable
    private DamageCalculator damageCalculator;
    @Nullable
    private DamageEffects damageEffects;

    protected DamageEntityInteraction() {
    }

    @Nullable
    public DamageCalculator getDamageCalculator() {
        return damageCalculator;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        Ref<EntityStore> target = context.getTargetEntity();
        if (target == null || !target.isValid() || damageCalculator == null) {
            context.getState().state = InteractionState.Failed;
            return;
        }
        CommandBuffer<EntityStore> buffer = context.getCommandBuffer();
        Damage.Source source = new Damage.EntitySource(context.getOwningEntity());
        for (Object2FloatMap.Entry<DamageCause> e : damageCalculator.calculateDamage(1.0).object2FloatEntrySet()) {
            DamageSystems.executeDamage(target, buffer, new Damage(source, e.getKey(), e.getFloatValue()));
        }
        Knockback knockback = damageEffects == null ? null : damageEffects.knockback;
        if (knockback != null) applyKnockback(knockback, context.getOwningEntity(), target, buffer);
    }

    /** Pushes the target away as the knockback says, through its {@link KnockbackComponent}. */
    private static void applyKnockback(Knockback knockback, Ref<EntityStore> attacker, Ref<EntityStore> target,
                                       CommandBuffer<EntityStore> buffer) {
        TransformComponent from = attacker.isValid() ? buffer.getComponent(attacker, TransformComponent.getComponentType()) : null;
        TransformComponent to = buffer.getComponent(target, TransformComponent.getComponentType());
        if (from == null || to == null) return;
        HeadRotation head = buffer.getComponent(attacker, HeadRotation.getComponentType());
        Vector3d look = head == null ? null : head.getDirection();
        float yaw = look == null ? 0f : (float) Math.atan2(look.x, look.z);
        KnockbackComponent push = new KnockbackComponent();
        push.setVelocity(knockback.calculateVector(from.getPosition(), yaw, to.getPosition()));
        push.setVelocityType(knockback.getVelocityType());
        push.setVelocityConfig(knockback.getVelocityConfig());
        push.setDuration(knockback.getDuration());
        buffer.putComponent(target, KnockbackComponent.getComponentType(), push);
    }
}
