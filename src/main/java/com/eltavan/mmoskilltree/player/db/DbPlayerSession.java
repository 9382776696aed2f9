package com.eltavan.mmoskilltree.player.db;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.entity.flair.ZigFlairComponent;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.settings.PlayerSettingsComponent;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.player.PlayerHandle;
import com.eltavan.mmoskilltree.player.PlayerId;
import com.eltavan.mmoskilltree.player.PlayerSession;
import com.eltavan.mmoskilltree.statistics.StatisticsComponent;

import java.util.EnumSet;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The database backend's {@link PlayerSession}: it holds the player's five data components itself
 * (live ones while online, detached ones when loaded offline), records which domains changed, and
 * {@link #flush() flushes} those domains to the database through its repository.
 */
final class DbPlayerSession implements PlayerSession {

    private final PlayerId id;
    private final String username;
    private final DbPlayerDataRepository repo;
    private final SkillComponent skills;
    private final ZigProgressComponent progress;
    private final StatisticsComponent stats;
    private final ZigFlairComponent station;
    private final PlayerSettingsComponent hud;
    // Null for an offline session.
    @Nullable private final Store<EntityStore> store;
    @Nullable private final Ref<EntityStore> ref;
    @Nullable private final CommandBuffer<EntityStore> cmd;

    // Guarded by this.
    private final EnumSet<PlayerDataDomain> dirty = EnumSet.noneOf(PlayerDataDomain.class);

    /**
     * An offline session passes null for store, ref and cmd; isOnline() looks at store and ref
     * only.
     */
    DbPlayerSession(@Nonnull PlayerId id, @Nullable String username, @Nonnull DbPlayerDataRepository repo,
                    @Nonnull SkillComponent skills, @Nonnull ZigProgressComponent progress,
                    @Nonnull StatisticsComponent stats, @Nonnull ZigFlairComponent station,
                    @Nonnull PlayerSettingsComponent hud,
                    @Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> ref,
                    @Nullable CommandBuffer<EntityStore> cmd) {
        this.id = id;
        // A null username is stored as "", so username() never returns null.
        this.username = username == null ? "" : username;
        this.repo = repo;
        this.skills = skills;
        this.progress = progress;
        this.stats = stats;
        this.station = station;
        this.hud = hud;
        this.store = store;
        this.ref = ref;
        this.cmd = cmd;
    }

    @Override public PlayerId id() { return id; }
    @Override public String username() { return username; }
    @Override public SkillComponent skills() { return skills; }

    // Quests and achievements share one progress component, as on the ECS backend.
    @Override public ZigProgressComponent quests() { return progress; }
    @Override public ZigProgressComponent achievements() { return progress; }
    @Override public StatisticsComponent stats() { return stats; }
    @Override public ZigFlairComponent station() { return station; }
    @Override public PlayerSettingsComponent hud() { return hud; }

    /** The component that holds {@code domain}'s data. */
    @Nonnull
    Component<EntityStore> componentFor(@Nonnull PlayerDataDomain domain) {
        // A switch expression over the enum has no default, so a new PlayerDataDomain constant
        // will not compile until it is mapped here.
        return switch (domain) {
            case SKILLS -> skills;
            case STATISTICS -> stats;
            case PROGRESS -> progress;
            case STATIONS -> station;
            case HUD -> hud;
        };
    }

    @Override
    public void markDirty(PlayerDataDomain domain) {
        // A null domain is ignored; adding null to an EnumSet would throw.
        if (domain == null) return;
        synchronized (this) {
            dirty.add(domain);
        }
    }

    /** True when some domain changed since the last flush. */
    boolean hasDirty() {
        // Only a snapshot: another thread may mark or flush right after this returns.
        synchronized (this) {
            return !dirty.isEmpty();
        }
    }

    /**
     * Writes the domains marked since the last flush. The dirty set is taken and cleared up front, so
     * changes marked while the write runs go to the next flush; a failed write marks its domains
     * dirty again so the next flush retries them.
     */
    @Override
    public CompletableFuture<Void> flush() {
        EnumSet<PlayerDataDomain> domains;
        synchronized (this) {
            // Nothing to write: the repository is not called and the future is already complete.
            if (dirty.isEmpty()) return CompletableFuture.completedFuture(null);
            // A copy, so the repository gets a set that later markDirty calls do not change.
            domains = EnumSet.copyOf(dirty);
            dirty.clear();
        }
        CompletableFuture<Void> write;
        // A synchronous throw from the repository becomes a failed future, so the re-marking below
        // covers it too.
        try {
            write = repo.flushDomains(this, domains);
        } catch (RuntimeException e) {
            write = CompletableFuture.failedFuture(e);
        }
        // whenComplete keeps the write's outcome, so callers still see the failure. The failed
        // domains merge with whatever was marked during the write.
        return write.whenComplete((r, e) -> {
            if (e != null) {
                synchronized (this) {
                    dirty.addAll(domains);
                }
            }
        });
    }

    @Override
    public boolean isOnline() { return store != null && ref != null; }
    @Override @Nullable public Store<EntityStore> store() { return store; }
    @Override @Nullable public Ref<EntityStore> ref() { return ref; }
    @Override @Nullable public CommandBuffer<EntityStore> cmd() { return cmd; }

    /** The live player ref while online and the ref is still valid, else null. */
    @Override
    @Nullable
    public PlayerRef playerRef() {
        // A new handle is built on every call, so nothing about the ref is cached between calls.
        return new PlayerHandle(id, ref, store, cmd).playerRef();
    }
}
