// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.runtime;

import javax.annotation.Nonnull;

/** Reacts to every {@link Moment} the shared producers publish. */
@FunctionalInterface
public interface MomentListener {
    void react(@Nonnull Moment moment);
}
