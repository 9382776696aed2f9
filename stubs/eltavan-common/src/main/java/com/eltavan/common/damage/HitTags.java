// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.damage;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@code Tags} a hit carries from the interaction that dealt it ({@code Hit} routing tags, an
 * {@code MmoAbility} id, ...). Hits are stamped with their interaction's tags by {@link #stamp}; the tag
 * vocabulary declared by the loaded interactions is read by {@link #declared}.
 */
public final class HitTags {

    /** The routing tag key read by {@link #of}. */
    public static final String HIT = "Hit";

    private static final Map<Damage, Map<String, List<String>>> STAMPS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Set<String> INDEXED = ConcurrentHashMap.newKeySet();

    private HitTags() {}

    /** Attaches the dealing interaction's tags to a hit: the {@code Hit} tags and those of indexed keys. */
    public static void stamp(@Nonnull Damage damage, @Nullable Map<String, String[]> rawTags) {
        if (rawTags == null || rawTags.isEmpty()) return;
        Map<String, List<String>> tags = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> e : rawTags.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            String key = e.getKey().toLowerCase(Locale.ROOT);
            if (!key.equals(HIT.toLowerCase(Locale.ROOT)) && !INDEXED.contains(key)) continue;
            List<String> values = new ArrayList<>();
            for (String v : e.getValue()) if (v != null && !v.isBlank()) values.add(v.trim());
            tags.put(key, List.copyOf(values));
        }
        if (!tags.isEmpty()) STAMPS.put(damage, tags);
    }

    /** The hit's {@code Hit} tags, in authored order. */
    @Nonnull
    public static List<String> of(@Nonnull Damage damage) {
        return values(damage, HIT);
    }

    /** The hit's values under {@code key} (case-insensitive), in authored order. */
    @Nonnull
    public static List<String> values(@Nonnull Damage damage, @Nonnull String key) {
        Map<String, List<String>> tags = STAMPS.get(damage);
        if (tags == null) return List.of();
        List<String> v = tags.get(key.toLowerCase(Locale.ROOT));
        return v == null ? List.of() : v;
    }

    /** Makes hits keep their values under {@code key} too, so {@link #values} can read them. */
    public static void indexKey(@Nonnull String key) {
        INDEXED.add(key.toLowerCase(Locale.ROOT));
    }

    /**
     * Every value the loaded interactions declare under {@code key}; null while no interaction is loaded
     * (the vocabulary is unknown then).
     */
    @Nullable
    public static Set<String> declared(@Nonnull String key) {
        Map<String, Interaction> all = Interaction.getAssetMap().getAssetMap();
        if (all.isEmpty()) return null;
        Set<String> out = new LinkedHashSet<>();
        for (Interaction interaction : all.values()) {
            AssetExtraInfo.Data data = interaction == null ? null : interaction.getData();
            if (data == null) continue;
            for (Map.Entry<String, String[]> e : data.getRawTags().entrySet()) {
                if (!e.getKey().equalsIgnoreCase(key)) continue;
                for (String v : e.getValue()) if (v != null && !v.isBlank()) out.add(v.trim());
            }
        }
        return out;
    }
}
