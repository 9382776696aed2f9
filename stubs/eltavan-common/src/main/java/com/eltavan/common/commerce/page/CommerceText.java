// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.page;

import com.eltavan.common.commerce.asset.CommerceTextAsset;
import com.eltavan.common.i18n.Msg;
import com.eltavan.common.text.ContentTextAsset;
import com.hypixel.hytale.server.core.Message;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Authored commerce text to messages. */
public final class CommerceText {

    private CommerceText() {}

    /**
     * The title: the title key with its arguments ({@code @...} arguments resolved through {@code args}), else
     * {@code fallback}.
     */
    @Nonnull
    public static Message title(@Nullable CommerceTextAsset text, @Nullable Function<String, Object> args,
                                @Nonnull Message fallback) {
        if (text == null || text.titleKey() == null) return fallback;
        Function<String, Object> resolve = args == null ? a -> null : a -> args.apply(a.substring(1));
        return Msg.key(text.titleKey(), ContentTextAsset.expand(text.titleArgs(), resolve));
    }

    /** The flavor line, or null when none is authored. */
    @Nullable
    public static Message flavor(@Nullable CommerceTextAsset text, @Nullable Function<String, Object> args) {
        if (text == null || text.flavorKey() == null) return null;
        Function<String, Object> resolve = args == null ? a -> null : a -> args.apply(a.substring(1));
        return Msg.key(text.flavorKey(), ContentTextAsset.expand(text.titleArgs(), resolve));
    }

    /** A refresh countdown: "2d 3h", "3h 4m", "4m" or "<1m". */
    @Nonnull
    public static Message countdown(long millis) {
        long minutes = Math.max(0L, millis) / 60_000L;
        long days = minutes / 1440L, hours = (minutes % 1440L) / 60L, mins = minutes % 60L;
        if (days > 0) return Msg.raw(days + "d " + hours + "h");
        if (hours > 0) return Msg.raw(hours + "h " + mins + "m");
        return Msg.raw(mins > 0 ? mins + "m" : "<1m");
    }
}
