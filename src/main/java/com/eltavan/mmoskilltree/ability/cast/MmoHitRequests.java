package com.eltavan.mmoskilltree.ability.cast;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.HitResolver;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;

import java.util.function.UnaryOperator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Hit helpers for the shared hit resolver: the damage sink that applies hits
 * through a command buffer, and the adapter that runs a body under an
 * {@link AbilityDamageOrigin} attribution payload.
 */
public final class MmoHitRequests {

    private MmoHitRequests() { }

    /** A sink that calls {@code DamageSystems.executeDamage(...)} on the given buffer. */
    @Nonnull
    public static HitResolver.DamageSink bufferedSink(@Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Each hit is queued on the buffer with a new Damage object, so it takes effect when the
        // buffer is applied, not immediately.
        return (target, source, cause, amount) ->
                DamageSystems.executeDamage(target, commandBuffer, new Damage(source, cause, amount));
    }

    /**
     * Curried attribution adapter: wraps a body so it runs inside
     * {@code AbilityDamageOrigin.runAs(payload, body)}. The payload may be {@code null}.
     */
    @Nonnull
    public static UnaryOperator<Runnable> origin(@Nullable AbilityDamageOrigin.Payload payload) {
        // runAs is deferred until the returned Runnable runs; building the wrapper has no side
        // effect.
        return body -> () -> AbilityDamageOrigin.runAs(payload, body);
    }
}
