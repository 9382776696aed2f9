// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.runtime;

/** The two progression systems a host can switch off. */
public enum ProgressionSystem {
    QUEST,
    ACHIEVEMENT
}
