// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.asset.BuiltinAssetStores;
import com.hypixel.hytale.server.core.asset.IndexedAssetMap;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.Operation;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An interaction chain as an input or item starts it: the steps run in order, and an optional
 * cooldown that keeps the chain from starting again too soon.
 */
public class RootInteraction implements JsonAssetWithMap<String, IndexedAssetMap<String, RootInteraction>> {

    /** The optional {@code "Cooldown": {"Id": ..., "Cooldown": seconds}} of a root. */
    public static class RootCooldown {
        public static final BuilderCodec<RootCooldown> CODEC = BuilderCodec.builder(RootCooldown.class, RootCooldown::new)
                .append(new KeyedCodec<>("Id", Codec.STRING), (c, v) -> c.id = v, c -> c.id).add()
                .append(new KeyedCodec<>("Cooldown", Codec.FLOAT), (c, v) -> c.seconds = v, c -> c.seconds).add()
                .build();

        @Nullable
        private String id;
        private float seconds;
    }

    public static final AssetBuilderCodec<String, RootInteraction> CODEC = AssetBuilderCodec.builder(
                    RootInteraction.class, RootInteraction::new, Codec.STRING,
                    (r, k) -> r.id = k, r -> r.id, (r, d) -> r.data = d, r -> r.data)
            .appendInherited(new KeyedCodec<>("Interactions", new ArrayCodec<>(Interaction.CHILD_ASSET_CODEC, String[]::new)),
                    (r, v) -> r.interactionIds = v, r -> r.interactionIds, (r, p) -> r.interactionIds = p.interactionIds).add()
            .appendInherited(new KeyedCodec<>("Cooldown", RootCooldown.CODEC), (r, v) -> r.cooldown = v,
                    r -> r.cooldown, (r, p) -> r.cooldown = p.cooldown).add()
            .build();

    /** A root referenced by id, or defined inline (then loaded as its own asset). */
    public static final Codec<String> CHILD_ASSET_CODEC = new ContainedAssetCodec<>(RootInteraction.class, CODEC);
    public static final Codec<String[]> CHILD_ASSET_CODEC_ARRAY = new ArrayCodec<>(CHILD_ASSET_CODEC, String[]::new);

    private static final AssetStore<String, RootInteraction, IndexedAssetMap<String, RootInteraction>> STORE =
            BuiltinAssetStores.register(RootInteraction.class, "Item/RootInteractions", CODEC, Interaction.class);

    static {
        // Roots decode their steps into the interaction store, so it has to exist first.
        Interaction.getAssetStore();
    }

    private String id;
    private AssetExtraInfo.Data data;
    private String[] interactionIds = new String[0];
    @Nullable
    private RootCooldown cooldown;

    protected RootInteraction() {
    }

    /** A root running the given interactions (used to run a single interaction as a chain). */
    public RootInteraction(@Nonnull String id, @Nonnull String... interactionIds) {
        this.id = id;
        this.interactionIds = interactionIds.clone();
    }

    public static AssetStore<String, RootInteraction, IndexedAssetMap<String, RootInteraction>> getAssetStore() {
        return STORE;
    }

    public static IndexedAssetMap<String, RootInteraction> getAssetMap() {
        return STORE.getAssetMap();
    }

    @Override
    public String getId() {
        return id;
    }

    /** The ids of the steps, in order. */
    @Nonnull
    public String[] getInteractionIds() {
        return interactionIds.clone();
    }

    /** The number of steps. */
    public int getOperationMax() {
        return interactionIds.length;
    }

    /** The step at that position, or null when its interaction is not loaded. */
    @Nullable
    public Operation getOperation(int index) {
        return index < 0 || index >= interactionIds.length ? null : Interaction.getAssetMap().getAsset(interactionIds[index]);
    }

    /** Whether a step waits for the client, so the chain has to be run in step with it. */
    public boolean needsRemoteSync() {
        for (String stepId : interactionIds) {
            Interaction step = Interaction.getAssetMap().getAsset(stepId);
            if (step != null && step.getWaitForDataFrom() == WaitForDataFrom.Client) return true;
        }
        return false;
    }

    /** The cooldown id (the root id unless the cooldown names one). */
    @Nonnull
    public String getCooldownId() {
        return cooldown != null && cooldown.id != null ? cooldown.id : id;
    }

    /** The cooldown in seconds (0 = none). */
    public float getCooldown() {
        return cooldown == null ? 0f : cooldown.seconds;
    }

    @Override
    public String toString() {
        return "RootInteraction[" + id + "]";
    }
}
