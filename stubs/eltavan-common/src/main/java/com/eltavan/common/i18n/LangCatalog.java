// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.i18n;

import com.hypixel.hytale.server.core.modules.i18n.I18nModule;

import javax.annotation.Nullable;

/** Which translation keys are registered with the server (looked up in its default language). */
public final class LangCatalog {

    private LangCatalog() {}

    /** Whether {@code fullKey} has a text in the server's default language. */
    public static boolean has(@Nullable String fullKey) {
        return text(fullKey) != null;
    }

    /** The default-language text of {@code fullKey}, or null. */
    @Nullable
    public static String text(@Nullable String fullKey) {
        if (fullKey == null || fullKey.isBlank()) return null;
        try {
            return I18nModule.get().getMessage(I18nModule.DEFAULT_LANGUAGE, fullKey.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
