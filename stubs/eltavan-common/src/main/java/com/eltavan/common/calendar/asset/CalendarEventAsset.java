// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.calendar.asset;

import com.eltavan.common.quest.asset.SchemaBodyAsset;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;

import java.time.LocalDate;
import java.time.MonthDay;
import java.time.format.DateTimeParseException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One calendar event under {@code Server/EltavanCommon/CalendarEvents/}: how it is shown ({@code Presentation}) and when
 * it is live ({@code Schedule}: {@code Start}/{@code End} as {@code yyyy-mm-dd}, or as {@code mm-dd} for an event
 * that comes back every year; the end day is included).
 */
public final class CalendarEventAsset extends SchemaBodyAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, CalendarEventAsset>> {

    public static final AssetBuilderCodec<String, CalendarEventAsset> CODEC =
            schemaCodec(CalendarEventAsset.class, CalendarEventAsset::new,
            "Presentation{}", "Schedule{}");

    /** How the event is shown: title, description, icon and the almanac headline. */
    public record Presentation(@Nullable String titleKey, @Nullable String descriptionKey, @Nullable String icon,
                               @Nullable String headlineKey) {}

    @Nullable
    public Presentation presentation() {
        JsonObject p = object(body(), "Presentation");
        if (p == null) return null;
        return new Presentation(string(p, "TitleKey"), string(p, "DescriptionKey"), string(p, "Icon"),
                string(p, "HeadlineKey"));
    }

    /** Whether the schedule reads: both ends present and parseable, in the same form. */
    public boolean scheduleValid() {
        String start = startText(), end = endText();
        if (start == null || end == null) return false;
        try {
            if (yearly()) {
                MonthDay.parse("--" + start);
                MonthDay.parse("--" + end);
                return true;
            }
            return !LocalDate.parse(start).isAfter(LocalDate.parse(end));
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /** Whether the event is live on {@code day}; an unreadable schedule is never live. */
    public boolean isLiveOn(@Nonnull LocalDate day) {
        if (!scheduleValid()) return false;
        if (yearly()) {
            MonthDay s = MonthDay.parse("--" + startText()), e = MonthDay.parse("--" + endText()), d = MonthDay.from(day);
            // a yearly window may wrap over new year (12-20 .. 01-05)
            return s.isAfter(e) ? !d.isBefore(s) || !d.isAfter(e) : !d.isBefore(s) && !d.isAfter(e);
        }
        return !day.isBefore(LocalDate.parse(startText())) && !day.isAfter(LocalDate.parse(endText()));
    }

    /** A yearly schedule is written month-day ({@code 12-01}). */
    public boolean yearly() {
        String start = startText();
        return start != null && start.length() == 5;
    }

    @Nullable
    String startText() {
        JsonObject s = object(body(), "Schedule");
        return s == null ? null : string(s, "Start");
    }

    @Nullable
    String endText() {
        JsonObject s = object(body(), "Schedule");
        return s == null ? null : string(s, "End");
    }

    @Nullable
    private static JsonObject object(@Nonnull JsonObject o, @Nonnull String key) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    @Nullable
    private static String string(@Nonnull JsonObject o, @Nonnull String key) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() && !el.getAsString().isBlank() ? el.getAsString().trim() : null;
    }

}
