// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress;

import com.hypixel.hytale.server.core.Message;

import java.util.Locale;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Composes the display line of an objective. A plug-in may install its own composer (tried first; it returns null
 * when it has no phrasing); the neutral line is the authored key, else the kind's phrase with target and amount.
 */
public final class ObjectiveComposer {

    private static volatile BiFunction<ObjectiveDef, String, Message> installed;

    private ObjectiveComposer() {}

    public static void install(@Nullable BiFunction<ObjectiveDef, String, Message> composer) {
        installed = composer;
    }

    @Nonnull
    public static Message line(@Nonnull ObjectiveDef objective, @Nullable String textKey) {
        BiFunction<ObjectiveDef, String, Message> c = installed;
        if (c != null) {
            Message own = c.apply(objective, textKey);
            if (own != null) return own;
        }
        return neutral(objective, textKey);
    }

    /** The line without any installed composer. */
    @Nonnull
    public static Message neutral(@Nonnull ObjectiveDef objective, @Nullable String textKey) {
        if (textKey != null && !textKey.isBlank()) return Message.translation(textKey.trim());
        String target = objective.namedTarget();
        Message name = target.isEmpty() ? Message.translation("ziggfreedcommon.progress.target.any")
                : ObjectiveTargetNames.nameOrPretty(objective.kind(), target);
        return Message.translation("ziggfreedcommon.progress.kind." + objective.kind().toLowerCase(Locale.ROOT))
                .param("target", name)
                .param("amount", objective.amount());
    }
}
