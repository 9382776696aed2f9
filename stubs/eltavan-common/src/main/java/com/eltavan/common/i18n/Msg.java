// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.i18n;

import com.eltavan.common.util.NumberFormatter;
import com.hypixel.hytale.server.core.Message;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Message helpers: translation messages with positional ({@code {0}}, {@code {1}}, …) or named params,
 * raw and number text, joining and styling.
 */
public final class Msg {

    private Msg() {}

    /** The translation of {@code fullKey}; argument {@code i} fills the param named {@code i}. */
    @Nonnull
    public static Message key(@Nonnull String fullKey, @Nonnull Object... args) {
        Message m = Message.translation(fullKey);
        for (int i = 0; i < args.length; i++) param(m, Integer.toString(i), args[i]);
        return m;
    }

    /** The translation of {@code fullKey} with named params. */
    @Nonnull
    public static Message keyNamed(@Nonnull String fullKey, @Nonnull Map<String, Object> namedArgs) {
        Message m = Message.translation(fullKey);
        for (Map.Entry<String, Object> e : namedArgs.entrySet()) param(m, e.getKey(), e.getValue());
        return m;
    }

    @Nonnull
    public static Message raw(@Nullable String text) {
        return Message.raw(text);
    }

    /** A number with grouped thousands. */
    @Nonnull
    public static Message num(long value) {
        return Message.raw(NumberFormatter.grouped(value));
    }

    /** The parts separated by single spaces (for clauses of a sentence). */
    @Nonnull
    public static Message join(@Nonnull Message... parts) {
        Message out = Message.empty();
        boolean first = true;
        for (Message part : parts) {
            if (part == null) continue;
            if (!first) out.insert(" ");
            out.insert(part);
            first = false;
        }
        return out;
    }

    /** The parts one after another, with no separator. */
    @Nonnull
    public static Message cat(@Nonnull Message... parts) {
        Message out = Message.empty();
        for (Message part : parts) if (part != null) out.insert(part);
        return out;
    }

    @Nonnull
    public static Message bold(@Nonnull Message m) {
        return m.bold(true);
    }

    @Nonnull
    public static Message italic(@Nonnull Message m) {
        return m.italic(true);
    }

    /** {@code m} tinted with a hex colour such as {@code #FFAA00}. */
    @Nonnull
    public static Message color(@Nonnull Message m, @Nonnull String hex) {
        return m.color(hex);
    }

    private static void param(Message m, String name, @Nullable Object value) {
        if (value instanceof Message msg) m.param(name, msg);
        else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            m.param(name, ((Number) value).longValue());
        } else if (value instanceof Number n) m.param(name, n.doubleValue());
        else if (value instanceof Boolean b) m.param(name, b.booleanValue());
        else m.param(name, value == null ? "" : String.valueOf(value));
    }
}
