package com.eltavan.mmoskilltree.pages.quest;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.objectives.hud.TrackedQuestHudDeps;
import com.eltavan.common.objectives.hud.TrackedQuestHuds;
import com.eltavan.common.settings.PlayerSettings;
import com.eltavan.common.settings.SurfaceRules;
import com.eltavan.common.subject.Subject;
import com.eltavan.common.ui.hud.HudPosition;
import com.eltavan.mmoskilltree.config.HudLayoutConfig;
import com.eltavan.mmoskilltree.quest.MmoQuestSubject;
import com.eltavan.mmoskilltree.world.WorldScope;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * MMO wiring for the shared tracked-quest HUD ({@link TrackedQuestHudDeps}): the position
 * (defaulting to {@link TrackedQuestHudDeps#DEFAULT_POSITION}) and the global on/off switch,
 * both kept in {@link HudLayoutConfig}, the per-world audience gate, and the per-player
 * {@link PlayerSettings} show toggle.
 */
public final class MmoQuestHudDeps {

    /** Layout key — one {@link HudPosition} + one enabled flag, shared by every viewer. */
    public static final String LAYOUT_KEY = "mmoskilltree:quest_tracker";

    private static volatile TrackedQuestHudDeps deps;

    private MmoQuestHudDeps() {
    }

    /** Install the deps override. */
    public static void register() {
        // A supplier is registered, so the deps are built on first use by the HUD engine.
        TrackedQuestHuds.deps(MmoQuestHudDeps::get);
    }

    /** Built lazily on first use. */
    @Nonnull
    public static synchronized TrackedQuestHudDeps get() {
        // Built once under the class lock, and never reset after that.
        if (deps == null) {
            deps = TrackedQuestHudDeps.builder()
                    .position(MmoQuestHudDeps::position)
                    .enabled(MmoQuestHudDeps::isEnabled)
                    .audience(MmoQuestHudDeps::wantsHud)
                    .build();
        }
        return deps;
    }

    /** The live position (defaulting to {@link TrackedQuestHudDeps#DEFAULT_POSITION}). */
    @Nonnull
    public static HudPosition position() {
        // Falls back to the engine default when no position is stored under LAYOUT_KEY.
        return HudLayoutConfig.getInstance().getPosition(LAYOUT_KEY, TrackedQuestHudDeps.DEFAULT_POSITION);
    }

    /** Persist a position + move every online viewer's quest HUD to it. */
    public static void setPosition(@Nonnull HudPosition position) {
        // Saved first, so that viewers who come online later and read position() get the new spot.
        HudLayoutConfig.getInstance().setPosition(LAYOUT_KEY, position);
        TrackedQuestHuds.refreshPositionForAllOnline(position);
    }

    /** The global on/off switch (layout config; default ON). */
    public static boolean isEnabled() {
        // A missing flag counts as enabled.
        return HudLayoutConfig.getInstance().isEnabled(LAYOUT_KEY, true);
    }

    /** Persist the on/off switch + repaint every online viewer. */
    public static void setEnabled(boolean enabled) {
        // Saved before the repaint, so that the repaint reads the new value through isEnabled().
        HudLayoutConfig.getInstance().setEnabled(LAYOUT_KEY, enabled);
        TrackedQuestHuds.repaintAllOnline();
    }

    /**
     * A world whose {@link WorldScope} rules disable abilities doesn't get the quest HUD.
     * Non-MMO subjects, and subjects without a store, always get it.
     */
    private static boolean wantsHud(@Nonnull Subject subject) {
        MmoQuestSubject mmo = MmoQuestSubject.of(subject);
        if (mmo == null) {
            return true;
        }
        Store<EntityStore> store = mmo.store();
        // The quest HUD follows the world's abilities switch, not a quest-specific rule.
        return store == null || WorldScope.rulesFor(store).abilitiesEnabled();
    }

    // -------------------------------- per-player setting ---------------------------------------

    /**
     * Persist one player's preference for the quest-tracker HUD surface through
     * {@link PlayerSettings#setShown}, unless the surface's show setting is locked.
     *
     * @return true if the setting was written; false when the surface is locked.
     */
    public static boolean setPlayerShow(@Nonnull PlayerRef playerRef, boolean show) {
        // "Quest_Tracker" must be the same surface id in the rules lookup and in the write.
        return setPlayerShow(PlayerSettings.rules("Quest_Tracker"),
                shown -> PlayerSettings.setShown(playerRef, "Quest_Tracker", shown), show);
    }

    /**
     * Core of {@link #setPlayerShow(PlayerRef, boolean)} with the rules and the writer passed
     * in: a locked surface returns false without writing.
     */
    static boolean setPlayerShow(@Nonnull SurfaceRules rules, @Nonnull Consumer<Boolean> write, boolean show) {
        // A locked surface is refused before the writer runs, so nothing is stored.
        if (rules.showLocked()) {
            return false;
        }
        write.accept(show);
        return true;
    }
}
