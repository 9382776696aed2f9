package com.eltavan.mmoskilltree.ability.damage;

import com.hypixel.hytale.builtin.deployables.component.DeployableComponent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.progress.runtime.KillAttribution;
import com.eltavan.mmoskilltree.ability.effect.MmoSummonComponent;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Redirects kills made by deployables and MMO summons back to their spawning player.
 *
 * <ul>
 *   <li>{@link #KILL_ATTRIBUTION}: a {@link KillAttribution} mapping a deployable's or
 *       summon's attacker Ref to its owner's Ref. It keeps no state of its own.</li>
 *   <li>{@link #getInstance() a per-deployable tag map} keyed by the deployable's UUID,
 *       carrying the spawning ability id and its XP skills until the entry expires.</li>
 * </ul>
 */
public final class DeployableAttribution {

    /**
     * Tag for one deployable: the ability that spawned it, the skills it credits, and the
     * wall-clock millisecond after which peek treats it as gone.
     */
    public record Entry(
            @Nonnull String abilityId,
            @Nonnull List<String> xpSkills,
            long expiresAtMs) {}

    /**
     * Resolve an attacker that is a {@link DeployableComponent} deployable or an
     * {@link MmoSummonComponent} summon to its owner. Returns {@code null} for any other
     * attacker, for an attacker without a UUID, or when the lookup fails.
     *
     * @param store                 Entity store used to read the attacker's components
     * @param attackerRef           The attacker reference (may be {@code null})
     * @return the owner redirect for a deployable or summon, or {@code null}
     */
    @Nullable
    public static OwnerRedirect resolveOwner(@Nonnull Store<EntityStore> store,
                                             @Nullable Ref<EntityStore> attackerRef) {
        // A null attacker is never a deployable or summon, so it resolves to no redirect without
        // touching the store.
        if (attackerRef == null) {
            return null;
        }
        // Any failure while reading components is logged at fine level and turned into null, so a
        // broken lookup never aborts the kill pipeline.
        try {
            if (!attackerRef.isValid()) {
                return null;
            }
            // Deployables are checked before summons; an entity carrying both components resolves
            // as a deployable and its redirect has no XP skills.
            DeployableComponent deployable = store.getComponent(attackerRef,
                    DeployableComponent.getComponentType());
            if (deployable != null) {
                UUIDComponent uuidComp = store.getComponent(attackerRef,
                        UUIDComponent.getComponentType());
                // The redirect is keyed by the attacker's UUID, so an attacker without a
                // UUIDComponent cannot be redirected at all.
                if (uuidComp == null) {
                    return null;
                }
                java.util.UUID deployableUuid = uuidComp.getUuid();
                UUID ownerUuid = deployable.getOwnerUUID();
                Ref<EntityStore> ownerRef = deployable.getOwner();
                // A dangling owner Ref is dropped, so the redirect carries no owner Ref.
                if (ownerRef != null && !ownerRef.isValid()) {
                    ownerRef = null;
                }
                // The owner UUID is kept even when the Ref was dropped, so callers can still
                // credit an owner who is not currently loaded.
                return new OwnerRedirect(deployableUuid, ownerUuid, ownerRef, null);
            }

            MmoSummonComponent summon = store.getComponent(attackerRef,
                    MmoSummonComponent.getComponentType());
            if (summon == null) {
                return null;
            }
            UUIDComponent summonUuidComp = store.getComponent(attackerRef,
                    UUIDComponent.getComponentType());
            if (summonUuidComp == null) {
                return null;
            }
            java.util.UUID summonUuid = summonUuidComp.getUuid();
            UUID summonOwnerUuid = summon.getOwnerUuid();
            // Summons store only the owner UUID, so the Ref is looked up through the store; an
            // owner not present in it yields a null Ref.
            Ref<EntityStore> summonOwnerRef = summonOwnerUuid != null
                    ? store.getExternalData().getRefFromUUID(summonOwnerUuid) : null;
            if (summonOwnerRef != null && !summonOwnerRef.isValid()) {
                summonOwnerRef = null;
            }
            // Unlike a deployable, a summon carries its own XP skills on the redirect.
            return new OwnerRedirect(summonUuid, summonOwnerUuid, summonOwnerRef, summon.getXpSkills());
        } catch (Throwable t) {
            SafeLog.fine("DeployableAttribution.resolveOwner failed: " + t.getMessage());
            return null;
        }
    }

    /** Owner-redirect result for a single deployable or summon attacker. */
    public record OwnerRedirect(
            @Nonnull UUID deployableUuid,
            @Nullable UUID ownerUuid,
            @Nullable Ref<EntityStore> ownerRef,
            @Nullable List<String> xpSkills) {}

    /**
     * Shared stateless {@link KillAttribution}: redirects any kill made by a deployable
     * ({@code DeployableComponent} owner) or an MMO summon to its owner's Ref. Returns null
     * for other kills and when the owner Ref is not resolvable.
     */
    public static final KillAttribution KILL_ATTRIBUTION = (store, attackerRef) -> {
        // Only the owner Ref is passed on; a redirect whose owner Ref is null counts as no
        // redirect for kill credit.
        OwnerRedirect redirect = resolveOwner(store, attackerRef);
        return redirect == null ? null : redirect.ownerRef();
    };

    private static final DeployableAttribution INSTANCE = new DeployableAttribution();

    /**
     * Keyed by deployable UUID; concurrent so record, peek and prune can run from different
     * threads.
     */
    private final ConcurrentHashMap<UUID, Entry> entries = new ConcurrentHashMap<>();

    /** Package-private: use {@link #getInstance()}. */
    DeployableAttribution() {
    }

    @Nonnull
    public static DeployableAttribution getInstance() {
        return INSTANCE;
    }

    /**
     * Record a deployable's origin, overwriting any earlier entry. No-op when the
     * deployable {@link UUID} is unknown or {@code ttlMs} is not positive.
     */
    public void record(@Nullable UUID deployableUuid, @Nonnull String abilityId,
                       @Nonnull List<String> xpSkills, long ttlMs) {
        // A non-positive TTL would create an entry already expired, so it is skipped instead.
        if (deployableUuid == null || ttlMs <= 0L) {
            return;
        }
        // The skill list is copied so later changes by the caller don't alter the stored tag.
        // Example: ttlMs 15000 at now 1000 expires at 16000.
        entries.put(deployableUuid, new Entry(abilityId, List.copyOf(xpSkills),
                System.currentTimeMillis() + ttlMs));
    }

    /**
     * Look up a deployable's origin without consuming it.
     *
     * @return the entry, or {@code null} if unknown or expired (expired entries pruned)
     */
    @Nullable
    public Entry peek(@Nullable UUID deployableUuid) {
        if (deployableUuid == null) {
            return null;
        }
        Entry e = entries.get(deployableUuid);
        if (e == null) {
            return null;
        }
        // Expiry is inclusive: an entry whose expiry equals the current time is already treated as
        // gone and removed here.
        if (e.expiresAtMs() <= System.currentTimeMillis()) {
            entries.remove(deployableUuid);
            return null;
        }
        return e;
    }

    public int activeCount() {
        return entries.size();
    }

    /**
     * Removes every entry with expiry at or before one shared timestamp; entries recorded after
     * that timestamp are untouched.
     */
    public void pruneExpired() {
        long now = System.currentTimeMillis();
        entries.values().removeIf(e -> e.expiresAtMs() <= now);
    }

    public void clear() {
        entries.clear();
    }
}
