// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.i18n;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Translation keys authored in content (titles, descriptions, objective text). An authored key is used as
 * written when the server knows it; otherwise it may be a short key under the shared content namespace
 * ({@value #NAMESPACE}).
 */
public final class ContentKeys {

    /** Prefix of the shared library's own lang keys. */
    public static final String NAMESPACE = "ziggfreedcommon.";

    private ContentKeys() {}

    /** The registered full key an authored key stands for (the trimmed key itself when none is registered). */
    @Nonnull
    public static String resolved(@Nonnull String key) {
        String k = key.trim();
        if (LangCatalog.has(k)) return k;
        if (!k.startsWith(NAMESPACE) && LangCatalog.has(NAMESPACE + k)) return NAMESPACE + k;
        return k;
    }

    /** Whether the authored key resolves to a registered translation. */
    public static boolean known(@Nullable String key) {
        return key != null && !key.isBlank() && LangCatalog.has(resolved(key));
    }

    /** The translation message of an authored key with positional args. */
    @Nonnull
    public static Message tr(@Nonnull String key, @Nonnull Object... args) {
        return Msg.key(resolved(key), args);
    }
}
