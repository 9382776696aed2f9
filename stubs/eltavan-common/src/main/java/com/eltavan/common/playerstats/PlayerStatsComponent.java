// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.playerstats;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A player's lifetime stat counters, plus the one-time imports already taken. */
public class PlayerStatsComponent implements Component<EntityStore> {

    public static final BuilderCodec<PlayerStatsComponent> CODEC = BuilderCodec
            .builder(PlayerStatsComponent.class, PlayerStatsComponent::new)
            .append(new KeyedCodec<>("Counters", new MapCodec<>(Codec.LONG, LinkedHashMap::new)),
                    (c, v) -> {
                        c.counters.clear();
                        if (v != null) c.counters.putAll(v);
                    }, c -> new LinkedHashMap<>(c.counters))
            .add()
            .append(new KeyedCodec<>("Imported", Codec.STRING_ARRAY),
                    (c, v) -> {
                        c.imported.clear();
                        if (v != null) c.imported.addAll(List.of(v));
                    }, c -> c.imported.toArray(String[]::new))
            .add()
            .build();

    private static ComponentType<EntityStore, PlayerStatsComponent> type;

    private final Map<String, Long> counters = new LinkedHashMap<>();
    private final Set<String> imported = new HashSet<>();

    public PlayerStatsComponent() {
    }

    /** The component type, registered on first use. */
    @Nonnull
    public static synchronized ComponentType<EntityStore, PlayerStatsComponent> type() {
        if (type == null) {
            type = EntityStore.REGISTRY.registerComponent(PlayerStatsComponent.class, "ziggfreedcommon:player_stats",
                    CODEC, PlayerStatsComponent::new);
        }
        return type;
    }

    /** The player's record, or null when it has none (or the ref is gone). */
    @Nullable
    public static PlayerStatsComponent peek(@Nonnull Store<EntityStore> store, @Nullable Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) return null;
        return store.getComponent(ref, type());
    }

    /** The player's record, created when missing. */
    @Nonnull
    static PlayerStatsComponent ensure(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        return store.ensureAndGetComponent(ref, type());
    }

    public synchronized long add(@Nonnull String key, long amount) {
        long v = counters.getOrDefault(key, 0L) + amount;
        counters.put(key, v);
        return v;
    }

    @Nonnull
    public synchronized StatsView view() {
        return new StatsView(counters);
    }

    public synchronized boolean hasImported(@Nonnull String claimId) {
        return imported.contains(claimId);
    }

    /** Adds {@code counts} to the counters once per claim; false when the claim was already taken. */
    public synchronized boolean importOnce(@Nonnull String claimId, @Nonnull Map<String, Long> counts) {
        if (!imported.add(claimId)) return false;
        counts.forEach((k, v) -> {
            if (k != null && v != null) counters.merge(k, v, Long::sum);
        });
        return true;
    }
}
