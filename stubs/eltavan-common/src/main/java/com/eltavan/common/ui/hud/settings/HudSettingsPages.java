// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.hud.settings;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Entry point of the HUD settings pages (the shared bar panel's switch and placement). */
public final class HudSettingsPages {

    private static final Logger LOG = Logger.getLogger(HudSettingsPages.class.getName());

    @Nullable
    private static volatile Supplier<HudSettingsDeps> deps;

    private HudSettingsPages() {
    }

    /** Installs the consumer's deps; asked again each time a page opens. */
    public static void deps(@Nullable Supplier<HudSettingsDeps> supplier) {
        deps = supplier;
    }

    /** The consumer's deps, or {@link HudSettingsDeps#DEFAULT} when none are installed or they fail. */
    @Nonnull
    static HudSettingsDeps resolvedDeps() {
        Supplier<HudSettingsDeps> s = deps;
        if (s == null) return HudSettingsDeps.DEFAULT;
        try {
            HudSettingsDeps d = s.get();
            return d != null ? d : HudSettingsDeps.DEFAULT;
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "The HUD settings deps could not be built", e);
            return HudSettingsDeps.DEFAULT;
        }
    }

    /** Opens the settings page for the player; false when the audience refuses or there is no PlayerRef. */
    public static boolean open(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull Player player) {
        if (!resolvedDeps().audience().allows(store, ref, player)) return false;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) return false;
        player.getPageManager().openCustomPage(ref, store, new HudSettingsPage(playerRef));
        return true;
    }
}
