package com.eltavan.mmoskilltree.ability.event;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The publicly-dispatched "this ability was cast" event, for side-effect
 * listeners on the event bus.
 *
 * <p>An instance is immutable; the skill routing is copied on construction.
 */
public final class MmoAbilityCastEvent implements IEvent<Void> {

    private final String abilityId;
    private final Ref<EntityStore> casterRef;
    private final List<String> skillRouting;
    private final long castAtMs;

    public MmoAbilityCastEvent(
            @Nonnull String abilityId,
            @Nonnull Ref<EntityStore> casterRef,
            @Nonnull List<String> skillRouting,
            long castAtMs) {
        this.abilityId = abilityId;
        this.casterRef = casterRef;
        // The copy isolates the event from later changes to the caller's list; List.copyOf throws
        // on a null list or null entries.
        this.skillRouting = List.copyOf(skillRouting);
        this.castAtMs = castAtMs;
    }

    /** The ability that was cast. */
    @Nonnull
    public String abilityId() { return abilityId; }

    /** Entity Ref of the caster. */
    @Nonnull
    public Ref<EntityStore> casterRef() { return casterRef; }

    /** The ability's skill routing. Immutable. */
    @Nonnull
    public List<String> skillRouting() { return skillRouting; }

    /** Cast time in milliseconds. */
    public long castAtMs() { return castAtMs; }
}
