// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress;

/**
 * How one objective event is dispatched: {@link #FULL} counts every matching objective and publishes the event to
 * the tallies; {@link #OBJECTIVES_ONLY} counts objectives but keeps no tally; {@link #TARGETED_ONLY} counts only
 * objectives that name a target (so a catch-all objective is not credited twice by an alias dispatch).
 */
public record DispatchOptions(boolean targetedOnly, boolean tallies) {

    public static final DispatchOptions FULL = new DispatchOptions(false, true);
    public static final DispatchOptions OBJECTIVES_ONLY = new DispatchOptions(false, false);
    public static final DispatchOptions TARGETED_ONLY = new DispatchOptions(true, false);

    /** Whether an objective with this named target is counted under these options. */
    public boolean counts(ObjectiveDef objective) {
        return !targetedOnly || objective.hasTarget();
    }
}
