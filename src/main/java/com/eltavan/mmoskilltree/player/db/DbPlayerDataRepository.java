/*
 * Keeps per-player data in a SQL database and hands out sessions whose components the rest of the
 * plugin reads and changes. Online players get a session in the sessions map. When they are
 * hydrated, stored blobs are decoded into their live entity components. The blobs come either from
 * the prewarm cache or from a direct load. Flushes encode the dirty domains and append a
 * transactional write to a per-player chain on a bounded worker pool, so one player's writes land
 * in order. A fixed-delay sweep flushes dirty sessions, and disconnect does a final flush and then
 * stamps last-seen. Offline players are read straight from the database, and their updates use a
 * version-checked read-modify-write with retries.
 */
package com.eltavan.mmoskilltree.player.db;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.entity.flair.ZigFlairComponent;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.settings.PlayerSettingsComponent;
import com.eltavan.mmoskilltree.config.DatabaseConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.player.PlayerDataRepository;
import com.eltavan.mmoskilltree.player.PlayerHandle;
import com.eltavan.mmoskilltree.player.PlayerId;
import com.eltavan.mmoskilltree.player.PlayerSession;
import com.eltavan.mmoskilltree.service.ServerFirstClaimStore;
import com.eltavan.mmoskilltree.statistics.StatisticsComponent;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implements the repository over a DbConnectionPool. Blocking database work runs on writeExecutor,
 * but resolveId and a hydrate without a prewarmed entry query on the calling thread.
 */
public final class DbPlayerDataRepository implements PlayerDataRepository {

    private final DbConnectionPool pool;
    private final SqlDialect dialect;
    /**
     * Resolved once at construction; in this class it only appears in the startup log line.
     */
    private final String instanceId;

    /**
     * Online sessions keyed by player UUID. getOrCreate and hydrate add to it, onDisconnect
     * removes from it, and both flushAll and the periodic sweep iterate it.
     */
    private final ConcurrentHashMap<UUID, DbPlayerSession> sessions = new ConcurrentHashMap<>();

    // Components added via the command buffer but not yet visible in the store, keyed by ref hash.
    private final ConcurrentHashMap<ComponentType<EntityStore, ?>, ConcurrentHashMap<Integer, Component<EntityStore>>> pendingByType =
            new ConcurrentHashMap<>();

    /**
     * Blobs fetched ahead of time by prewarm. hydrate consumes the entry with remove, and
     * onDisconnect discards it if it was never used.
     */
    private final ConcurrentHashMap<UUID, EnumMap<PlayerDataDomain, String>> prewarmCache =
            new ConcurrentHashMap<>();

    // Per-player tail of the write chain, so writes for one player are applied in order.
    private final ConcurrentHashMap<UUID, CompletableFuture<Void>> writeChains = new ConcurrentHashMap<>();

    /**
     * One pool serves writes and also the asynchronous reads (prewarm, loadOffline). It has a
     * bounded queue and rejects work when full, so callers catch RejectedExecutionException.
     */
    private final ThreadPoolExecutor writeExecutor;

    /**
     * Single daemon thread that runs flushDirtySafely on a fixed delay.
     */
    private final ScheduledExecutorService periodicFlush;

    public DbPlayerDataRepository(@Nonnull DbConnectionPool pool, @Nonnull DatabaseConfig config) {
        this.pool = pool;
        this.dialect = pool.dialect();
        this.instanceId = resolveInstanceId();

        // Thread count is the configured pool size, floored at one: a configured 0 yields a single
        // writer thread.
        int n = Math.max(1, config.getPoolSize());
        // Core and maximum size are equal, so the pool never grows past n. Once 4096 tasks are
        // queued, AbortPolicy makes execute throw RejectedExecutionException instead of blocking
        // the caller.
        this.writeExecutor = new ThreadPoolExecutor(
                n, n, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(4096),
                daemonFactory("mmoskilltree-db-write"),
                new ThreadPoolExecutor.AbortPolicy());
        // Idle threads, core ones included, exit after 30 seconds and are recreated on the next
        // submission.
        this.writeExecutor.allowCoreThreadTimeOut(true);

        this.periodicFlush = Executors.newSingleThreadScheduledExecutor(daemonFactory("mmoskilltree-db-flush"));
        // The interval is floored at one second, so a configured 250 ms becomes 1000 ms.
        long interval = Math.max(1000, config.getFlushIntervalMs());
        // Fixed delay, not fixed rate: the next sweep starts one interval after the previous one
        // ends, so sweeps never overlap.
        periodicFlush.scheduleWithFixedDelay(this::flushDirtySafely, interval, interval, TimeUnit.MILLISECONDS);

        // Logs the pool's redacted URL rather than the raw connection string.
        SafeLog.info("DbPlayerDataRepository active: " + pool.redactedUrl()
                + " (" + dialect + "), instance=" + instanceId);
    }

    @Override
    @Nullable
    public PlayerSession get(PlayerId id) {
        // A null id yields null instead of a lookup.
        return id == null ? null : sessions.get(id.uuid());
    }

    @Override
    public PlayerSession getOrCreate(PlayerHandle handle) {
        // Without an id the session is built from fresh, detached components and is never put in
        // the sessions map. Each call therefore makes a new session that flushAll and the sweep
        // never reach.
        if (handle.id() == null) {
            return buildSession(null, usernameOf(handle), freshComponents(), handle);
        }
        // An existing session is returned as is; no database load happens here, that is hydrate's
        // job.
        DbPlayerSession existing = sessions.get(handle.id().uuid());
        if (existing != null) return existing;
        // Online players get components backed by their entity store, and offline handles get new
        // empty components.
        Component<EntityStore>[] comps = handle.isOnline() ? liveComponents(handle) : freshComponents();
        DbPlayerSession session = buildSession(handle.id(), usernameOf(handle), comps, handle);
        sessions.put(handle.id().uuid(), session);
        return session;
    }

    /**
     * Read-only lookup: it never stages or creates a component, and returns null when the store or
     * ref is null.
     */
    @Nullable
    @Override
    public <C extends Component<EntityStore>> C peekComponent(Store<EntityStore> store, Ref<EntityStore> ref,
                                                              ComponentType<EntityStore, C> type) {
        if (store == null || ref == null) return null;
        return store.getComponent(ref, type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <C extends Component<EntityStore>> C getOrCreateComponent(Store<EntityStore> store,
                                                                     CommandBuffer<EntityStore> cmd,
                                                                     Ref<EntityStore> ref,
                                                                     ComponentType<EntityStore, C> type,
                                                                     Supplier<C> factory,
                                                                     @Nullable Consumer<C> onCreate) {
        // Staged components are keyed by the ref's hash code, per component type.
        int refKey = ref.hashCode();

        C existing = store.getComponent(ref, type);

        // Each component type gets its own pending map, created on first use.
        ConcurrentHashMap<Integer, Component<EntityStore>> pending =
                pendingByType.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
        // Once the store itself returns the component, the staged entry is no longer needed and is
        // dropped.
        if (existing != null) {
            pending.remove(refKey);
            return existing;
        }

        // Reuse an instance already staged on the command buffer so repeated calls see the same object.
        C staged = (C) pending.get(refKey);
        // First request for this ref: build the component, let onCreate initialise it, and record
        // it as pending before queueing the add. A second call in the same tick then finds it in
        // pending.
        if (staged == null) {
            staged = factory.get();
            if (onCreate != null) {
                onCreate.accept(staged);
            }
            pending.put(refKey, staged);
            // With no command buffer the component is only tracked in pending and never added to
            // the store.
            if (cmd != null) {
                cmd.addComponent(ref, type, staged);
            }
        }
        return staged;
    }

    @Override
    public void prewarm(PlayerId id) {
        // Null ids are ignored.
        if (id == null) return;
        UUID uuid = id.uuid();
        try {
            // The load runs on the worker pool, and its result waits in prewarmCache for hydrate.
            // A failed load leaves no entry, so hydrate falls back to a direct load.
            writeExecutor.execute(() -> {
                try {
                    prewarmCache.put(uuid, loadBlobs(uuid));
                } catch (Exception e) {
                    SafeLog.warn("DB prewarm failed for " + uuid + ": " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException rej) {
            // When the queue is full the prewarm is only skipped; hydrate will then load
            // synchronously.
            SafeLog.warn("DB prewarm skipped (executor saturated) for " + uuid);
        }
    }

    @Override
    public PlayerSession hydrate(PlayerHandle handle) {
        // Offline handles and handles without an id skip the database and behave like getOrCreate.
        if (!handle.isOnline() || handle.id() == null) {
            return getOrCreate(handle);
        }
        UUID uuid = handle.id().uuid();

        // Live components are fetched first so that decoding writes into the very objects the
        // entity store holds.
        Component<EntityStore>[] live = liveComponents(handle);
        // remove consumes the prewarmed blobs, so a later login cannot reuse stale data.
        EnumMap<PlayerDataDomain, String> blobs = prewarmCache.remove(uuid);
        if (blobs == null) {
            try {
                // No prewarmed entry: the query runs on the calling thread.
                blobs = loadBlobs(uuid);
            } catch (SQLException e) {
                SafeLog.severe("DB hydrate load failed for " + uuid + "; keeping local state: " + e.getMessage());
                // On a failed load an empty map is used, so every domain is decoded from a null
                // blob.
                blobs = new EnumMap<>(PlayerDataDomain.class);
            }
        }
        for (PlayerDataDomain d : PlayerDataDomain.values()) {
            // The array is indexed by domain ordinal, matching the layout built by liveComponents.
            DbBlobCodec.decodeInto(d, blobs.get(d), live[d.ordinal()]);
        }

        DbPlayerSession session = buildSession(handle.id(), usernameOf(handle), live, handle);
        // put replaces any session already registered for this UUID.
        sessions.put(uuid, session);
        String username = usernameOf(handle);
        // Refreshes the players row (username, lowercase name, last-seen) in the background; the
        // returned session does not wait for it.
        writeExecutor.execute(() -> {
            try {
                upsertPlayerRow(uuid, username);
            } catch (Exception e) {
                SafeLog.warn("DB players-row write failed for " + uuid + ": " + e.getMessage());
            }
        });
        return session;
    }

    @Override
    public void onDisconnect(PlayerId id) {
        if (id == null) return;
        UUID uuid = id.uuid();
        // Drops any prewarmed blobs that were never consumed.
        prewarmCache.remove(uuid);
        DbPlayerSession session = sessions.remove(uuid);
        // Without a session there is nothing to flush, so a completed future still leads to the
        // last-seen stamp.
        CompletableFuture<Void> flushed = session != null ? session.flush() : CompletableFuture.completedFuture(null);

        // Stamp last-seen once the final flush has finished, whether or not it succeeded.
        flushed.whenComplete((r, e) -> stampLastSeenAsync(uuid));
    }

    /**
     * Queues the last-seen update on the worker pool. Both a failed update and a full queue are
     * only logged.
     */
    private void stampLastSeenAsync(@Nonnull UUID uuid) {
        try {
            writeExecutor.execute(() -> {
                try {
                    stampLastSeen(uuid);
                } catch (Exception e) {
                    SafeLog.warn("DB last-seen stamp failed for " + uuid + ": " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException rej) {
            SafeLog.warn("DB write executor saturated; last-seen not stamped for " + uuid);
        }
    }

    @Override
    public CompletableFuture<Void> flushAll() {
        @SuppressWarnings("rawtypes")
        CompletableFuture<?>[] futures = sessions.values().stream()
                .map(DbPlayerSession::flush)
                .toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(futures);
    }

    /**
     * Body of the scheduled sweep. It catches Throwable because an exception escaping a
     * scheduleWithFixedDelay task would cancel every later run.
     */
    private void flushDirtySafely() {
        try {
            for (DbPlayerSession session : sessions.values()) {
                // Only sessions reporting dirty state are flushed, and the returned futures are
                // not awaited.
                if (session.hasDirty()) {
                    session.flush();
                }
            }
        } catch (Throwable t) {
            SafeLog.warn("Periodic DB flush sweep error: " + t.getMessage());
        }
    }

    @Override
    public CompletableFuture<Optional<PlayerSession>> loadOffline(PlayerId id) {
        if (id == null) return CompletableFuture.completedFuture(Optional.empty());

        // Online players are served from memory, with no database round trip.
        PlayerSession online = get(id);
        if (online != null) return CompletableFuture.completedFuture(Optional.of(online));
        try {
            // The load runs on the worker pool. SQL errors resolve to an empty Optional, while a
            // full queue yields a failed future.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return loadOfflineSession(id);
                } catch (SQLException e) {
                    SafeLog.warn("DB loadOffline failed for " + id.uuid() + ": " + e.getMessage());
                    return Optional.empty();
                }
            }, writeExecutor);
        } catch (RejectedExecutionException rej) {
            return CompletableFuture.failedFuture(rej);
        }
    }

    @Override
    public CompletableFuture<Optional<PlayerSession>> loadOfflineByName(String username) {
        if (username == null || username.isBlank()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // The name is turned into an id first, and an unknown name gives an empty result without
        // any load.
        return resolveId(username)
                .map(this::loadOffline)
                .orElseGet(() -> CompletableFuture.completedFuture(Optional.empty()));
    }

    @Override
    public Optional<PlayerId> resolveId(String username) {
        if (username == null || username.isBlank()) return Optional.empty();
        // Matching is case-insensitive through Locale.ROOT lowercasing: "Alice" and "ALICE" both
        // become "alice", which is compared against username_lower.
        String lower = username.toLowerCase(Locale.ROOT);

        // Online sessions are scanned linearly before the database is queried.
        for (DbPlayerSession s : sessions.values()) {
            if (s.username().toLowerCase(Locale.ROOT).equals(lower)) {
                return Optional.of(s.id());
            }
        }

        // The query runs synchronously on the calling thread.
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT uuid FROM players WHERE username_lower = ?")) {
            ps.setString(1, lower);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is used. Malformed uuid text raises
                // IllegalArgumentException, which the catch below turns into an empty result.
                if (rs.next()) return Optional.of(new PlayerId(UUID.fromString(rs.getString(1))));
            }
        } catch (SQLException | IllegalArgumentException e) {
            SafeLog.warn("DB resolveId failed for '" + username + "': " + e.getMessage());
        }
        return Optional.empty();
    }

    @Override
    public CompletableFuture<Void> updateOffline(PlayerId id, PlayerDataDomain domain,
                                                 Consumer<SkillComponent> work) {
        if (id == null || work == null) return CompletableFuture.completedFuture(null);
        // A null domain defaults to SKILLS.
        PlayerDataDomain dom = domain == null ? PlayerDataDomain.SKILLS : domain;

        PlayerSession online = get(id);
        // Online: work runs immediately on the caller's thread against the live skills component.
        // The domain is only marked dirty, so the database sees the change at the next flush, and
        // the returned future is already complete.
        if (online != null) {
            work.accept(online.skills());
            online.markDirty(dom);
            return CompletableFuture.completedFuture(null);
        }
        try {
            // Offline: a version-checked read-modify-write runs on the worker pool. SQL failures
            // are wrapped in an unchecked exception so that the future completes exceptionally.
            return CompletableFuture.runAsync(() -> {
                try {
                    updateOfflineRow(id.uuid(), dom, work);
                } catch (SQLException e) {
                    throw new RuntimeException("updateOffline failed for " + id.uuid(), e);
                }
            }, writeExecutor);
        } catch (RejectedExecutionException rej) {
            return CompletableFuture.failedFuture(rej);
        }
    }

    /**
     * Encodes the requested domains of one session and appends the database write to that player's
     * write chain. The returned future completes when that write finishes.
     */
    CompletableFuture<Void> flushDomains(@Nonnull DbPlayerSession session,
                                         @Nonnull EnumSet<PlayerDataDomain> domains) {
        // An empty domain set or a session without an id writes nothing and completes at once.
        if (domains.isEmpty()) return CompletableFuture.completedFuture(null);
        UUID uuid = session.id() != null ? session.id().uuid() : null;
        if (uuid == null) return CompletableFuture.completedFuture(null);
        String username = session.username();

        // Offline sessions have no world to synchronise with, so encoding happens on the calling
        // thread.
        if (!session.isOnline()) {
            return chainedWrite(uuid, username, encodeBlobs(session, domains));
        }

        World world = resolveWorld(session.playerRef());
        // With no resolvable or running world the components are encoded on the calling thread.
        if (world == null || !world.isAlive()) {
            return chainedWrite(uuid, username, encodeBlobs(session, domains));
        }
        // Encode on the world thread so component state is read consistently.
        CompletableFuture<Void> result = new CompletableFuture<>();
        // result copies the outcome of the chained write, and also catches an exception thrown
        // while encoding.
        Runnable encodeAndWrite = () -> {
            try {
                chainedWrite(uuid, username, encodeBlobs(session, domains))
                        .whenComplete((r, e) -> {
                            if (e != null) result.completeExceptionally(e);
                            else result.complete(null);
                        });
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        };
        try {
            // If the world refuses the task, the same encode-and-write runs inline so that the
            // flush is not lost.
            world.execute(encodeAndWrite);
        } catch (Throwable worldStopped) {
            // World no longer accepts tasks; encode on the calling thread instead.
            encodeAndWrite.run();
        }
        return result;
    }

    @Nonnull
    private EnumMap<PlayerDataDomain, String> encodeBlobs(@Nonnull DbPlayerSession session,
                                                          @Nonnull EnumSet<PlayerDataDomain> domains) {
        // Only the requested domains are encoded; other rows in player_data are left untouched.
        EnumMap<PlayerDataDomain, String> blobs = new EnumMap<>(PlayerDataDomain.class);
        for (PlayerDataDomain domain : domains) {
            blobs.put(domain, DbBlobCodec.encode(domain, session.componentFor(domain)));
        }
        return blobs;
    }

    @Nonnull
    private CompletableFuture<Void> chainedWrite(@Nonnull UUID uuid, @Nonnull String username,
                                                 @Nonnull EnumMap<PlayerDataDomain, String> blobs) {
        // compute is atomic per key, so each new write is linked after the current tail. With
        // writes A then B for one player, B's submitWrite is not called until A's future
        // completes. handle turns a failure of A into success, so a failed write never blocks
        // later ones.
        CompletableFuture<Void> next = writeChains.compute(uuid, (k, prev) -> {
            CompletableFuture<Void> base = prev != null ? prev : CompletableFuture.completedFuture(null);
            // Run after the previous write regardless of its outcome.
            return base.handle((r, e) -> null)
                    .thenCompose(v -> submitWrite(uuid, username, blobs));
        });

        // The two-argument remove clears the entry only while this write is still the tail. A
        // write appended meanwhile keeps its entry, and idle players leave no map entries behind.
        next.whenComplete((r, e) -> writeChains.remove(uuid, next));
        return next;
    }

    @Nonnull
    private CompletableFuture<Void> submitWrite(@Nonnull UUID uuid, @Nonnull String username,
                                                @Nonnull EnumMap<PlayerDataDomain, String> blobs) {
        // Links a pool task to a future. Write errors are logged and passed on through the future.
        CompletableFuture<Void> w = new CompletableFuture<>();
        try {
            writeExecutor.execute(() -> {
                try {
                    writePlayerData(uuid, username, blobs);
                    w.complete(null);
                } catch (Throwable t) {
                    SafeLog.warn("DB flush write failed for " + uuid + ": " + t.getMessage());
                    w.completeExceptionally(t);
                }
            });
        } catch (RejectedExecutionException rej) {
            // When the queue is full this link fails at once; the next link in the chain still
            // runs, because it ignores the previous outcome.
            SafeLog.warn("DB write executor saturated, dropping flush for " + uuid + " (will retry next flush)");
            w.completeExceptionally(rej);
        }
        return w;
    }

    @Nullable
    private static World resolveWorld(@Nullable PlayerRef playerRef) {
        // A missing ref, a missing world id, or any exception from the universe lookup yields
        // null, which makes the caller encode on its own thread.
        if (playerRef == null) return null;
        UUID worldUuid = playerRef.getWorldUuid();
        if (worldUuid == null) return null;
        try {
            return Universe.get().getWorld(worldUuid);
        } catch (Throwable t) {
            return null;
        }
    }

    @Nonnull
    public ServerFirstClaimStore.Backend serverFirstClaimBackend() {
        // Returns a claim-store backend that shares this repository's connection pool.
        return new DbServerFirstClaimBackend(pool);
    }

    public void close() {
        // The sweep stops first so that no new flushes are queued. Queued writes then get up to 10
        // seconds to drain before being interrupted, and the pool closes last so draining writes
        // still have connections.
        periodicFlush.shutdownNow();
        writeExecutor.shutdown();
        try {
            if (!writeExecutor.awaitTermination(10, TimeUnit.SECONDS)) writeExecutor.shutdownNow();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before forcing the pool down.
            Thread.currentThread().interrupt();
            writeExecutor.shutdownNow();
        }
        pool.close();
    }

    @Nonnull
    private EnumMap<PlayerDataDomain, String> loadBlobs(@Nonnull UUID uuid) throws SQLException {
        // Each domain is a separate row. Rows with an unknown domain name are skipped, and domains
        // with no row are simply absent from the map.
        EnumMap<PlayerDataDomain, String> blobs = new EnumMap<>(PlayerDataDomain.class);
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT domain, data FROM player_data WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    PlayerDataDomain d = parseDomain(rs.getString("domain"));
                    if (d != null) blobs.put(d, rs.getString("data"));
                }
            }
        }
        return blobs;
    }

    private void writePlayerData(@Nonnull UUID uuid, @Nonnull String username,
                                 @Nonnull EnumMap<PlayerDataDomain, String> blobs) throws SQLException {
        // The players row and every domain row are written in one transaction, so a failure rolls
        // back the whole flush. Only SQLException triggers the rollback.
        try (Connection c = pool.getConnection()) {
            boolean prevAutoCommit = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                upsertPlayerRow(c, uuid, username);
                for (Map.Entry<PlayerDataDomain, String> e : blobs.entrySet()) {
                    writeDomainRow(c, uuid, e.getKey(), e.getValue());
                }
                c.commit();
            } catch (SQLException ex) {
                c.rollback();
                throw ex;
            } finally {
                // Auto-commit is restored before the connection goes back to the pool.
                c.setAutoCommit(prevAutoCommit);
            }
        }
    }

    /**
     * Upsert by update-then-insert: the update bumps version, and the insert only runs when no row
     * matched. The first write of a domain stores version 1, the next one makes it 2.
     */
    private void writeDomainRow(@Nonnull Connection c, @Nonnull UUID uuid,
                                @Nonnull PlayerDataDomain domain, @Nullable String blob) throws SQLException {
        long now = System.currentTimeMillis();
        try (PreparedStatement upd = c.prepareStatement(
                "UPDATE player_data SET data = " + dialect.blobPlaceholder()
                        + ", version = version + 1, updated_at = ? WHERE uuid = ? AND domain = ?")) {
            upd.setString(1, blob);
            upd.setLong(2, now);
            upd.setString(3, uuid.toString());
            upd.setString(4, domain.name());
            if (upd.executeUpdate() > 0) return;
        }
        try (PreparedStatement ins = c.prepareStatement(
                "INSERT INTO player_data (uuid, domain, data, version, updated_at) VALUES (?, ?, "
                        + dialect.blobPlaceholder() + ", 1, ?)")) {
            ins.setString(1, uuid.toString());
            ins.setString(2, domain.name());
            ins.setString(3, blob);
            ins.setLong(4, now);
            ins.executeUpdate();
        }
    }

    /**
     * Uses its own connection in auto-commit mode, so each statement commits on its own.
     */
    private void upsertPlayerRow(@Nonnull UUID uuid, @Nonnull String username) throws SQLException {
        try (Connection c = pool.getConnection()) {
            upsertPlayerRow(c, uuid, username);
        }
    }

    /**
     * Same update-then-insert pattern for the players row; created_at is only set when the row is
     * inserted.
     */
    private void upsertPlayerRow(@Nonnull Connection c, @Nonnull UUID uuid,
                                 @Nonnull String username) throws SQLException {
        long now = System.currentTimeMillis();
        // Stored lowercase name that resolveId queries against.
        String lower = username.toLowerCase(Locale.ROOT);
        try (PreparedStatement upd = c.prepareStatement(
                "UPDATE players SET username = ?, username_lower = ?, last_seen_at = ? WHERE uuid = ?")) {
            upd.setString(1, username);
            upd.setString(2, lower);
            upd.setLong(3, now);
            upd.setString(4, uuid.toString());
            if (upd.executeUpdate() > 0) return;
        }
        try (PreparedStatement ins = c.prepareStatement(
                "INSERT INTO players (uuid, username, username_lower, last_seen_at, created_at)"
                        + " VALUES (?, ?, ?, ?, ?)")) {
            ins.setString(1, uuid.toString());
            ins.setString(2, username);
            ins.setString(3, lower);
            ins.setLong(4, now);
            ins.setLong(5, now);
            ins.executeUpdate();
        }
    }

    /**
     * Update only: a player with no players row gets no stamp.
     */
    private void stampLastSeen(@Nonnull UUID uuid) throws SQLException {
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement("UPDATE players SET last_seen_at = ? WHERE uuid = ?")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, uuid.toString());
            ps.executeUpdate();
        }
    }

    @Nonnull
    private Optional<PlayerSession> loadOfflineSession(@Nonnull PlayerId id) throws SQLException {
        UUID uuid = id.uuid();
        EnumMap<PlayerDataDomain, String> blobs = loadBlobs(uuid);
        String username = lookupUsername(uuid);
        // No domain rows and no players row means nothing exists for this id, so the result is
        // empty.
        if (blobs.isEmpty() && username == null) {
            // Player has never been stored.
            return Optional.empty();
        }
        // A domain with no row is decoded from a null blob.
        SkillComponent skills = (SkillComponent) DbBlobCodec.decode(PlayerDataDomain.SKILLS,
                blobs.get(PlayerDataDomain.SKILLS));
        ZigProgressComponent progress = (ZigProgressComponent) DbBlobCodec.decode(PlayerDataDomain.PROGRESS,
                blobs.get(PlayerDataDomain.PROGRESS));
        StatisticsComponent stats = (StatisticsComponent) DbBlobCodec.decode(PlayerDataDomain.STATISTICS,
                blobs.get(PlayerDataDomain.STATISTICS));
        ZigFlairComponent station = (ZigFlairComponent) DbBlobCodec.decode(PlayerDataDomain.STATIONS,
                blobs.get(PlayerDataDomain.STATIONS));
        PlayerSettingsComponent hud = (PlayerSettingsComponent) DbBlobCodec.decode(PlayerDataDomain.HUD,
                blobs.get(PlayerDataDomain.HUD));

        // The session has no store, ref or command buffer, so it is not tied to a live entity; a
        // missing players row gives it an empty username.
        DbPlayerSession session = new DbPlayerSession(id, username == null ? "" : username, this,
                skills, progress, stats, station, hud, null, null, null);
        return Optional.of(session);
    }

    @Nullable
    private String lookupUsername(@Nonnull UUID uuid) throws SQLException {
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT username FROM players WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    // Read-modify-write guarded by the row version; retried when another writer got in first.
    private void updateOfflineRow(@Nonnull UUID uuid, @Nonnull PlayerDataDomain domain,
                                  @Nonnull Consumer<SkillComponent> work) throws SQLException {
        // Up to three attempts. Each one rolls back and starts over after a lost version race or a
        // concurrent insert. After the third failure the method throws.
        for (int attempt = 0; attempt < 3; attempt++) {
            try (Connection c = pool.getConnection()) {
                boolean prevAutoCommit = c.getAutoCommit();
                c.setAutoCommit(false);
                try {
                    String data = null;
                    // version stays null when no row exists, which selects the insert branch.
                    Integer version = null;
                    try (PreparedStatement ps = c.prepareStatement(
                            "SELECT data, version FROM player_data WHERE uuid = ? AND domain = ?")) {
                        ps.setString(1, uuid.toString());
                        ps.setString(2, domain.name());
                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next()) {
                                data = rs.getString("data");
                                version = rs.getInt("version");
                            }
                        }
                    }
                    SkillComponent skills = (SkillComponent) DbBlobCodec.decode(domain, data);
                    // work runs inside the open transaction and may be invoked again on a retry,
                    // up to three times in total.
                    work.accept(skills);
                    String blob = DbBlobCodec.encode(domain, skills);
                    long now = System.currentTimeMillis();

                    boolean ok;
                    if (version == null) {
                        try (PreparedStatement ins = c.prepareStatement(
                                "INSERT INTO player_data (uuid, domain, data, version, updated_at) VALUES (?, ?, "
                                        + dialect.blobPlaceholder() + ", 1, ?)")) {
                            ins.setString(1, uuid.toString());
                            ins.setString(2, domain.name());
                            ins.setString(3, blob);
                            ins.setLong(4, now);
                            ok = ins.executeUpdate() > 0;
                        } catch (SQLException insEx) {
                            // A concurrent insert created the row; retry as an update.
                            if (isIntegrityViolation(insEx)) {
                                c.rollback();
                                continue;
                            }
                            throw insEx;
                        }
                    } else {
                        try (PreparedStatement upd = c.prepareStatement(
                                "UPDATE player_data SET data = " + dialect.blobPlaceholder()
                                        + ", version = version + 1, updated_at = ?"
                                        + " WHERE uuid = ? AND domain = ? AND version = ?")) {
                            upd.setString(1, blob);
                            upd.setLong(2, now);
                            upd.setString(3, uuid.toString());
                            upd.setString(4, domain.name());
                            upd.setInt(5, version);
                            ok = upd.executeUpdate() > 0;
                        }
                    }
                    if (ok) {
                        c.commit();
                        return;
                    }
                    // Undoes this attempt before the loop tries again with a fresh read.
                    c.rollback();
                } catch (SQLException ex) {
                    c.rollback();
                    throw ex;
                } finally {
                    c.setAutoCommit(prevAutoCommit);
                }
            }
        }
        throw new SQLException("updateOffline exhausted version-conflict retries for " + uuid + "/" + domain);
    }

    private static boolean isIntegrityViolation(@Nonnull SQLException e) {
        // SQLSTATE class 23 is the standard class for integrity-constraint violations, such as a
        // duplicate primary key.
        String state = e.getSQLState();
        return state != null && state.startsWith("23");
    }

    @Nonnull
    private Component<EntityStore>[] liveComponents(@Nonnull PlayerHandle handle) {
        Store<EntityStore> store = handle.store();
        CommandBuffer<EntityStore> cmd = handle.cmd();
        Ref<EntityStore> ref = handle.ref();
        @SuppressWarnings("unchecked")
        Component<EntityStore>[] comps = new Component[PlayerDataDomain.values().length];

        comps[PlayerDataDomain.SKILLS.ordinal()] = getOrCreateComponent(store, cmd, ref, SkillComponent.TYPE,
                SkillComponent::new, null);
        comps[PlayerDataDomain.PROGRESS.ordinal()] = ZigProgressComponent.TYPE == null
                ? new ZigProgressComponent()
                : getOrCreateComponent(store, cmd, ref, ZigProgressComponent.TYPE, ZigProgressComponent::new, null);
        comps[PlayerDataDomain.STATISTICS.ordinal()] = getOrCreateComponent(store, cmd, ref, StatisticsComponent.TYPE,
                StatisticsComponent::new, null);
        comps[PlayerDataDomain.STATIONS.ordinal()] = ZigFlairComponent.TYPE == null
                ? new ZigFlairComponent()
                : getOrCreateComponent(store, cmd, ref, ZigFlairComponent.TYPE, ZigFlairComponent::new, null);
        comps[PlayerDataDomain.HUD.ordinal()] = PlayerSettingsComponent.TYPE == null
                ? new PlayerSettingsComponent()
                : getOrCreateComponent(store, cmd, ref, PlayerSettingsComponent.TYPE, PlayerSettingsComponent::new, null);
        return comps;
    }

    @Nonnull
    private static Component<EntityStore>[] freshComponents() {
        @SuppressWarnings("unchecked")
        Component<EntityStore>[] comps = new Component[PlayerDataDomain.values().length];
        comps[PlayerDataDomain.SKILLS.ordinal()] = new SkillComponent();
        comps[PlayerDataDomain.PROGRESS.ordinal()] = new ZigProgressComponent();
        comps[PlayerDataDomain.STATISTICS.ordinal()] = new StatisticsComponent();
        comps[PlayerDataDomain.STATIONS.ordinal()] = new ZigFlairComponent();
        comps[PlayerDataDomain.HUD.ordinal()] = new PlayerSettingsComponent();
        return comps;
    }

    /**
     * Casts each array slot by domain ordinal, which relies on the layout produced by
     * liveComponents and freshComponents.
     */
    @Nonnull
    private DbPlayerSession buildSession(@Nullable PlayerId id, @Nonnull String username,
                                         @Nonnull Component<EntityStore>[] comps,
                                         @Nonnull PlayerHandle handle) {
        PlayerId resolved = id != null ? id : new PlayerId(new UUID(0L, 0L));
        return new DbPlayerSession(resolved, username, this,
                (SkillComponent) comps[PlayerDataDomain.SKILLS.ordinal()],
                (ZigProgressComponent) comps[PlayerDataDomain.PROGRESS.ordinal()],
                (StatisticsComponent) comps[PlayerDataDomain.STATISTICS.ordinal()],
                (ZigFlairComponent) comps[PlayerDataDomain.STATIONS.ordinal()],
                (PlayerSettingsComponent) comps[PlayerDataDomain.HUD.ordinal()],
                handle.store(), handle.ref(), handle.cmd());
    }

    @Nonnull
    private static String usernameOf(@Nonnull PlayerHandle handle) {
        PlayerRef pr = handle.playerRef();
        return pr != null && pr.getUsername() != null ? pr.getUsername() : "";
    }

    @Nullable
    private static PlayerDataDomain parseDomain(@Nullable String name) {
        if (name == null) return null;
        try {
            return PlayerDataDomain.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nonnull
    private static String resolveInstanceId() {
        String env = System.getenv("MMOSKILLTREE_INSTANCE_ID");
        if (env != null && !env.isBlank()) return env.trim();
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "server";
        }
        return host + "-" + Long.toHexString(System.nanoTime());
    }

    @Nonnull
    private static ThreadFactory daemonFactory(@Nonnull String name) {
        AtomicInteger counter = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + counter.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
