// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.cast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-player armed cast states: damage boosts armed into named slots for the player's next hit (each slot expires
 * after its duration), and a dodge's invulnerability window. Re-arming a slot replaces it.
 */
public final class ArmedStateStore {

    /** The combined boost of every live slot, as the next hit consumes it. */
    public static final class ArmedState {
        /** The ability of the most recently armed slot. */
        @Nullable public final String abilityId;
        public final double multiplier;
        public final double flatDamage;
        @Nullable public final BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHitConsumer;
        /** The host's attribution objects of the consumed slots, in arming order. */
        @Nonnull public final List<Object> attributions;

        ArmedState(@Nullable String abilityId, double multiplier, double flatDamage,
                   @Nullable BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHitConsumer,
                   @Nonnull List<Object> attributions) {
            this.abilityId = abilityId;
            this.multiplier = multiplier;
            this.flatDamage = flatDamage;
            this.onHitConsumer = onHitConsumer;
            this.attributions = attributions;
        }
    }

    /** A live invulnerability window. */
    public static final class InvulnerabilityState {
        public final long armedAtMs;
        public final long expiresAtMs;
        @Nullable public final String abilityId;
        @Nullable public final Object attribution;

        InvulnerabilityState(long armedAtMs, long expiresAtMs, @Nullable String abilityId, @Nullable Object attribution) {
            this.armedAtMs = armedAtMs;
            this.expiresAtMs = expiresAtMs;
            this.abilityId = abilityId;
            this.attribution = attribution;
        }
    }

    private record Slot(String abilityId, double multiplier, double flatDamage, long expiresAtMs,
                        BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHit, Object attribution) {}

    private final Map<UUID, LinkedHashMap<String, Slot>> slots = new ConcurrentHashMap<>();
    private final Map<UUID, InvulnerabilityState> invulnerable = new ConcurrentHashMap<>();

    /** Arms a multiplier and flat bonus (and an on-hit action) into the slot for the next hit. */
    public void armNextHit(@Nonnull UUID playerId, @Nullable String abilityId, @Nullable String slot,
                           double multiplier, double flatDamage, long durationMs,
                           @Nullable BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHit,
                           @Nullable Object attribution) {
        if (durationMs <= 0L) return;
        String key = slot == null || slot.isBlank() ? "primary" : slot;
        Slot s = new Slot(abilityId, multiplier, flatDamage, System.currentTimeMillis() + durationMs, onHit, attribution);
        synchronized (this) {
            LinkedHashMap<String, Slot> bySlot = slots.computeIfAbsent(playerId, k -> new LinkedHashMap<>());
            bySlot.remove(key);
            bySlot.put(key, s);
        }
    }

    /** Arms a multiplier alone into the slot for the next hit. */
    public void armMultiplier(@Nonnull UUID playerId, @Nullable String abilityId, @Nullable String slot,
                              double multiplier, long durationMs,
                              @Nullable BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHit,
                              @Nullable Object attribution) {
        armNextHit(playerId, abilityId, slot, multiplier, 0.0, durationMs, onHit, attribution);
    }

    /** Takes every live slot of the player, combined (multipliers multiply, flat bonuses add); null when none. */
    @Nullable
    public synchronized ArmedState consumeArmed(@Nonnull UUID playerId) {
        LinkedHashMap<String, Slot> bySlot = slots.remove(playerId);
        if (bySlot == null) return null;
        long now = System.currentTimeMillis();
        String abilityId = null;
        double mult = 1.0;
        double flat = 0.0;
        BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHit = null;
        List<Object> attributions = new ArrayList<>();
        boolean any = false;
        for (Slot s : bySlot.values()) {
            if (s.expiresAtMs() < now) continue;
            any = true;
            abilityId = s.abilityId();
            mult *= s.multiplier();
            flat += s.flatDamage();
            if (s.onHit() != null) onHit = onHit == null ? s.onHit() : onHit.andThen(s.onHit());
            if (s.attribution() != null) attributions.add(s.attribution());
        }
        return any ? new ArmedState(abilityId, mult, flat, onHit, Collections.unmodifiableList(attributions)) : null;
    }

    /** Opens an invulnerability window for the player. */
    public void armInvulnerability(@Nonnull UUID playerId, long durationMs, @Nullable String abilityId,
                                   @Nullable Object attribution) {
        if (durationMs <= 0L) return;
        long now = System.currentTimeMillis();
        invulnerable.put(playerId, new InvulnerabilityState(now, now + durationMs, abilityId, attribution));
    }

    /** The player's live invulnerability window (left in place), or null. */
    @Nullable
    public InvulnerabilityState peekInvulnerability(@Nonnull UUID playerId) {
        InvulnerabilityState s = invulnerable.get(playerId);
        if (s == null) return null;
        if (s.expiresAtMs < System.currentTimeMillis()) {
            invulnerable.remove(playerId, s);
            return null;
        }
        return s;
    }

    /** Drops everything armed for the player (e.g. on disconnect). */
    public synchronized void clearPlayer(@Nonnull UUID playerId) {
        slots.remove(playerId);
        invulnerable.remove(playerId);
    }
}
