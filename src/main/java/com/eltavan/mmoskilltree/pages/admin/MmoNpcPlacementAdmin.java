package com.eltavan.mmoskilltree.pages.admin;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.npc.placement.admin.NpcPlacementAdminDeps;
import com.eltavan.common.npc.placement.admin.NpcPlacementAdminPages;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import javax.annotation.Nonnull;

/**
 * MMO's wiring onto the common NPC-placement admin pages
 * ({@link NpcPlacementAdminPages}). MMO supplies who may see them (its admin
 * permission), the theme re-tint, and the way back to its admin config page.
 */
public final class MmoNpcPlacementAdmin {

    private MmoNpcPlacementAdmin() {}

    /**
     * Built once on demand; volatile together with the synchronized getter lets any thread see the
     * finished instance.
     */
    private static volatile NpcPlacementAdminDeps deps;

    /** Hands the shared placement pages a supplier that builds the adapter lazily. */
    public static void register() {
        // Only a method reference is handed over, so building waits until the shared pages first
        // ask for it.
        NpcPlacementAdminPages.deps(MmoNpcPlacementAdmin::get);
    }

    @Nonnull
    private static synchronized NpcPlacementAdminDeps get() {
        if (deps == null) {
            deps = NpcPlacementAdminDeps.builder()
                .audience((store, ref, player) -> PermissionUtil.hasAdminPermission(player))
                .theme((cmd, template, frameSelectors) -> {
                    cmd.append(template);
                    ThemeRetint.applyTheme(cmd, ThemeRetint.frame(frameSelectors));
                })
                .back((store, ref, player) -> {
                    PlayerRef playerRef = PermissionUtil.playerRefOf(player);
                    if (playerRef == null) return false;
                    player.getPageManager().openCustomPage(ref, store, new AdminConfigPage(playerRef));
                    return true;
                })
                .build();
        }
        return deps;
    }
}
