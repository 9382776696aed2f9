package com.eltavan.mmoskilltree.ability.modifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parameter-modifier math table keyed by {@code paramKey}.
 *
 * <p>Applies the fold in the order: SET → Σ FLAT → clamp(Σ PERCENT) →
 * clamp(total). TRIGGER and ADD_STEP modifiers are not folded.
 */
public final class ParamFoldTable {

    /** The shared immutable empty table. */
    private static final ParamFoldTable EMPTY = new ParamFoldTable(Collections.emptyMap());

    @Nonnull
    private final Map<String, List<AbilityModifier>> byKey;

    private ParamFoldTable(@Nonnull Map<String, List<AbilityModifier>> byKey) {
        this.byKey = byKey;
    }

    /** Empty table — no contributions, fold is identity. */
    @Nonnull
    public static ParamFoldTable empty() {
        return EMPTY;
    }

    /** Wrap a prebuilt {@code paramKey -> mods} index. Empty → {@link #empty()}. */
    @Nonnull
    public static ParamFoldTable of(@Nonnull Map<String, List<AbilityModifier>> byKey) {
        // The map is copied so the caller can keep mutating its own index, but the lists inside
        // are shared, not copied.
        return byKey.isEmpty() ? EMPTY : new ParamFoldTable(new LinkedHashMap<>(byKey));
    }

    /**
     * Index a modifier list by {@code paramKey}, keeping only modifiers with a
     * non-null key whose shape is neither ADD_STEP nor TRIGGER.
     */
    @Nonnull
    public static ParamFoldTable ofActive(@Nonnull List<AbilityModifier> active) {
        if (active.isEmpty()) return EMPTY;
        Map<String, List<AbilityModifier>> byKey = new LinkedHashMap<>();
        for (AbilityModifier m : active) {
            if (m.shape == AbilityModifier.Shape.ADD_STEP
                    || m.shape == AbilityModifier.Shape.TRIGGER) continue;
            if (m.paramKey == null) continue;
            // Within a bucket, modifiers keep their input order, and that order decides which SET
            // is last.
            byKey.computeIfAbsent(m.paramKey, k -> new ArrayList<>()).add(m);
        }
        return of(byKey);
    }

    /**
     * Fold each key's bucket onto the running value in turn, clamping after
     * each bucket, then clamp once more by the first non-blank key if any
     * bucket applied.
     */
    public double fold(@Nullable String[] paramKeys, double base) {
        // A null or empty key list, or one with only blank keys, returns base unchanged and skips
        // all clamping.
        if (paramKeys == null || paramKeys.length == 0) return base;
        double value = base;
        String primaryKey = null;
        boolean anyBucket = false;
        for (String key : paramKeys) {
            if (key == null || key.isBlank()) continue;
            // The first non-blank key is primary even if it has no bucket, so its clamp can still
            // apply at the end when a later key's bucket ran.
            if (primaryKey == null) primaryKey = key;
            List<AbilityModifier> mods = byKey.get(key);
            if (mods == null || mods.isEmpty()) continue;
            // Each bucket folds onto the running value after the previous key's clamp, so key
            // order matters.
            value = ParamClampTable.getInstance().clampValue(key, foldBucket(key, value, mods));
            anyBucket = true;
        }
        // The final primary-key clamp runs only if some bucket applied, so an unmodified base is
        // never clamped.
        if (primaryKey != null && anyBucket) {
            value = ParamClampTable.getInstance().clampValue(primaryKey, value);
        }
        return value;
    }

    /** Fold one key into {@code base}; equivalent to {@link #fold(String[], double)} with one slot. */
    public double foldOne(@Nonnull String paramKey, double base) {
        return fold(new String[]{paramKey}, base);
    }

    /** True iff ≥1 modifier scales {@code paramKey}. */
    public boolean declares(@Nonnull String paramKey) {
        List<AbilityModifier> mods = byKey.get(paramKey);
        return mods != null && !mods.isEmpty();
    }

    /** The declaring keys. */
    @Nonnull
    public Set<String> keys() {
        return Collections.unmodifiableSet(byKey.keySet());
    }

    private static double foldBucket(@Nonnull String paramKey, double base,
                                     @Nonnull List<AbilityModifier> mods) {
        // SET (last one wins) → Σ FLAT → clamp(Σ PERCENT).
        double val = base;
        for (AbilityModifier m : mods) {
            // When several SETs are present, the last one replaces base and earlier SETs are
            // ignored.
            if (m.shape == AbilityModifier.Shape.SET) val = m.numberValue;
        }
        double flatSum = 0.0;
        double percentSum = 0.0;
        for (AbilityModifier m : mods) {
            if (m.shape == AbilityModifier.Shape.FLAT) flatSum += m.numberValue;
            else if (m.shape == AbilityModifier.Shape.PERCENT) percentSum += m.numberValue;
        }
        // With no FLAT or PERCENT terms the percent clamp is skipped, so a SET alone passes
        // through unchanged here.
        if (flatSum != 0.0 || percentSum != 0.0) {
            percentSum = ParamClampTable.getInstance().clampTotalPercent(paramKey, percentSum);
            // FLAT applies before PERCENT: val 10, flat +5, percent 0.2 gives (10+5)*1.2 = 18. A
            // percent sum of -1 drives the value to 0.
            val = (val + flatSum) * (1.0 + percentSum);
        }
        return val;
    }
}
