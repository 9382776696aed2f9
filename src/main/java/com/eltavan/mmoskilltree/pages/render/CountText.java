package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.mmoskilltree.i18n.Msg;

import javax.annotation.Nonnull;

/**
 * Integer-count formatting — {@code 3/10} (no spaces) and {@code 3 / 10}
 * (spaced) — built as a {@link Message} from {@link Msg#num} numbers and a
 * {@link Msg#raw} separator.
 */
public final class CountText {

    private CountText() {}

    /**
     * {@code current/total} with no spaces.
     */
    @Nonnull
    public static Message of(long current, long total) {
        // For example 3 and 10 give "3/10".
        return glued(current, "/", total);
    }

    /**
     * {@code current / total} with spaces.
     */
    @Nonnull
    public static Message spaced(long current, long total) {
        // For example 3 and 10 give "3 / 10".
        return glued(current, " / ", total);
    }

    @Nonnull
    private static Message glued(long current, @Nonnull String glue, long total) {
        // Numbers go through Msg.num and only the separator is raw, so the digits are formatted as
        // numbers.
        return Msg.join(Msg.num(current), Msg.raw(glue), Msg.num(total));
    }
}
