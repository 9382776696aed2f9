package com.eltavan.mmoskilltree.ability.modifier;

import com.eltavan.mmoskilltree.asset.type.ParamClampAsset;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Immutable-snapshot view over the merged {@code ParamClamp} layers.
 *
 * <p>Every fold method ({@link #fold}, {@link #foldOwner}) runs under the
 * intrinsic lock and publishes a fresh effective/asset pair in one volatile
 * write, so a lock-free reader never observes a torn pair.
 */
public final class ParamClampTable {

    private static final ParamClampTable INSTANCE = new ParamClampTable();

    /** The coherent pair {@link #publish} swaps in one volatile write. */
    private record Tables(@Nonnull Map<String, ParamClampAsset> effective,
                          @Nonnull Map<String, ParamClampAsset> assetLayer) {
        private static final Tables EMPTY = new Tables(Map.of(), Map.of());

        @Nonnull
        static Tables of(@Nonnull Map<String, ParamClampAsset> effective,
                         @Nonnull Map<String, ParamClampAsset> assetLayer) {
            return new Tables(frozen(effective), frozen(assetLayer));
        }

        @Nonnull
        private static Map<String, ParamClampAsset> frozen(
                @Nonnull Map<String, ParamClampAsset> map) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(map));
        }
    }

    private volatile Tables tables = Tables.EMPTY;

    /** Bumped on every {@link #publish}. */
    private final AtomicInteger generation = new AtomicInteger();

    private ParamClampTable() {}

    @Nonnull
    public static ParamClampTable getInstance() {
        return INSTANCE;
    }

    /** Fold an asset layer with no owner leaves. */
    public void fold(@Nonnull Map<String, ParamClampAsset> layer, boolean replace) {
        fold(layer, replace, baseline -> Map.of());
    }

    /**
     * Fold a merged {@code ParamKey -> ParamClamp} layer into the asset layer,
     * derive owner leaves from the result, and publish both in one snapshot.
     *
     * @param replace true to start the asset layer from empty instead of the
     *                current one
     * @return the number of owner leaves derived
     */
    public synchronized int fold(@Nonnull Map<String, ParamClampAsset> layer, boolean replace,
                                 @Nonnull Function<Map<String, ParamClampAsset>,
                                 Map<String, ParamClampAsset>> ownerLeaves) {
        // When replace is false, the new layer merges over a copy of the published asset layer.
        // The published maps are never mutated in place.
        Map<String, ParamClampAsset> assetLayer = replace ? new LinkedHashMap<>() : new LinkedHashMap<>(tables.assetLayer());
        for (Map.Entry<String, ParamClampAsset> e : layer.entrySet()) {
            // For a key already present, the incoming clamp is merged over the previous one, so
            // later layers take precedence through mergedOver.
            assetLayer.merge(e.getKey(), e.getValue(), (prev, incoming) -> incoming.mergedOver(prev));
        }
        // Owner leaves derive from the new asset layer before anything is published.
        Map<String, ParamClampAsset> ownerLayer = ownerLeaves.apply(Collections.unmodifiableMap(assetLayer));
        // Both maps are frozen and published together in one Tables write, so readers see either
        // the old pair or the new pair, never a mix.
        publish(Tables.of(withOwnerLeaves(assetLayer, ownerLayer), assetLayer));
        return ownerLayer.size();
    }

    /**
     * Re-publish the snapshot with only the owner's leaves swapped in, leaving
     * the asset layer untouched.
     */
    public synchronized void foldOwner(@Nonnull Map<String, ParamClampAsset> ownerLayer) {
        // The asset layer is read once into a local, so the effective map and the asset layer in
        // the new snapshot come from the same snapshot.
        Tables current = tables;
        publish(Tables.of(withOwnerLeaves(current.assetLayer(), ownerLayer), current.assetLayer()));
    }

    /** The asset layer with each owner leaf merged over it. */
    @Nonnull
    private static Map<String, ParamClampAsset> withOwnerLeaves(@Nonnull Map<String, ParamClampAsset> assetLayer,
                                                                @Nonnull Map<String, ParamClampAsset> ownerLayer) {
        Map<String, ParamClampAsset> next = new LinkedHashMap<>(assetLayer);
        for (Map.Entry<String, ParamClampAsset> leaf : ownerLayer.entrySet()) {
            String key = leaf.getKey();
            next.merge(key, leaf.getValue(), (prev, incoming) -> incoming.mergedOver(prev));
        }
        return next;
    }

    /** Swap in one coherent pair, then bump the change counter. */
    private void publish(@Nonnull Tables next) {
        // The volatile write happens before the counter bump, so a reader that sees the new
        // generation also sees the new tables. A reader can still see the new tables with the old
        // generation.
        tables = next;
        generation.incrementAndGet();
    }

    /** The change counter. */
    public int generation() {
        return generation.get();
    }

    /** The merged layer for {@code paramKey}, or {@code null}. */
    @Nullable
    public ParamClampAsset get(@Nonnull String paramKey) {
        // Lookups are by the lowercased key.
        return tables.effective().get(paramKey.toLowerCase(Locale.ROOT));
    }

    /** Clamp {@code value} into {@code paramKey}'s absolute min/max. */
    public double clampValue(@Nonnull String paramKey, double value) {
        ParamClampAsset clamp = get(paramKey);
        if (clamp == null) return value;
        double v = value;
        Double min = clamp.getMin();
        Double max = clamp.getMax();
        // Min is applied before max, so when min exceeds max the result is always max.
        if (min != null) v = Math.max(min, v);
        if (max != null) v = Math.min(max, v);
        return v;
    }

    /** The declared max for {@code paramKey}, or {@code fallback} if none. */
    public double maxOr(@Nonnull String paramKey, double fallback) {
        ParamClampAsset clamp = get(paramKey);
        Double max = clamp == null ? null : clamp.getMax();
        return max == null ? fallback : max;
    }

    /**
     * Clamp a total-side percent sum into {@code paramKey}'s min/max (the
     * {@code clamp(Σ PERCENT)} step of the fold).
     */
    public double clampTotalPercent(@Nonnull String paramKey, double percentSum) {
        ParamClampAsset clamp = get(paramKey);
        if (clamp == null) return percentSum;
        double v = percentSum;
        Double minPct = clamp.getMinTotalPercent();
        Double maxPct = clamp.getMaxTotalPercent();
        // This clamps the summed percent fraction, not the final value. With maxTotalPercent 0.5,
        // +0.4 and +0.3 sum to 0.7 and are capped at 0.5.
        if (minPct != null) v = Math.max(minPct, v);
        if (maxPct != null) v = Math.min(maxPct, v);
        return v;
    }

    /** All effective clamps keyed by {@code ParamKey}. */
    @Nonnull
    public Map<String, ParamClampAsset> all() {
        return tables.effective();
    }

    /** The merged asset layer, without owner leaves. */
    @Nonnull
    public Map<String, ParamClampAsset> assetLayer() {
        return tables.assetLayer();
    }

    /**
     * The keys of effective entries that are param keys; entries whose asset
     * says otherwise are excluded.
     */
    @Nonnull
    public Set<String> declaredParamKeys() {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, ParamClampAsset> e : all().entrySet()) {
            // A null value counts as a declared param key.
            if (e.getValue() == null || e.getValue().isParamKey()) out.add(e.getKey());
        }
        return Collections.unmodifiableSet(out);
    }

    public int size() {
        return all().size();
    }
}
