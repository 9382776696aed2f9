package com.eltavan.mmoskilltree.pages;

import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.mmoskilltree.config.ClassesConfig;
import com.eltavan.mmoskilltree.pages.classes.ClassHubPage;
import com.eltavan.mmoskilltree.pages.skill.ViewXpPage;

import javax.annotation.Nonnull;

/**
 * Picks the page the menu lands on: the class hub when classes are available, otherwise the skill
 * XP view.
 */
public final class MenuShellFactory {

    private MenuShellFactory() {
    }

    @Nonnull
    public static InteractiveCustomUIPage<?> getActiveLanding(@Nonnull PlayerRef playerRef) {
        // Checked on every call, so the landing follows the current classes availability rather
        // than the state at startup.
        if (ClassesConfig.getInstance().isAvailable()) {
            return new ClassHubPage(playerRef);
        }
        return new ViewXpPage(playerRef);
    }
}
