/*
 * Fires the two ability lifecycle events on the server event bus: one when an ability is cast and
 * one when the cast resolves. Each entry point looks up the bus dispatcher for its event class,
 * builds the event only when a listener is registered, and turns any failure into a warning. The
 * class holds no state and cannot be instantiated.
 */
package com.eltavan.mmoskilltree.ability.event;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.event.IEventDispatcher;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The dispatch site for ability lifecycle events; dispatch failures are logged, never thrown. */
public final class AbilityCastEvents {

    private AbilityCastEvents() {
    }

    /** Dispatches an {@link MmoAbilityCastEvent} when any listener is registered. */
    public static void fireCast(
            @Nonnull String abilityId,
            @Nonnull Ref<EntityStore> casterRef,
            @Nonnull List<String> skillRouting,
            long castAtMs) {
        try {
            IEventDispatcher<MmoAbilityCastEvent, MmoAbilityCastEvent> d = HytaleServer.get()
                    .getEventBus().dispatchFor(MmoAbilityCastEvent.class);
            // Checking for a listener first skips building the event, which copies the routing
            // list, when nobody is subscribed.
            if (d.hasListener()) {
                d.dispatch(new MmoAbilityCastEvent(abilityId, casterRef, skillRouting, castAtMs));
            }
        } catch (Throwable t) {
            // Anything thrown in the try lands here, including a NullPointerException from
            // List.copyOf when skillRouting holds a null entry.
            log("MmoAbilityCastEvent", t);
        }
    }

    /** Dispatches an {@link MmoAbilityResolvedEvent} when any listener is registered. */
    public static void fireResolved(
            @Nonnull String abilityId,
            @Nonnull Ref<EntityStore> casterRef,
            boolean success,
            @Nullable String failureGateId,
            long resolvedAtMs) {
        try {
            IEventDispatcher<MmoAbilityResolvedEvent, MmoAbilityResolvedEvent> d = HytaleServer.get()
                    .getEventBus().dispatchFor(MmoAbilityResolvedEvent.class);
            if (d.hasListener()) {
                d.dispatch(new MmoAbilityResolvedEvent(abilityId, casterRef, success, failureGateId, resolvedAtMs));
            }
        } catch (Throwable t) {
            log("MmoAbilityResolvedEvent", t);
        }
    }

    private static void log(@Nonnull String which, @Nonnull Throwable t) {
        // The message names the event class and the throwable is passed along, so the stack trace
        // is kept.
        SafeLog.warn("Failed to fire " + which + ": " + t.getMessage(), t);
    }
}
