// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.validation;

import java.util.Collection;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Counting, summarising and logging of a validator's findings. */
public final class ValidationReport {

    private ValidationReport() {}

    /** Number of findings at {@code severity}; null findings are skipped. */
    public static int count(@Nullable Collection<Finding> findings, @Nonnull Severity severity) {
        if (findings == null) return 0;
        int n = 0;
        for (Finding f : findings) {
            if (f != null && f.severity() == severity) n++;
        }
        return n;
    }

    /** Errors plus warnings. */
    public static int problemCount(@Nullable Collection<Finding> findings) {
        return count(findings, Severity.ERROR) + count(findings, Severity.WARNING);
    }

    /** One line: {@code label: OK} or {@code label: 2 error(s), 1 warning(s), 3 info}. */
    @Nonnull
    public static String summarize(@Nonnull String label, @Nullable Collection<Finding> findings) {
        int errors = count(findings, Severity.ERROR);
        int warnings = count(findings, Severity.WARNING);
        int infos = count(findings, Severity.INFO);
        if (errors + warnings + infos == 0) return label + ": OK";
        StringBuilder sb = new StringBuilder(label).append(": ");
        sb.append(errors).append(" error(s), ").append(warnings).append(" warning(s)");
        if (infos > 0) sb.append(", ").append(infos).append(" info");
        return sb.toString();
    }

    /** Logs every finding prefixed with the label: problems to {@code warn}, the rest to {@code info}. */
    public static void logAll(@Nonnull String label, @Nullable Collection<Finding> findings,
                              @Nonnull Consumer<String> warn, @Nonnull Consumer<String> info) {
        if (findings == null) return;
        for (Finding f : findings) {
            if (f == null) continue;
            String line = label + " " + f.format();
            if (f.severity().isProblem()) warn.accept(line);
            else info.accept(line);
        }
    }
}
