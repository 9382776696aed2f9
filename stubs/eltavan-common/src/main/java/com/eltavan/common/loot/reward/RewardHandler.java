// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.reward;

import com.eltavan.common.subject.Subject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Pays one reward kind. */
public interface RewardHandler {

    /** Pays {@code spec} to {@code subject}; true when it was delivered. */
    boolean grant(@Nonnull RewardSpec spec, @Nonnull Subject subject, @Nonnull String sourceId);

    /**
     * A command line that pays {@code spec} later (parked for an offline or full player), or null when this kind
     * cannot be replayed.
     */
    @Nullable
    default String retryCommand(@Nonnull RewardSpec spec, @Nonnull Subject subject, @Nonnull String sourceId) {
        return null;
    }
}
