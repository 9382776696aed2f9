/*
 * Holds one player's id, username and SkillComponent together with the engine store, ref, command
 * buffer and PlayerRef taken from the handle when the session is built. The repository's register
 * step creates these sessions, and every component accessor calls back into the plugin's
 * repository, so the session itself stores no component except the skills it was given. Most
 * accessors only peek at an attached component. The stats accessor is the one that creates: it
 * goes through getOrCreateComponent and shares that method's pending map keyed by the ref's hash
 * code.
 */
package com.eltavan.mmoskilltree.player;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.entity.flair.ZigFlairComponent;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.settings.PlayerSettingsComponent;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.statistics.StatisticsComponent;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nullable;

final class EcsPlayerSession implements PlayerSession {
    private final PlayerId id;
    private final String username;
    private final SkillComponent skills;
    // Null when the handle has no live store/ref; the component accessors below then return null.
    @Nullable private final Store<EntityStore> store;
    @Nullable private final Ref<EntityStore> ref;
    @Nullable private final CommandBuffer<EntityStore> cmd;
    @Nullable private final PlayerRef playerRef;

    /**
     * A null handle leaves store, ref, cmd and playerRef null, so the session reports offline and
     * every peek or resolve returns null; a null username is stored as "" so callers can
     * concatenate it without a check.
     */
    EcsPlayerSession(PlayerId id, String username, SkillComponent skills, PlayerHandle handle) {
        this.id = id;
        this.username = username == null ? "" : username;
        this.skills = skills;
        this.store = handle != null ? handle.store() : null;
        this.ref = handle != null ? handle.ref() : null;
        this.cmd = handle != null ? handle.cmd() : null;
        this.playerRef = handle != null ? handle.playerRef() : null;
    }

    @Override public PlayerId id() { return id; }
    @Override public String username() { return username; }
    @Override public SkillComponent skills() { return skills; }

    /**
     * The quest and achievement views both read the same ZigProgressComponent type, so they return
     * the same instance for a given ref.
     */
    @Override @Nullable public ZigProgressComponent quests() {
        return peek(ZigProgressComponent.TYPE);
    }
    @Override @Nullable public ZigProgressComponent achievements() {
        return peek(ZigProgressComponent.TYPE);
    }
    /**
     * When no StatisticsComponent is attached, a new one is created, held in the repository's
     * pending map and queued on cmd; later calls return that same pending instance until the add
     * is applied. If cmd is null, the instance is still returned and held pending, but no add is
     * queued.
     */
    @Override @Nullable public StatisticsComponent stats() {
        return resolve(StatisticsComponent.TYPE, StatisticsComponent::new);
    }
    @Override @Nullable public ZigFlairComponent station() {
        return peek(ZigFlairComponent.TYPE);
    }
    @Override @Nullable public PlayerSettingsComponent hud() {
        return peek(PlayerSettingsComponent.TYPE);
    }

    @Nullable
    private <C extends Component<EntityStore>> C peek(@Nullable ComponentType<EntityStore, C> type) {
        // Unlike resolve, this also accepts a null type and treats it as absent, returning null.
        if (store == null || ref == null || type == null) return null;
        return MMOSkillTreePlugin.getInstance().players()
                .peekComponent(store, ref, type);
    }

    @Nullable
    private <C extends Component<EntityStore>> C resolve(ComponentType<EntityStore, C> type,
                                                         Supplier<C> factory) {
        if (store == null || ref == null) return null;
        return MMOSkillTreePlugin.getInstance().players()
                .getOrCreateComponent(store, cmd, ref, type, factory, null);
    }

    // markDirty/flush are deliberate no-ops on the ECS backend: the engine persists components itself.
    @Override public void markDirty(PlayerDataDomain domain) { }
    @Override public CompletableFuture<Void> flush() { return CompletableFuture.completedFuture(null); }

    /**
     * Online means both store and ref were bound at construction; because both are final, a
     * session never changes between online and offline.
     */
    @Override
    public boolean isOnline() { return store != null && ref != null; }
    @Override @Nullable public Store<EntityStore> store() { return store; }
    @Override @Nullable public Ref<EntityStore> ref() { return ref; }
    @Override @Nullable public CommandBuffer<EntityStore> cmd() { return cmd; }
    @Override @Nullable public PlayerRef playerRef() { return playerRef; }

    /** Hash code of the bound ref, or null when there is none. */
    @Nullable Integer refHash() { return ref != null ? ref.hashCode() : null; }
}
