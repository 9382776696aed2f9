// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Where an event happened: the world and, when known, the named zone inside it. */
public record ZoneRef(@Nullable String world, @Nullable String zone) {

    /** Whether an authored zone token ({@code zone}, {@code world} or {@code world:zone}) names this place. */
    public boolean matches(@Nonnull String token) {
        String t = token.trim();
        int colon = t.indexOf(':');
        if (colon > 0) {
            return t.substring(0, colon).equalsIgnoreCase(world) && t.substring(colon + 1).equalsIgnoreCase(zone);
        }
        return t.equalsIgnoreCase(zone) || t.equalsIgnoreCase(world);
    }
}
