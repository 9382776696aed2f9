// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A registered objective kind. {@code valueBased} kinds track the highest value seen instead of summing amounts;
 * {@code questProducible} kinds may be authored in quests. {@link #presentation()} carries the kind's text key.
 */
public record ObjectiveKind(@Nonnull String id, @Nonnull String owner, boolean valueBased, boolean questProducible,
                            @Nonnull Presentation presentation) {

    /** How the kind is shown: its lang key ({@code ziggfreedcommon.progress.kind.<id>} by default). */
    public record Presentation(@Nullable String textKey) {
        @Nonnull
        public static Presentation defaultFor(@Nonnull String kindId) {
            return new Presentation("ziggfreedcommon.progress.kind." + kindId.toLowerCase(Locale.ROOT));
        }
    }
}
