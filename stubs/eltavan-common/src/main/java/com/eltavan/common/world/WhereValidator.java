// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.world;

import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Where-selector checks: the view of a loaded world that {@code Where} selectors are matched against. */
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
}
