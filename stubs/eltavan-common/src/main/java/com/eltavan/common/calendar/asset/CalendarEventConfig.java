// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.calendar.asset;

import com.eltavan.common.asset.AbstractKeyedAssetConfig;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/** The calendar events by id, folded from the pack layer (read live from the asset store) and the owner layer. */
public final class CalendarEventConfig extends AbstractKeyedAssetConfig<CalendarEventAsset> {

    private static final CalendarEventConfig INSTANCE = new CalendarEventConfig();

    private Map<String, CalendarEventAsset> packSeen = Map.of();

    private CalendarEventConfig() {}

    /** The config, with its pack layer brought up to the loaded asset files. */
    @Nonnull
    public static CalendarEventConfig getInstance() {
        INSTANCE.refreshPack();
        return INSTANCE;
    }

    private synchronized void refreshPack() {
        Map<String, CalendarEventAsset> live = new LinkedHashMap<>();
        try {
            AssetStore<String, CalendarEventAsset, DefaultAssetMap<String, CalendarEventAsset>> store =
                    AssetRegistry.getAssetStore(CalendarEventAsset.class);
            if (store != null) live.putAll(store.getAssetMap().getAssetMap());
        } catch (Throwable ignored) {
            // store not registered
        }
        if (!live.equals(packSeen)) {
            packSeen = live;
            mergePackLayer(live);
        }
    }

    /** The events live today (UTC), in id order. */
    @Nonnull
    public List<CalendarEventAsset> liveToday() {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        List<CalendarEventAsset> out = new ArrayList<>();
        for (CalendarEventAsset e : all().values()) if (e.isLiveOn(today)) out.add(e);
        return out;
    }
}
