// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.runtime;

import com.eltavan.common.subject.Subject;

import javax.annotation.Nonnull;

/** Whether a progression system is on for a subject. */
@FunctionalInterface
public interface ProgressionSystemGate {
    boolean enabled(@Nonnull ProgressionSystem system, @Nonnull Subject subject);
}
