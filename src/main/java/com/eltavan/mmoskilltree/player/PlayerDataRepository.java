package com.eltavan.mmoskilltree.player;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.mmoskilltree.content.gate.GateSubject;
import com.eltavan.mmoskilltree.data.SkillComponent;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Repository over {@link PlayerSession}s: the place code obtains, marks dirty and flushes player
 * data. Callers pass a {@link PlayerHandle} or {@link PlayerId}.
 *
 * <p>{@link #get} returns the live {@link PlayerSession}; read and write through
 * {@link PlayerSession#skills()} and call {@link PlayerSession#markDirty} so every change lands on
 * the object that flush persists.
 */
public interface PlayerDataRepository {

    // ---------- sessions + components ----------

    /** The cached session for {@code id}, or {@code null} if not resident. */
    @Nullable
    PlayerSession get(PlayerId id);

    /** The cached session for {@code handle}'s player, creating one if needed. */
    PlayerSession getOrCreate(PlayerHandle handle);

    /**
     * The live {@code component} on {@code ref}, or {@code null} if not attached. The read-only
     * counterpart to {@link #getOrCreateComponent}.
     */
    @Nullable
    <C extends Component<EntityStore>> C peekComponent(Store<EntityStore> store,
                                                        Ref<EntityStore> ref,
                                                        ComponentType<EntityStore, C> type);

    /**
     * The live {@code component} on {@code ref}, adding it (via {@code addSupplier}, buffered
     * through {@code cmd}) if absent, then calling {@code onCreate} on a freshly-added instance.
     * For a read-only probe use {@link #peekComponent} instead.
     */
    <C extends Component<EntityStore>> C getOrCreateComponent(Store<EntityStore> store,
                                                               CommandBuffer<EntityStore> cmd,
                                                               Ref<EntityStore> ref,
                                                               ComponentType<EntityStore, C> type,
                                                               Supplier<C> addSupplier,
                                                               @Nullable Consumer<C> onCreate);

    /**
     * SkillComponent convenience: read-only peek, never creates or writes. Delegates to the typed
     * peek with {@link SkillComponent#TYPE}.
     */
    @Nullable
    default SkillComponent peekComponent(Store<EntityStore> store, Ref<EntityStore> ref) {
        // Passes the type explicitly, so this resolves to the generic three-argument peek rather
        // than calling itself recursively.
        return peekComponent(store, ref, SkillComponent.TYPE);
    }

    /** SkillComponent convenience: create-if-absent without a creation callback. */
    default SkillComponent getOrCreateComponent(Store<EntityStore> store, CommandBuffer<EntityStore> cmd,
                                                Ref<EntityStore> ref) {
        // The cast to Consumer picks the four-argument SkillComponent overload; a bare null would
        // be ambiguous between the overloads.
        return getOrCreateComponent(store, cmd, ref, (Consumer<SkillComponent>) null);
    }

    /** SkillComponent convenience: create-if-absent then run {@code onCreate} on a fresh instance.
     *  Delegates to the typed form. */
    default SkillComponent getOrCreateComponent(Store<EntityStore> store, CommandBuffer<EntityStore> cmd,
                                                Ref<EntityStore> ref, @Nullable Consumer<SkillComponent> onCreate) {
        // SkillComponent::new is only invoked when the component is absent; onCreate may be null
        // and then nothing runs on the fresh instance.
        return getOrCreateComponent(store, cmd, ref, SkillComponent.TYPE, SkillComponent::new, onCreate);
    }

    /**
     * Build the {@link GateSubject} for a player. Peeks {@code SkillComponent} (never created) and
     * attaches the progress, player and player-ref facets.
     */
    @Nonnull
    default GateSubject gateSubject(Store<EntityStore> store, Ref<EntityStore> ref) {
        // Every facet may be null here: the skill and progress components are peeked, never
        // created, so the builder must accept missing parts.
        return GateSubject.builder(peekComponent(store, ref, SkillComponent.TYPE))
            .progress(peekComponent(store, ref, ZigProgressComponent.TYPE))
            .player(store.getComponent(ref, Player.getComponentType()))
            .playerRef(PlayerAccess.playerRef(store, ref))
            .build();
    }

    // ---------- dirty marking ----------

    /** Mark player {@code uuid}'s cached session dirty in {@code domain}. No-op when not resident. */
    default void markDirty(@Nullable PlayerId uuid, PlayerDataDomain domain) {
        // A null id, for example from a PlayerRef without a uuid, is silently ignored rather than
        // thrown.
        if (uuid == null) {
            return;
        }
        // Only a resident session is marked; nothing is loaded or created, so a change to an
        // offline player is not recorded here.
        PlayerSession session = get(uuid);
        if (session != null) {
            session.markDirty(domain);
        }
    }

    /** {@link PlayerRef}-keyed convenience. */
    default void markDirty(@Nullable PlayerRef playerRef, PlayerDataDomain domain) {
        // PlayerId.of returns null for a null ref or a ref without a uuid, which the id-keyed
        // overload treats as a no-op.
        markDirty(PlayerId.of(playerRef), domain);
    }

    /** Store/ref-keyed convenience; no-op when either is null. */
    default void markDirty(@Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> ref,
                           PlayerDataDomain domain) {
        // Both must be present before the PlayerRef lookup; a half-null pair does nothing.
        if (store != null && ref != null) {
            markDirty(PlayerAccess.playerRef(store, ref), domain);
        }
    }

    // ---------- lifecycle ----------

    /** Pre-warm the cache for {@code uuid}, if the backend caches at all. */
    void prewarm(PlayerId uuid);

    /** Make the session for {@code handle}'s player resident and return it. */
    PlayerSession hydrate(PlayerHandle handle);

    /** Disconnect cleanup for {@code uuid}. */
    void onDisconnect(PlayerId uuid);

    // ---------- flushing + offline access ----------

    /** Flush every resident session. */
    CompletableFuture<Void> flushAll();

    /** Flush the resident session keyed by the store/ref's {@link PlayerRef}. Null store or ref →
     *  completed-null no-op. */
    default CompletableFuture<Void> flush(@Nullable Store<EntityStore> store,
                                          @Nullable Ref<EntityStore> ref) {
        // Callers always get a future, never null, so they can chain on it even when nothing is
        // flushed.
        return (store == null || ref == null)
            ? CompletableFuture.completedFuture(null)
            : flush(PlayerAccess.playerRef(store, ref));
    }

    /** {@link PlayerRef}-keyed flush; completed-null no-op when unresolvable or not resident. */
    default CompletableFuture<Void> flush(@Nullable PlayerRef playerRef) {
        // A ref that cannot be lifted to an id yields an already-completed future instead of an
        // error.
        PlayerId uuid = PlayerId.of(playerRef);
        if (uuid == null) {
            return CompletableFuture.completedFuture(null);
        }
        PlayerSession session = get(uuid);
        // A non-resident player has nothing cached to write, so the flush completes immediately.
        return session != null ? session.flush() : CompletableFuture.completedFuture(null);
    }

    /**
     * PlayerRef-keyed convenience; an unresolvable ref becomes a null id and so a completed-null
     * no-op.
     */
    default CompletableFuture<Void> markDirtyAndFlush(@Nullable PlayerRef playerRef, PlayerDataDomain domain) {
        return markDirtyAndFlush(PlayerId.of(playerRef), domain);
    }

    /** Store/ref-keyed convenience of {@link #markDirtyAndFlush(PlayerId, PlayerDataDomain)}.
     *  Null store or ref → completed-null no-op. */
    default CompletableFuture<Void> markDirtyAndFlush(@Nullable Store<EntityStore> store,
                                                      @Nullable Ref<EntityStore> ref,
                                                      PlayerDataDomain domain) {
        // Same null guard as flush(store, ref): a missing store or ref completes immediately
        // without marking anything.
        return (store == null || ref == null)
            ? CompletableFuture.completedFuture(null)
            : markDirtyAndFlush(PlayerAccess.playerRef(store, ref), domain);
    }

    /** Load a player's data without making them resident. Empty when no record exists. */
    CompletableFuture<Optional<PlayerSession>> loadOffline(PlayerId uuid);

    /** Load a player's data by display name, resolving the name to a uuid first. */
    CompletableFuture<Optional<PlayerSession>> loadOfflineByName(String username);

    /**
     * Mark the resident session dirty in {@code domain} and flush it. A null or non-resident
     * {@code uuid} is a completed-null no-op.
     */
    default CompletableFuture<Void> markDirtyAndFlush(@Nullable PlayerId uuid, PlayerDataDomain domain) {
        if (uuid == null) return CompletableFuture.completedFuture(null);
        PlayerSession session = get(uuid);
        if (session == null) return CompletableFuture.completedFuture(null);
        // Marking dirty before flushing matters: flush persists only domains already marked dirty
        // on the session.
        session.markDirty(domain);

        return session.flush();
    }

    /** Name→uuid resolution without loading player data. Empty when the name is unknown. */
    Optional<PlayerId> resolveId(String username);

    /** UUID convenience over {@link #resolveId}. */
    default Optional<UUID> resolveUuid(String username) {
        // Empty stays empty; only a resolved id is unwrapped to its uuid.
        return resolveId(username).map(PlayerId::uuid);
    }

    /**
     * Id-keyed read-modify-write: when a session is resident, apply {@code work} to its skills and
     * stamp {@code domain} dirty. A non-resident target is a no-op.
     */
    default CompletableFuture<Void> updateOffline(PlayerId id, PlayerDataDomain domain,
                                                  Consumer<SkillComponent> work) {
        // A null id or null work is tolerated; neither throws.
        PlayerSession session = id == null ? null : get(id);
        if (session != null && work != null) {
            // Work runs synchronously on the caller's thread against the live skills object;
            // nothing is flushed here.
            work.accept(session.skills());
            session.markDirty(domain);
        }
        // Always completes immediately, even when the target was not resident and work never ran.
        return CompletableFuture.completedFuture(null);
    }
}
