// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.world;

import com.eltavan.common.validation.Finding;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Checks authored {@code Where} selectors against the worlds that are loaded. */
public final class WhereValidator {

    /** A loaded world as a selector sees it: its name and gameplay config id. */
    public record LoadedWorld(@Nonnull String name, @Nullable String gameplayConfig) {

        @Nonnull
        public static LoadedWorld of(@Nonnull World world) {
            return new LoadedWorld(world.getName(),
                    world.getWorldConfig() == null ? null : world.getWorldConfig().getGameplayConfig());
        }

        /** Whether a selector (null = everywhere) matches this world. */
        public boolean matches(@Nullable WorldSelector where) {
            return where == null || where.match(name, gameplayConfig) != null;
        }
    }

    private WhereValidator() {}

    /** The worlds loaded right now. */
    @Nonnull
    public static List<LoadedWorld> loadedWorlds() {
        List<LoadedWorld> out = new ArrayList<>();
        for (World w : Universe.get().getWorlds().values()) out.add(LoadedWorld.of(w));
        return out;
    }

    /** A warning when a non-blank selector matches none of the given worlds. */
    @Nonnull
    public static List<Finding> check(@Nonnull String domain, @Nonnull String sourceId, @Nullable WorldSelector where,
                                      @Nonnull Collection<LoadedWorld> worlds) {
        if (where == null || where.isBlank() || worlds.isEmpty()) return List.of();
        for (LoadedWorld w : worlds) if (w.matches(where)) return List.of();
        return List.of(Finding.warning(domain, "WHERE_MATCHES_NO_WORLD",
                "'" + sourceId + "' is limited to worlds " + where + ", but none of the loaded worlds matches", sourceId));
    }
}
