// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.validation;

/** How serious a validation finding is; ERROR and WARNING count as problems. */
public enum Severity {
    ERROR,
    WARNING,
    INFO;

    /** True for the severities that count as problems. */
    public boolean isProblem() {
        return this != INFO;
    }
}
