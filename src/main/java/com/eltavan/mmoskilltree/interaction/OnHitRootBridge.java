/*
 * Builds and writes wrapper root interaction assets into the RootInteraction asset store. Each
 * child interaction id gets one asset, named with a fixed prefix, whose only content is an
 * Interactions array holding that id. Two concurrent sets track root ids whose write completed
 * without failure and ids whose write is still in flight. ensure skips writes that are done or
 * pending, while register writes unconditionally. Both return the root id only when the id is
 * already registered or the write ran inline.
 */
package com.eltavan.mmoskilltree.interaction;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.RawAsset;
import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.eltavan.common.asset.AssetStoreWriter;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class OnHitRootBridge {

    public static final String ROOT_PREFIX = "MMO_OnHitRoot_";

    private static final String PACK_KEY = "mmoskilltree";

    private OnHitRootBridge() {}

    /**
     * Root ids whose write completion finished without a failure. It is a concurrent set because
     * it is updated from the completion callback in write.
     */
    private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();

    /**
     * Root ids whose write has started but not completed. They are removed when the write throws
     * or when its completion fires.
     */
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();

    @Nonnull
    public static String rootIdFor(@Nonnull String childId) { return ROOT_PREFIX + childId; }

    /**
     * Example: child "Bolt" maps to root "MMO_OnHitRoot_Bolt". A registered id is returned at once
     * and a pending id returns null. Otherwise the root is written, and the id is returned only if
     * the write ran inline. A deferred write logs a warning and returns null, so the caller drops
     * this hit.
     */
    @Nullable
    public static String ensure(@Nullable String childId, @Nonnull String owner) {
        if (childId == null || childId.isBlank()) return null;
        String rootId = rootIdFor(childId);
        if (REGISTERED.contains(rootId)) return rootId;
        if (PENDING.contains(rootId)) return null;
        AssetStoreWriter.Result result = write(childId, rootId, owner);
        if (result.ranInline()) return rootId;
        if (result.deferred()) {
            SafeLog.warn(owner + ": OnHit wrapper root for '" + childId
                    + "' was not registered ahead of this cast (no ability fold walked it); it is"
                    + " being written off the world thread, so this hit's payload is skipped and the next hit"
                    + " fires it");
        }

        return null;
    }

    /**
     * Skips the REGISTERED and PENDING checks and writes on every call. It returns the root id
     * only when the write ran inline.
     */
    @Nullable
    public static String register(@Nullable String childId, @Nonnull String owner) {
        if (childId == null || childId.isBlank()) return null;
        String rootId = rootIdFor(childId);
        return write(childId, rootId, owner).ranInline() ? rootId : null;
    }

    @Nonnull
    private static AssetStoreWriter.Result write(@Nonnull String childId, @Nonnull String rootId,
                                                 @Nonnull String owner) {
        JsonObject root = new JsonObject();
        JsonArray interactions = new JsonArray();
        interactions.add(childId);
        root.add("Interactions", interactions);
        // The asset text is the JSON of the object built above, an Interactions array with the
        // single child id.
        RawAsset<String> raw = new RawAsset<>(null, rootId, null, 0,
                root.toString().toCharArray(), null, ContainedAssetCodec.Mode.NONE);

        // The id is marked pending before the write starts. That way a concurrent ensure returns
        // null instead of starting a second write of the same root.
        PENDING.add(rootId);
        AssetStoreWriter.Result result;
        try {
            result = AssetStoreWriter.writeBuffers(
                    "OnHit wrapper root " + rootId,
                    RootInteraction.getAssetStore(),
                    PACK_KEY,
                    List.of(raw));
        } catch (Throwable t) {
            PENDING.remove(rootId);
            SafeLog.warn(owner + ": OnHit wrapper root registration failed for '" + childId
                    + "', hit payload skipped", t);
            // A thrown write becomes a FAILED result with a failed future, so callers see
            // ranInline as false and return null.
            return new AssetStoreWriter.Result(AssetStoreWriter.Outcome.FAILED,
                    CompletableFuture.failedFuture(t));
        }
        // Pending is cleared on both success and failure, but only success adds to REGISTERED. A
        // failed completion therefore leaves the id free for a later ensure to write again.
        result.completion().whenComplete((landed, failure) -> {
            PENDING.remove(rootId);
            if (failure == null) REGISTERED.add(rootId);
        });
        return result;
    }

    public interface Provider {
        void preRegisterOnHitRoots();
    }
}
