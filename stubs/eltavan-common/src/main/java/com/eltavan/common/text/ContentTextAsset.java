// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.text;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Content-text helpers: authored translation args with {@code @sentinel} placeholders. */
public final class ContentTextAsset {

    private ContentTextAsset() {}

    /**
     * The authored args as message args: an arg starting with {@code @} is passed to {@code sentinels} and
     * replaced by its answer; when that answer is null (an unknown sentinel) the arg stays as written, as do
     * plain args. A null list gives no args.
     */
    @Nonnull
    public static Object[] expand(@Nullable List<String> rawArgs, @Nonnull Function<String, Object> sentinels) {
        if (rawArgs == null || rawArgs.isEmpty()) return new Object[0];
        Object[] out = new Object[rawArgs.size()];
        for (int i = 0; i < out.length; i++) {
            String raw = rawArgs.get(i);
            Object value = null;
            if (raw != null && raw.startsWith("@")) value = sentinels.apply(raw.trim());
            out[i] = value != null ? value : (raw == null ? "" : raw);
        }
        return out;
    }
}
