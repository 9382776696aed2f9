// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.calendar.asset;

import com.eltavan.common.asset.StoreBackedKeyedConfig;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** The calendar events by id, folded from the pack layer (read live from the asset store) and the owner layer. */
public final class CalendarEventConfig extends StoreBackedKeyedConfig<CalendarEventAsset> {

    private static final CalendarEventConfig INSTANCE = new CalendarEventConfig();

    private CalendarEventConfig() {
        super(CalendarEventAsset.class);
    }

    /** The config, with its pack layer brought up to the loaded asset files. */
    @Nonnull
    public static CalendarEventConfig getInstance() {
        INSTANCE.refreshPack();
        return INSTANCE;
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
