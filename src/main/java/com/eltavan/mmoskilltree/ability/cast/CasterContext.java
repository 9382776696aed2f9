package com.eltavan.mmoskilltree.ability.cast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The caster of an ability cast: store, entity ref, identity uuid, optional
 * player handle and typed facets (such as the player's {@link SkillComponent}).
 *
 * <p>{@link #casterUuid} is the key for per-ability caster state. It is derived
 * from the entity's {@link UUIDComponent} for players and NPCs alike, and for a
 * player it is checked once against the {@link PlayerRef} uuid.</p>
 */
public final class CasterContext {

    /**
     * These latches are static, so each warning or check happens once per JVM across all casters,
     * not once per caster.
     */
    private static final AtomicBoolean WARNED_MISSING_UUID = new AtomicBoolean(false);
    /**
     * Once the first player cast has claimed this, no later player's identity is checked again.
     */
    private static final AtomicBoolean CHECKED_IDENTITY = new AtomicBoolean(false);

    private final Store<EntityStore> store;
    private final Ref<EntityStore> caster;
    private final UUID casterUuid;
    @Nullable
    private final PlayerRef player;
    private final Map<Class<?>, Object> facets;

    CasterContext(@Nullable Store<EntityStore> store,
            @Nullable Ref<EntityStore> caster,
            @Nonnull UUID casterUuid,
            @Nonnull Map<Class<?>, Object> facets) {
        this.store = store;
        this.caster = caster;
        this.casterUuid = casterUuid;
        // Only resolve a player when there is a valid ref in a store.
        this.player = (store == null || caster == null || !caster.isValid())
                ? null : PlayerAccess.playerRef(store, caster);
        this.facets = facets;
    }

    /**
     * Build a player caster context. Resolves the caster's {@link UUIDComponent}
     * and, once, checks it agrees with the {@link PlayerRef} uuid. Falls back to
     * the PlayerRef uuid when the component is missing; returns {@code null} only
     * when the ref is neither keyed nor a player.
     */
    @Nullable
    public static CasterContext forPlayer(@Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> casterRef, @Nonnull SkillComponent skills) {
        // This is resolved before the uuid check so that it can serve both as the fallback key and
        // as the value compared in the identity check.
        PlayerRef playerRef = PlayerAccess.playerRef(store, casterRef);
        UUID uuid = entityUuid(store, casterRef);
        if (uuid == null) {
            // Fall back to the PlayerRef uuid rather than failing the cast.
            if (WARNED_MISSING_UUID.compareAndSet(false, true)) {
                SafeLog.warn("Player caster entity has no UUIDComponent; "
                        + "falling back to PlayerRef uuid for ability state keys");
            }
            // A missing component warns once globally, but a caster that is also not a player is
            // refused, with a warning on every call.
            uuid = (playerRef != null) ? playerRef.getUuid() : null;
            if (uuid == null) {
                SafeLog.warn("Caster entity is neither keyed nor a player; "
                        + "cannot build a CasterContext for it");
                return null;
            }
        } else if (CHECKED_IDENTITY.compareAndSet(false, true)) {
            // Checked once: a mismatch means ability state keyed on the component
            // uuid would not line up with the player's uuid.
            UUID playerUuid = (playerRef == null) ? null : playerRef.getUuid();
            // A null playerUuid counts as a mismatch here, so the one-shot check can report a
            // failure for a non-player ref.
            if (!uuid.equals(playerUuid)) {
                SafeLog.severe("Caster identity checkpoint failed: player entity UUIDComponent "
                        + uuid + " != PlayerRef UUID " + playerUuid
                        + "; ability state keys may not round-trip");
            }
        }
        // Map.of makes the facet map immutable; a player context always carries its SkillComponent
        // facet.
        return new CasterContext(store, casterRef, uuid, Map.of(SkillComponent.class, skills));
    }

    /**
     * Build a context for an NPC/entity caster, keyed on the entity's
     * {@link UUIDComponent}. Returns {@code null} if the ref carries no UUID.
     * It carries no facets, so {@link #skills()} is {@code null}.
     */
    @Nullable
    public static CasterContext forEntity(@Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> casterRef) {
        UUID uuid = entityUuid(store, casterRef);
        if (uuid == null) {
            SafeLog.warn("Entity caster has no UUIDComponent; cannot build a CasterContext for it");
            return null;
        }
        // No facets are given, so facet() and skills() return null for entity casters.
        return new CasterContext(store, casterRef, uuid, Map.of());
    }

    /** The entity store of this cast. */
    @Nonnull
    public Store<EntityStore> store() {
        return store;
    }

    /** The caster entity ref. */
    @Nonnull
    public Ref<EntityStore> caster() {
        return caster;
    }

    /**
     * The key for per-ability caster state: the entity's {@link UUIDComponent}
     * uuid, or the PlayerRef uuid for a player missing that component.
     */
    @Nonnull
    public UUID casterUuid() {
        return casterUuid;
    }

    /** The PlayerRef for a player caster, or {@code null} otherwise. */
    @Nullable
    public PlayerRef player() {
        return player;
    }

    /** Whether this caster is an addressable player ({@code player() != null}). */
    public boolean isPlayer() {
        return player != null;
    }

    /** Returns the facet of the given type, or {@code null} if this caster does not carry it. */
    @Nullable
    public <T> T facet(@Nonnull Class<T> type) {
        // A facet is looked up by its exact class, so asking for a supertype or an interface
        // returns null even when a subtype is stored.
        return type.cast(facets.get(type));
    }

    /** The player skill component facet, or {@code null} for a caster without skills. */
    @Nullable
    public SkillComponent skills() {
        return facet(SkillComponent.class);
    }

    /** Mark the bound player's {@code SKILLS} domain dirty. No-op for non-player casters. */
    public void markSkillsDirty() {
        if (this.player == null) return;
        // This has an effect only when a player was resolved at construction; a ref that went
        // stale afterwards still marks the player dirty.
        MMOSkillTreePlugin.getInstance().players().markDirty(this.player, PlayerDataDomain.SKILLS);
    }

    /** Read-only lookup of an entity's {@link UUIDComponent} uuid, or {@code null} when absent. */
    @Nullable
    public static UUID entityUuid(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        UUIDComponent uc = store.getComponent(ref, UUIDComponent.getComponentType());
        return uc != null ? uc.getUuid() : null;
    }

    /**
     * The caster identity of a ref: the entity's {@link UUIDComponent} uuid,
     * falling back to the {@link PlayerRef} uuid. {@code null} when the ref has
     * neither.
     */
    @Nullable
    public static UUID casterUuid(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // The component uuid comes first, so this gives the same key as forPlayer and forEntity
        // for the same ref.
        UUID id = entityUuid(store, ref);
        if (id != null) return id;
        PlayerRef fallback = PlayerAccess.playerRef(store, ref);
        return fallback != null ? fallback.getUuid() : null;
    }
}
