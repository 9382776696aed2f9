// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.effect.grid;

import com.eltavan.common.asset.AssetStoreWriter;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.RawAsset;
import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A grid of runtime-generated timed entity effects: one effect asset per (channel, whole value) bucket, with
 * id {@code <prefix><channel>_<value>} and a body made by the grid's body function. An asset is written into
 * the effect store the first time its bucket is used; an entity holds at most one effect per channel.
 */
public final class RuntimeEffectGrid {

    /** One cell: a channel and a whole value. */
    public record Bucket(@Nonnull String channel, int value) {}

    private final String prefix;
    private final String packKey;
    private final Function<Bucket, JsonObject> body;
    /** Generated effect ids per channel. */
    private final Map<String, Set<String>> idsByChannel = new ConcurrentHashMap<>();

    public RuntimeEffectGrid(@Nonnull String prefix, @Nonnull String packKey, @Nonnull Function<Bucket, JsonObject> body) {
        this.prefix = prefix;
        this.packKey = packKey;
        this.body = body;
    }

    /** {@code raw} floored to a whole bucket value and clamped to [min, max]. */
    public static int bucketFor(double raw, int min, int max) {
        if (Double.isNaN(raw)) return min;
        double floored = Math.floor(raw);
        return (int) Math.max(min, Math.min(max, floored));
    }

    /** A runnable that runs {@code task} on the world's thread. */
    @Nonnull
    public static Runnable onWorldThread(@Nonnull World world, @Nonnull Runnable task) {
        return () -> world.execute(task);
    }

    @Nonnull
    public String effectId(@Nonnull Bucket bucket) {
        String channel = bucket.channel().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        return prefix + channel + "_" + bucket.value();
    }

    /**
     * Gives the entity the bucket's effect for {@code seconds}, replacing its other effects on the same
     * channel. When the effect asset has to be written first and that write is deferred, nothing is applied
     * now and {@code onLanded} runs once the asset exists. Returns whether the effect was applied now.
     */
    public boolean applyTimedExclusive(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                       @Nonnull Bucket bucket, float seconds, @Nullable Runnable onLanded) {
        if (seconds <= 0f || !ref.isValid()) return false;
        String id = effectId(bucket);
        EntityEffect effect = EntityEffect.getAssetMap().getAsset(id);
        if (effect == null) {
            AssetStoreWriter.Result result = write(id, bucket);
            if (!result.ranInline()) {
                if (onLanded != null) result.completion().thenRun(onLanded);
                return false;
            }
            effect = EntityEffect.getAssetMap().getAsset(id);
            if (effect == null) return false;
        }
        EffectControllerComponent controller = accessor.getComponent(ref, EffectControllerComponent.getComponentType());
        if (controller == null) return false;
        for (String other : idsByChannel.getOrDefault(bucket.channel(), Set.of())) {
            if (other.equals(id)) continue;
            EntityEffect old = EntityEffect.getAssetMap().getAsset(other);
            if (old != null && controller.hasEffect(old)) controller.removeEffect(ref, old, accessor);
        }
        return controller.addEffect(ref, effect, seconds, OverlapBehavior.OVERWRITE, accessor);
    }

    private AssetStoreWriter.Result write(String id, Bucket bucket) {
        JsonObject json = body.apply(bucket);
        json.addProperty("Duration", 1.0);
        json.addProperty("OverlapBehavior", "Overwrite");
        RawAsset<String> raw = new RawAsset<>(null, id, null, 0, json.toString().toCharArray(), null,
                ContainedAssetCodec.Mode.NONE);
        idsByChannel.computeIfAbsent(bucket.channel(), c -> ConcurrentHashMap.newKeySet()).add(id);
        return AssetStoreWriter.writeBuffers("runtime effect " + id, EntityEffect.getAssetStore(), packKey, List.of(raw));
    }
}
