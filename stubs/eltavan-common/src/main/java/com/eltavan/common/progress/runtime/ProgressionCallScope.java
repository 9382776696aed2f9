// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.runtime;

import com.eltavan.common.subject.Subject;

import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;

/** Wraps each quest or achievement call the runtime makes for a subject (a host publishes its own context around it). */
public interface ProgressionCallScope {

    /** Runs nothing around the body. */
    ProgressionCallScope NONE = new ProgressionCallScope() {
        @Override
        public <T> T around(@Nonnull Subject subject, @Nonnull Function<Subject, T> body) {
            return body.apply(subject);
        }
    };

    <T> T around(@Nonnull Subject subject, @Nonnull Function<Subject, T> body);

    default void run(@Nonnull Subject subject, @Nonnull Consumer<Subject> body) {
        around(subject, s -> {
            body.accept(s);
            return null;
        });
    }
}
