/*
 * Registers two on/off switches, one for quests and one for achievements, with the shared switch
 * registry, and installs a lazily built dependency bundle for the shared progression admin pages.
 * Each switch reads and writes the SkillConfig singleton through lambdas. The bundle limits the
 * audience to players PermissionUtil accepts as admins. It themes a page by appending the template
 * and then retinting its frame selectors, and it sends the back action to AdminConfigPage. get is
 * reached only through the supplier that register hands to ProgressionAdminPages.
 */
package com.eltavan.mmoskilltree.pages.admin;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.objectives.admin.ProgressionAdminDeps;
import com.eltavan.common.objectives.admin.ProgressionAdminPages;
import com.eltavan.common.objectives.admin.SystemSwitch;
import com.eltavan.common.objectives.admin.SystemSwitches;
import com.eltavan.common.progress.runtime.ProgressionSystem;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import javax.annotation.Nonnull;

/**
 * Wires mmoskilltree's per-system enable switches (quests + achievements) into the shared AdminConfigPage
 * via ProgressionAdminPages. These flags are backed by SkillConfig (questsEnabled/achievementsEnabled).
 */
public final class MmoProgressionSwitches {

    /**
     * Owner key under which both switches are registered in SystemSwitches.
     */
    private static final String OWNER = "mmoskilltree";

    /**
     * Cached bundle, written only inside synchronized get; volatile so a built instance is visible
     * across threads.
     */
    private static volatile ProgressionAdminDeps deps;

    private MmoProgressionSwitches() {
    }

    /** Register mmoskilltree's two system toggles and the AdminConfigPage deps provider. */
    public static void register() {
        // The getter and setter lambdas call SkillConfig.getInstance() on every use, so the
        // switches follow the current config instance instead of one captured at registration.
        SystemSwitches.register(OWNER, new SystemSwitch[]{
                new SystemSwitch("mmoskilltree:quests", ProgressionSystem.QUEST,
                        Msg.tr("ui.admin.quests_label"), Msg.tr("ui.admin.quests_hint"),
                        () -> SkillConfig.getInstance().isQuestsEnabled(),
                        enabled -> SkillConfig.getInstance().setQuestsEnabled(enabled), 0),
                new SystemSwitch("mmoskilltree:achievements", ProgressionSystem.ACHIEVEMENT,
                        Msg.tr("ui.admin.achievements_label"), Msg.tr("ui.admin.achievements_hint"),
                        () -> SkillConfig.getInstance().isAchievementsEnabled(),
                        enabled -> SkillConfig.getInstance().setAchievementsEnabled(enabled), 1)
        });
        // A method reference is passed instead of a built object, so the bundle is built on its
        // first request rather than at registration.
        ProgressionAdminPages.deps(MmoProgressionSwitches::get);
    }

    /**
     * Synchronized so that concurrent first calls build and store exactly one bundle.
     */
    @Nonnull
    private static synchronized ProgressionAdminDeps get() {
        if (deps == null) {
            deps = ProgressionAdminDeps.builder()
                    .audience((store, ref, player) -> PermissionUtil.hasAdminPermission(player))
                    .theme((cmd, template, frameSelectors) -> {
                        cmd.append(template);
                        ThemeRetint.applyTheme(cmd, ThemeRetint.frame(frameSelectors));
                    })
                    .back((store, ref, player) -> {
                        PlayerRef playerRef = PermissionUtil.playerRefOf(player);
                        // With no resolvable PlayerRef the back handler opens nothing and reports
                        // false.
                        if (playerRef == null) return false;
                        player.getPageManager().openCustomPage(ref, store, new AdminConfigPage(playerRef));
                        return true;
                    })
                    .build();
        }
        return deps;
    }
}
