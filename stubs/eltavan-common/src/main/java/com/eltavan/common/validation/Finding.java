// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.validation;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One content-validation result: its severity, a stable code, a readable message, the id of the content
 * that caused it and the domain (validator) that reported it.
 */
public record Finding(@Nonnull Severity severity, @Nonnull String code, @Nonnull String message,
                      @Nullable String sourceId, @Nonnull String domain) {

    @Nonnull
    public static Finding error(@Nonnull String domain, @Nonnull String code, @Nonnull String message,
                                @Nullable String sourceId) {
        return new Finding(Severity.ERROR, code, message, sourceId, domain);
    }

    @Nonnull
    public static Finding warning(@Nonnull String domain, @Nonnull String code, @Nonnull String message,
                                  @Nullable String sourceId) {
        return new Finding(Severity.WARNING, code, message, sourceId, domain);
    }

    @Nonnull
    public static Finding info(@Nonnull String domain, @Nonnull String code, @Nonnull String message,
                               @Nullable String sourceId) {
        return new Finding(Severity.INFO, code, message, sourceId, domain);
    }

    /** One log line: {@code [SEVERITY] CODE (source): message}. */
    @Nonnull
    public String format() {
        String src = sourceId == null || sourceId.isEmpty() ? "" : " (" + sourceId + ")";
        return "[" + severity + "] " + code + src + ": " + message;
    }
}
