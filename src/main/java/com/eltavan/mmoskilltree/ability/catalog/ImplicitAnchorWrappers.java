package com.eltavan.mmoskilltree.ability.catalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.RawAsset;
import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.eltavan.common.asset.AssetStoreWriter;
import com.eltavan.common.interaction.ChainNode;
import com.eltavan.common.interaction.ChainWalk;
import com.eltavan.common.interaction.ChainWalker;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.interaction.OnHitRootBridge;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The anchor-wrapper catalog. A wrapper is the root interaction
 * {@code MmoModSteps(Start) → RunRootInteraction(body) → MmoModSteps(End)}, synthesized at
 * ability-fold time for every ability whose body resolves cleanly, has no node waiting for
 * client data, and carries no {@code Start}/{@code End} anchor of its own.
 *
 * <p>The wrapper JSON is written to the {@code mmoskilltree} asset pack through
 * {@link AssetStoreWriter}; the mapping is recorded once that write completes.
 *
 * <p>An ability whose body walk is unresolved or degraded (aborted / depth- / node-limited /
 * cyclic) gets no wrapper and fires bare.
 */
public final class ImplicitAnchorWrappers {

    private static final ImplicitAnchorWrappers INSTANCE = new ImplicitAnchorWrappers();

    /** The asset pack wrappers are written into. */
    private static final String PACK_KEY = "mmoskilltree";

    /** The wrapper-id prefix. */
    public static final String WRAPPER_PREFIX = "MMO_Wrapper_";

    /** Walk bounds for the body chain. */
    private static final int MAX_DEPTH = 64;
    private static final int MAX_NODES = 512;

    /** Ability id (lowercase) → wrapper root-interaction id. */
    private final ConcurrentHashMap<String, String> wrappers = new ConcurrentHashMap<>();

    private ImplicitAnchorWrappers() {}

    @Nonnull
    public static ImplicitAnchorWrappers getInstance() {
        return INSTANCE;
    }

    /**
     * Synthesize wrappers for every ability in the layer. Called from {@link AbilityCatalog#fold}
     * after the assets are added. Bodies are walked from {@link AbilityAsset#getBody()} as a
     * {@code Dodge} chain.
     */
    public void synthesizeAll(@Nonnull Map<String, AbilityAsset> layer) {
        for (Map.Entry<String, AbilityAsset> e : layer.entrySet()) {
            synthesizeOne(e.getKey(), e.getValue());
        }
    }

    private void synthesizeOne(@Nonnull String abilityId, @Nonnull AbilityAsset asset) {
        // All map keys are lowercase; wrapperFor and installForTest lowercase too, so lookups
        // match.
        String key = abilityId.toLowerCase(Locale.ROOT);
        try {
            String bodyId = asset.getBody();
            if (bodyId == null || bodyId.isBlank()) {
                // Every early exit removes any earlier mapping, so a re-folded ability never keeps
                // a wrapper its new body no longer qualifies for.
                wrappers.remove(key);
                return;
            }
            ChainWalk walk = ChainWalker.walk(bodyId, InteractionType.Dodge, MAX_DEPTH, MAX_NODES);
            if (walk == null || !walk.rootResolved() || isDegradedWalk(walk)) {
                // A torn walk only sees part of the body; wrapping from it is not trusted,
                // so the ability fires bare.
                wrappers.remove(key);
                return;
            }
            // Pre-register every OnHit root this body reaches.
            preRegisterOnHitRoots(walk);
            // Client-waiting node anywhere in the body → fire bare.
            if (containsClientWaitingNode(walk)) {
                wrappers.remove(key);
                SafeLog.fine("ImplicitAnchorWrappers: '" + abilityId + "' body has a client-waiting node, firing unwrapped");
                return;
            }
            Set<String> anchors = collectAnchors(walk);
            // Anchors match exactly, case-sensitive; "start" in a body does not count as Start.
            if (anchors.contains("Start") || anchors.contains("End")) {
                // A body that already carries Start/End anchors would be framed twice. Fire it bare.
                wrappers.remove(key);
                return;
            }
            String wrapperId = wrapperIdFor(key);
            // Removed until the asset write completes, so during the write the ability fires bare
            // rather than naming a wrapper not yet in the store.
            wrappers.remove(key);
            // A failed write completes exceptionally and thenRun is skipped, so the ability stays
            // bare; the failure is not logged here.
            registerWrapper(wrapperId, bodyId).thenRun(() -> wrappers.put(key, wrapperId));
        } catch (Throwable t) {
            // Degrade to fire-bare rather than failing the fold.
            wrappers.remove(key);
            SafeLog.fine("ImplicitAnchorWrappers: skip '" + abilityId + "' (" + t.getMessage() + ")");
        }
    }

    /**
     * True when any resolved node waits for client data — delegated to
     * {@link NativeChainAudit#waitsForClient}.
     */
    static boolean containsClientWaitingNode(@Nonnull ChainWalk walk) {
        for (ChainNode node : walk.nodes()) {
            if (NativeChainAudit.waitsForClient(node.interaction())) {
                return true;
            }
        }
        return false;
    }

    /** True for a walk that aborted, hit a bound, or found a cycle. */
    static boolean isDegradedWalk(@Nonnull ChainWalk walk) {
        // Any of these means the node set is incomplete, so no check on it can be relied on.
        return walk.aborted() || walk.depthExceeded() || walk.nodeLimitExceeded() || walk.cycleAt() != null;
    }

    /** Lets every {@link OnHitRootBridge.Provider} node register its OnHit roots. */
    private static void preRegisterOnHitRoots(@Nonnull ChainWalk walk) {
        for (ChainNode node : walk.nodes()) {
            if (node.interaction() instanceof OnHitRootBridge.Provider provider) {
                provider.preRegisterOnHitRoots();
            }
        }
    }

    /** Every {@code MmoModStepsInteraction} node's {@code Anchor}, de-duped in walk order. */
    @Nonnull
    static Set<String> collectAnchors(@Nonnull ChainWalk walk) {
        Set<String> anchors = new LinkedHashSet<>();
        for (ChainNode node : walk.nodes()) {
            Interaction interaction = node.interaction();
            // Matched by simple class name, so any class with that name counts, from whichever
            // package.
            if (interaction == null || !"MmoModStepsInteraction".equals(interaction.getClass().getSimpleName())) continue;
            String anchor = anchorOf(interaction);
            if (anchor != null && !anchor.isBlank()) anchors.add(anchor);
        }
        return anchors;
    }

    @Nullable
    private static String anchorOf(@Nonnull Interaction interaction) {
        try {
            // Reflective so this class needs no compile-time link to the anchor-bearing type; any
            // failure reads as no anchor.
            Object v = interaction.getClass().getMethod("getAnchor").invoke(interaction);
            return v instanceof String s ? s : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The wrapper id for an ability: {@link #WRAPPER_PREFIX} followed by
     * {@link AbilityAsset#filenameFor} of the lowercased id.
     */
    @Nonnull
    public static String wrapperIdFor(@Nonnull String abilityId) {
        // Example: an id "Fire_Bolt" is lowercased before filenameFor, so differently cased ids
        // map to one wrapper id.
        return WRAPPER_PREFIX
                + AbilityAsset.filenameFor(abilityId.toLowerCase(Locale.ROOT));
    }

    /**
     * Build the wrapper JSON and write it as a new {@link RootInteraction} asset. The body is
     * referenced by name ({@code RunRootInteraction("<bodyId>")}), so the wrapper carries no copy
     * of it.
     */
    @Nonnull
    private static CompletableFuture<Void> registerWrapper(@Nonnull String wrapperId, @Nonnull String bodyId) {
        String json = wrapperJson(bodyId);
        RawAsset<String> raw = new RawAsset<>(
                null, wrapperId,
                null, 0,
                json.toCharArray(),
                null,
                ContainedAssetCodec.Mode.NONE);
        return AssetStoreWriter.writeBuffers(
                        "implicit anchor wrapper " + wrapperId, RootInteraction.getAssetStore(),
                        PACK_KEY, List.of(raw))
                .completion();
    }

    @Nonnull
    static String wrapperJson(@Nonnull String bodyId) {
        JsonObject root = new JsonObject();
        JsonArray interactions = new JsonArray();
        interactions.add(anchorNode("Start"));
        JsonObject run = new JsonObject();
        run.addProperty("Type", "RunRootInteraction");
        // The body is named, not inlined, so a later change to the body asset is picked up without
        // rewriting the wrapper.
        run.addProperty("RootInteraction", bodyId);
        interactions.add(run);
        interactions.add(anchorNode("End"));
        root.add("Interactions", interactions);
        // Example for body "X": Interactions holds MmoModSteps Start, RunRootInteraction X, then
        // MmoModSteps End, in that order.
        return root.toString();
    }

    @Nonnull
    private static JsonObject anchorNode(@Nonnull String anchor) {
        JsonObject node = new JsonObject();
        node.addProperty("Type", "MmoModSteps");
        node.addProperty("Anchor", anchor);
        return node;
    }

    /**
     * The wrapper id registered for {@code abilityId}, or {@code null} when it has none
     * (the ability fires bare).
     */
    @Nullable
    public String wrapperFor(@Nonnull String abilityId) {
        return wrappers.get(abilityId.toLowerCase(Locale.ROOT));
    }

    /**
     * Test-only: install a fixed {@code abilityId → wrapperId} mapping (or clear a prior one
     * when {@code wrapperId} is null) without writing a wrapper asset.
     */
    void installForTest(@Nonnull String abilityId, @Nullable String wrapperId) {
        String key = abilityId.toLowerCase(Locale.ROOT);
        if (wrapperId == null) {
            wrappers.remove(key);
        } else {
            wrappers.put(key, wrapperId);
        }
    }
}
