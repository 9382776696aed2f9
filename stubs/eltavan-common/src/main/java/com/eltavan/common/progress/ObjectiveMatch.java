// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Matching of an observed event (target, qualifier, zone) against an objective. */
public final class ObjectiveMatch {

    private ObjectiveMatch() {}

    /** Blank targets (and an empty list) match anything; otherwise the target or any list entry must match. */
    public static boolean matches(@Nullable String target, @Nullable List<String> targets, @Nullable MatchMode matchMode,
                                  @Nullable String qualifier, @Nullable List<String> qualifiers,
                                  @Nullable MatchMode qualifierMatchMode,
                                  @Nonnull String eventTarget, @Nullable String eventQualifier) {
        MatchMode mode = matchMode == null ? MatchMode.EXACT : matchMode;
        boolean named = target != null && !target.isBlank();
        boolean anyListed = false;
        boolean hit = named && targetMatches(target, mode, eventTarget);
        if (targets != null) {
            for (String t : targets) {
                if (t == null || t.isBlank()) continue;
                anyListed = true;
                if (!hit && targetMatches(t, mode, eventTarget)) hit = true;
            }
        }
        if ((named || anyListed) && !hit) return false;
        MatchMode qmode = qualifierMatchMode == null ? MatchMode.EXACT : qualifierMatchMode;
        boolean qNamed = qualifier != null && !qualifier.isBlank();
        boolean qListed = false;
        boolean qHit = qNamed && qualifierMatches(qualifier, qmode, eventQualifier);
        if (qualifiers != null) {
            for (String q : qualifiers) {
                if (q == null || q.isBlank()) continue;
                qListed = true;
                if (!qHit && qualifierMatches(q, qmode, eventQualifier)) qHit = true;
            }
        }
        return !(qNamed || qListed) || qHit;
    }

    /** A blank target matches every identifier; {@code *} does too. */
    public static boolean targetMatches(@Nullable String target, @Nullable MatchMode matchMode, @Nullable String identifier) {
        if (target == null || target.isBlank() || "*".equals(target.trim())) return true;
        if (identifier == null) return false;
        return (matchMode == null ? MatchMode.EXACT : matchMode).matches(target.trim(), identifier);
    }

    /** Exact, case-insensitive qualifier match; a blank objective qualifier accepts any event. */
    public static boolean qualifierMatches(@Nullable String objectiveQualifier, @Nullable String eventQualifier) {
        return qualifierMatches(objectiveQualifier, MatchMode.EXACT, eventQualifier);
    }

    public static boolean qualifierMatches(@Nullable String objectiveQualifier, @Nullable MatchMode matchMode,
                                           @Nullable String eventQualifier) {
        if (objectiveQualifier == null || objectiveQualifier.isBlank()) return true;
        if (eventQualifier == null || eventQualifier.isBlank()) return false;
        return (matchMode == null ? MatchMode.EXACT : matchMode).matches(objectiveQualifier.trim(), eventQualifier.trim());
    }

    /** No zone on the objective accepts any place; otherwise the event must carry a zone that the token names. */
    public static boolean zoneMatches(@Nullable String specZone, @Nullable ZoneRef eventZone) {
        if (specZone == null || specZone.isBlank()) return true;
        return eventZone != null && eventZone.matches(specZone);
    }

    /** The objective's targets and qualifiers against one event (no zone). */
    public static boolean matches(@Nonnull ObjectiveDef def, @Nonnull String eventTarget, @Nullable String eventQualifier) {
        return matches(def.target(), def.targets(), def.matchMode(), def.qualifier(), def.qualifiers(),
                def.qualifierMatchMode(), eventTarget, eventQualifier);
    }

    /** The whole objective against one event. */
    public static boolean matches(@Nonnull ObjectiveDef def, @Nonnull String eventTarget, @Nullable String eventQualifier,
                                  @Nullable ZoneRef zone) {
        return matches(def, eventTarget, eventQualifier) && zoneMatches(def.zone(), zone);
    }
}
