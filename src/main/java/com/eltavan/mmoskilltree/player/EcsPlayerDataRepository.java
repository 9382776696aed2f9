package com.eltavan.mmoskilltree.player;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.data.SkillComponent;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Hytale-ECS {@link PlayerDataRepository}. The core data holder is {@link SkillComponent};
 * other component types are resolved through {@link #getOrCreateComponent} or
 * {@link #peekComponent}.
 *
 * <p>Persistence is left to the engine; {@code prewarm} and {@code flushAll} are no-ops here.
 * Live sessions are keyed by player UUID.
 */
public final class EcsPlayerDataRepository implements PlayerDataRepository {

    /** Live sessions keyed by player UUID. Evicted on disconnect. */
    private final ConcurrentHashMap<UUID, EcsPlayerSession> sessions = new ConcurrentHashMap<>();

    /**
     * Components created by {@link #getOrCreateComponent} whose add has been queued but not yet
     * applied. Outer key is the {@link ComponentType}; inner key is the ref's hash code.
     */
    private final ConcurrentHashMap<ComponentType<EntityStore, ?>, ConcurrentHashMap<Integer, Component<EntityStore>>> pending
            = new ConcurrentHashMap<>();

    // ── fetch ────────────────────────────────────────────────────────────

    @Override
    @Nullable
    public PlayerSession get(PlayerId id) {
        if (id == null) return null;
        return sessions.get(id.uuid());
    }

    @Override
    public PlayerSession getOrCreate(PlayerHandle handle) {
        SkillComponent skills = resolveOrCreateComponent(handle);
        // Each call replaces any session already held under the same uuid.
        return register(handle, skills);
    }

    /**
     * Resolves the live {@code SkillComponent}, drops its derived caches so they are recomputed,
     * and registers the session.
     */
    @Override
    public PlayerSession hydrate(PlayerHandle handle) {
        SkillComponent skills = resolveOrCreateComponent(handle);
        // The derived caches are dropped before registering, so the first reads through the new
        // session recompute them.
        skills.invalidateClaimedRewardsCache();
        skills.invalidateMasteryCaches();
        skills.invalidateClassGrantsCache();
        return register(handle, skills);
    }

    /** Wraps the component in a session, stores it and records the name-to-uuid route. */
    private EcsPlayerSession register(PlayerHandle handle, SkillComponent skills) {
        EcsPlayerSession s = new EcsPlayerSession(handle.id(), usernameOf(handle), skills, handle);
        // A handle without an id gets a session that is returned but neither stored nor recorded
        // in the directory.
        if (handle.id() != null) {
            sessions.put(handle.id().uuid(), s);
            PlayerDirectory.getInstance().record(handle.id().uuid(), usernameOf(handle));
        }
        return s;
    }

    @Override
    @Nullable
    public <C extends Component<EntityStore>> C peekComponent(Store<EntityStore> store,
                                                              Ref<EntityStore> ref,
                                                              ComponentType<EntityStore, C> type) {
        if (store == null || ref == null) return null;
        return store.getComponent(ref, type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <C extends Component<EntityStore>> C getOrCreateComponent(Store<EntityStore> store,
                                                                     CommandBuffer<EntityStore> cmd,
                                                                     Ref<EntityStore> ref,
                                                                     ComponentType<EntityStore, C> type,
                                                                     Supplier<C> factory,
                                                                     @Nullable Consumer<C> onCreate) {
        // Pending entries are keyed by the ref's hash code, so two refs with the same hash share
        // one pending slot.
        int key = ref.hashCode();
        C in = store.getComponent(ref, type);
        // The inner map is created on first use per component type and is never removed.
        var pend = pending.computeIfAbsent(type, __ -> new ConcurrentHashMap<>());
        if (in != null) {
            // Once attached, the store holds the instance; drop the pending copy.
            pend.remove(key);
            return in;
        }
        // Not attached yet: return the pending instance if one exists, else create and queue one.
        C created = (C) pend.get(key);
        if (created == null) {
            created = factory.get();
            if (onCreate != null) onCreate.accept(created);
            pend.put(key, created);
            // Without a command buffer the created instance is held and returned but never queued
            // for adding.
            if (cmd != null) cmd.addComponent(ref, type, created);
        }
        return created;
    }

    /** Ensure + return the player's {@code SkillComponent}. A {@code !isOnline()} handle gets a fresh one. */
    private SkillComponent resolveOrCreateComponent(PlayerHandle handle) {
        // An offline handle gets a throwaway component that no store holds.
        if (!handle.isOnline()) {
            return new SkillComponent();
        }
        // The null is the onCreate callback: none runs.
        return getOrCreateComponent(handle.store(), handle.cmd(), handle.ref(), null);
    }

    // ── Lifecycle ────────────────────────────────────────────────────────

    @Override
    public void prewarm(PlayerId id) { /* nothing to preload off-thread */ }

    @Override
    public void onDisconnect(PlayerId id) {
        // A null id evicts nothing.
        if (id == null) return;
        // Only the session is evicted; pending component entries are left in place.
        sessions.remove(id.uuid());
    }

    @Override
    public CompletableFuture<Void> flushAll() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Optional<PlayerSession>> loadOffline(PlayerId id) {
        // Only a live session is returned; a player without one yields an empty result.
        return CompletableFuture.completedFuture(Optional.ofNullable(get(id)));
    }

    @Override
    public CompletableFuture<Optional<PlayerSession>> loadOfflineByName(String username) {
        // This backend does not load players by name.
        return CompletableFuture.completedFuture(Optional.empty());
    }

    @Override
    public Optional<PlayerId> resolveId(String username) {
        return PlayerDirectory.getInstance().resolveUuid(username).map(PlayerId::new);
    }

    @Override
    public CompletableFuture<Void> updateOffline(PlayerId id, PlayerDataDomain domain,
                                                 Consumer<SkillComponent> work) {
        // A null id or work completes at once without doing anything.
        if (id == null || work == null) return CompletableFuture.completedFuture(null);
        // Online → mutate the live component and mark it dirty.
        PlayerSession live = get(id);
        if (live != null) {
            work.accept(live.skills());
            live.markDirty(domain);
            return CompletableFuture.completedFuture(null);
        }
        // Offline → update the stored component through the engine's player storage.
        return Universe.get().getPlayerStorage().update(id.uuid(), holder -> {
            SkillComponent sc = holder.getComponent(SkillComponent.TYPE);
            if (sc == null) {
                sc = new SkillComponent();
                holder.putComponent(SkillComponent.TYPE, sc);
            }
            work.accept(sc);
        });
    }

    private static String usernameOf(PlayerHandle handle) {
        // A handle without a player ref gives an empty username.
        return handle.playerRef() != null ? handle.playerRef().getUsername() : "";
    }
}
