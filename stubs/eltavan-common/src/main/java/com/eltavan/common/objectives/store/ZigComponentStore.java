// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.store;

import com.eltavan.common.objectives.runtime.ProgressionDefaults;
import com.eltavan.common.subject.Subject;

import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * The reads and writes the stores make on a subject's {@link ZigProgressComponent} (its handle of that type). A
 * subject without one reads as empty and drops writes; a write marks the subject dirty or asks for a flush.
 */
abstract class ZigComponentStore {

    /** {@code read} of the subject's component, or {@code empty} when it has none. */
    static <R> R read(@Nonnull Subject subject, R empty, @Nonnull Function<ZigProgressComponent, R> read) {
        ZigProgressComponent c = subject.handleAs(ZigProgressComponent.class);
        return c == null ? empty : read.apply(c);
    }

    /** Applies {@code write} to the subject's component, then flushes or marks it dirty; false when it has none. */
    static boolean write(@Nonnull Subject subject, boolean flush, @Nonnull Consumer<ZigProgressComponent> write) {
        ZigProgressComponent c = subject.handleAs(ZigProgressComponent.class);
        if (c == null) return false;
        write.accept(c);
        if (flush) ProgressionDefaults.flush(subject);
        else ProgressionDefaults.markDirty(subject);
        return true;
    }
}
