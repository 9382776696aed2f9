// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.instance.reward;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A reward held for a player until they can receive it.
 *
 * @param kind  what it is
 * @param id    the command line (for {@link Kind#COMMAND})
 * @param label what to call it in messages, or null
 */
public record InstanceReward(@Nonnull Kind kind, @Nonnull String id, @Nullable String label) {

    public enum Kind {
        /** A console command line, run when the player is back. */
        COMMAND
    }

    public InstanceReward {
        id = id == null ? "" : id;
    }

    @Nonnull
    public static InstanceReward command(@Nonnull String command, @Nullable String label) {
        return new InstanceReward(Kind.COMMAND, command, label);
    }
}
