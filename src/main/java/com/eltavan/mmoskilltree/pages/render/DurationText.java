package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.mmoskilltree.i18n.Msg;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Countdown / cooldown / duration phrases as localized {@link Message}s built
 * from the {@code time.span.*} lang templates.
 */
public final class DurationText {

    private DurationText() {}

    /**
     * A remaining-time countdown with adaptive granularity: days+hours when at
     * least a day remains, hours+minutes when at least an hour remains, else
     * minutes+zero-padded seconds.
     */
    @Nonnull
    public static Message remaining(long ms) {
        // Negative input clamps to zero and sub-second remainders are dropped, so 1999 ms shows as
        // 0:01.
        long totalSec = Math.max(0L, ms) / 1000L;
        long d = totalSec / 86400L;
        // For example 90061 s gives 1 day, 1 hour, 1 minute, 1 second and shows days and hours
        // only.
        long h = (totalSec % 86400L) / 3600L;
        long m = (totalSec % 3600L) / 60L;
        long s = totalSec % 60L;
        if (d > 0) return Msg.tr("time.span.days_hours", d, h);
        if (h > 0) return Msg.tr("time.span.hours_minutes", h, m);
        // Seconds are zero-padded with Locale.ROOT, so 65 s reads 1:05 in any locale.
        return Msg.tr("time.span.clock", m, String.format(Locale.ROOT, "%02d", s));
    }

    /**
     * A cooldown remaining, rounded UP to the whole second. Minutes+seconds once
     * a minute or more remains, whole seconds under a minute. Rounding up makes
     * a few ms left read as 1 second rather than 0.
     */
    @Nonnull
    public static Message cooldown(long ms) {
        // Rounds up, so 1 ms shows 1 second and 60001 ms shows 1 minute 1 second.
        long totalSec = (Math.max(0L, ms) + 999L) / 1000L;
        long m = totalSec / 60L;
        long s = totalSec % 60L;
        if (m > 0) return Msg.tr("time.span.minutes_seconds", m, s);
        return Msg.tr("time.span.seconds", s);
    }

    /** A millisecond duration as seconds. */
    @Nonnull
    public static Message seconds(long ms) {
        // Keeps the fraction, so 1500 ms gives 1.5 seconds rather than 1.
        return Msg.tr("time.span.seconds", StatValueText.typed(ms / 1000.0));
    }

    /** Hours and minutes. */
    @Nonnull
    public static Message hoursMinutes(long hours, long minutes) {
        return Msg.tr("time.span.hours_minutes", hours, minutes);
    }

    /** Minutes only. */
    @Nonnull
    public static Message minutes(long minutes) {
        return Msg.tr("time.span.minutes", minutes);
    }

    /**
     * Whole minutes as hours only ({@code 120}), hours and minutes
     * ({@code 135}), or minutes only when under an hour ({@code 46}).
     */
    @Nonnull
    public static Message wholeMinutes(long minutes) {
        long hours = minutes / 60L;
        long rem = minutes % 60L;
        // For example 120 gives 2 hours, 135 gives 2 hours 15 minutes, and 46 gives 46 minutes.
        if (hours > 0 && rem == 0) return Msg.tr("time.span.hours", hours);
        if (hours > 0) return hoursMinutes(hours, rem);
        return minutes(minutes);
    }
}
