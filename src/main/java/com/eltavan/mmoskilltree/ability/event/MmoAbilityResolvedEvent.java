package com.eltavan.mmoskilltree.ability.event;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The publicly-dispatched "this cast just finished" event — the success or
 * failure outcome of a cast, for side-effect listeners on the event bus.
 *
 * <p>An instance is immutable.
 */
public final class MmoAbilityResolvedEvent implements IEvent<Void> {

    private final String abilityId;
    private final Ref<EntityStore> casterRef;
    private final boolean success;
    @Nullable
    private final String failureGateId;
    private final long resolvedAtMs;

    public MmoAbilityResolvedEvent(
            @Nonnull String abilityId,
            @Nonnull Ref<EntityStore> casterRef,
            boolean success,
            @Nullable String failureGateId,
            long resolvedAtMs) {
        this.abilityId = abilityId;
        this.casterRef = casterRef;
        this.success = success;
        // May be null on failure as well as on success; check success rather than this field to
        // know the outcome.
        this.failureGateId = failureGateId;
        this.resolvedAtMs = resolvedAtMs;
    }

    /** The ability whose cast resolved. */
    @Nonnull
    public String abilityId() { return abilityId; }

    /** Entity Ref of the caster. */
    @Nonnull
    public Ref<EntityStore> casterRef() { return casterRef; }

    /** Whether the cast succeeded. */
    public boolean success() { return success; }

    /** The failing gate's id on failure, if any. */
    @Nullable
    public String failureGateId() { return failureGateId; }

    /** Resolution time in milliseconds. */
    public long resolvedAtMs() { return resolvedAtMs; }
}
