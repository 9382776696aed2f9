// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.asset;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.RawAsset;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Writes runtime-made assets (JSON buffers or built objects) into a live asset store under a pack key.
 * Writes are serialised: a write runs inline on the calling thread when no other write is in flight, and is
 * otherwise queued on the writer thread, so a caller never blocks behind another load.
 */
public final class AssetStoreWriter {

    /** How a write went. */
    public enum Outcome {
        /** Done on the calling thread; the assets are usable now. */
        INLINE,
        /** Queued on the writer thread; {@link Result#completion()} finishes when they land. */
        DEFERRED,
        /** Nothing (or not everything) landed. */
        FAILED
    }

    /** The outcome of a write and a future that completes when it has landed (or fails). */
    public record Result(@Nonnull Outcome outcome, @Nonnull CompletableFuture<Void> completion) {
        public boolean ranInline() {
            return outcome == Outcome.INLINE;
        }

        public boolean deferred() {
            return outcome == Outcome.DEFERRED;
        }
    }

    private static final Logger LOG = Logger.getLogger(AssetStoreWriter.class.getName());
    private static final ReentrantLock LOCK = new ReentrantLock();
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AssetStoreWriter");
        t.setDaemon(true);
        return t;
    });

    private AssetStoreWriter() {}

    /** Decodes and loads JSON buffers into {@code store} under {@code packKey}. */
    @Nonnull
    public static <K, T, M extends AssetMap<K, T>> Result writeBuffers(@Nonnull String label,
            @Nonnull AssetStore<K, T, M> store, @Nonnull String packKey, @Nonnull List<RawAsset<K>> raws) {
        List<K> keys = new ArrayList<>();
        for (RawAsset<K> raw : raws) keys.add(raw.getKey());
        return write(label, () -> {
            store.loadRawAssets(packKey, raws);
            return missing(store, keys);
        });
    }

    /** Loads already-built assets into {@code store} under {@code packKey}. */
    @Nonnull
    public static <K, T, M extends AssetMap<K, T>> Result writeAssets(@Nonnull String label,
            @Nonnull AssetStore<K, T, M> store, @Nonnull String packKey, @Nonnull List<T> assets) {
        return write(label, () -> {
            List<K> keys = new ArrayList<>(store.loadAssets(packKey, assets).keySet());
            return assets.size() == keys.size() ? missing(store, keys) : List.of("(" + (assets.size() - keys.size()) + " unkeyed)");
        });
    }

    /** Runs {@code work} on the writer thread (after any queued write); the future carries its failure. */
    @Nonnull
    public static CompletableFuture<Void> offThread(@Nonnull String label, @Nonnull Runnable work) {
        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
            LOCK.lock();
            try {
                work.run();
            } finally {
                LOCK.unlock();
            }
        }, WRITER);
        future.whenComplete((ok, failure) -> {
            if (failure != null) LOG.log(Level.WARNING, label + " failed: " + failure.getMessage(), failure);
        });
        return future;
    }

    private static Result write(String label, Supplier<List<?>> work) {
        if (LOCK.tryLock()) {
            try {
                List<?> missing = work.get();
                if (!missing.isEmpty()) return failed(label, new IllegalStateException("not loaded: " + missing));
                return new Result(Outcome.INLINE, CompletableFuture.completedFuture(null));
            } catch (Throwable t) {
                return failed(label, t);
            } finally {
                LOCK.unlock();
            }
        }
        CompletableFuture<Void> future = offThread(label, () -> {
            List<?> missing = work.get();
            if (!missing.isEmpty()) throw new IllegalStateException("not loaded: " + missing);
        });
        return new Result(Outcome.DEFERRED, future);
    }

    private static Result failed(String label, Throwable t) {
        LOG.log(Level.WARNING, label + " failed: " + t.getMessage());
        return new Result(Outcome.FAILED, CompletableFuture.failedFuture(t));
    }

    private static <K, T, M extends AssetMap<K, T>> List<K> missing(AssetStore<K, T, M> store, List<K> keys) {
        List<K> out = new ArrayList<>();
        for (K key : keys) if (store.getAssetMap().getAsset(key) == null) out.add(key);
        return out;
    }
}
