package com.eltavan.mmoskilltree.i18n;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.i18n.ContentKeys;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves a phrase via an {@code explicit} key, then a {@code convention} key, else a raw
 * fallback string.
 */
public final class LocalizedText {

    private LocalizedText() {
    }

    /**
     * Resolve a phrase to a {@link Message}.
     *
     * @param explicitKey   authored key (may be null/empty)
     * @param conventionKey fallback key (may be null/empty)
     * @param rawFallback   text used raw when neither key resolves
     * @return the resolved {@link Message}, or {@code null} when neither key resolves and
     *         {@code rawFallback} is null/empty
     */
    @Nullable
    public static Message resolveMsg(@Nullable String explicitKey, @Nullable String conventionKey,
                                      @Nullable String rawFallback) {
        return resolveFormatMsg(explicitKey, conventionKey, rawFallback);
    }

    /**
     * Format-message variant of {@link #resolveMsg}: resolve {@code explicitKey}/{@code conventionKey}
     * and build the message via {@link Msg#key(String, Object...)} with the given args. Falls back to
     * {@code rawFallback} as a raw message only when neither key resolves.
     *
     * @param explicitKey   authored key (may be null/empty)
     * @param conventionKey fallback key (may be null/empty)
     * @param rawFallback   text used raw when neither key resolves
     * @param args          positional args for the resolved template
     * @return the formatted message, or {@code null} when neither key resolves and
     *         {@code rawFallback} is null/empty
     */
    @Nullable
    public static Message resolveFormatMsg(@Nullable String explicitKey, @Nullable String conventionKey,
                                            @Nullable String rawFallback, @Nonnull Object... args) {
        // The explicit key wins whenever it resolves; the convention key is tried only when it
        // doesn't.
        String id = pickId(explicitKey, conventionKey);
        if (id != null) {
            return Msg.key(id, args);
        }
        // With nothing to fall back on this returns null, and the args are dropped when the raw
        // text is used.
        return (rawFallback != null && !rawFallback.isEmpty()) ? Msg.raw(rawFallback) : null;
    }

    /**
     * @return true iff either key resolves to a registered id.
     */
    public static boolean has(@Nullable String explicitKey, @Nullable String conventionKey) {
        return pickId(explicitKey, conventionKey) != null;
    }

    @Nullable
    private static String pickId(@Nullable String explicitKey, @Nullable String conventionKey) {
        String id = registeredId(explicitKey);
        return id != null ? id : registeredId(conventionKey);
    }

    /**
     * Map a key to a registered id: {@code mmoskilltree.<key>} when {@link LocalizationConfig#hasKey}
     * knows it, else the {@link ContentKeys} id when that key is known, else null.
     */
    @Nullable
    private static String registeredId(@Nullable String key) {
        if (key == null || key.isEmpty()) return null;
        // LocalizationConfig keys take priority over ContentKeys, and the prefix is added here
        // because hasKey is given the bare key.
        if (LocalizationConfig.getInstance().hasKey(key)) return LocalizationConfig.I18N_KEY_PREFIX + key;
        return ContentKeys.known(key) ? ContentKeys.resolved(key) : null;
    }

}
