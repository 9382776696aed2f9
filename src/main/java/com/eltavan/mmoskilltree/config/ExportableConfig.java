package com.eltavan.mmoskilltree.config;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The set of configuration files that can be exported. Each entry maps onto a single JSON file named after its
 * file stem.
 */
public enum ExportableConfig {

    WHITE_LABEL("white-label"),
    CUSTOM_SKILLS("custom-skills"),
    SKILL_CONFIG("skill-config"),
    WORLD_RULES("world-rules"),
    POWER_LEVEL("power-level"),
    XP_MAPS("xp-maps"),
    COMBAT_TEXT("combat-text"),
    FEEDBACK("feedback"),
    MOB_KILL_XP("mob-kill-xp"),
    MOB_DROP_COMMANDS("mob-drop-commands"),
    BONUS_DROPS("bonus-drops"),
    ITEM_REQUIREMENTS("item-requirements"),
    ACTION_REQUIREMENTS("action-requirements"),
    SKILL_TREE("skill-tree"),
    COMMAND_REWARDS("command-rewards"),
    XP_TOKENS("xp-tokens"),
    MASTERY("mastery"),
    REWARD_ICONS("reward-icons"),
    HUD_LAYOUT("hud-layout"),
    QUESTS("quests"),
    ACHIEVEMENTS("achievements"),
    BOOST_TEMPLATES("boost-templates"),
    INTEGRATIONS("integrations"),
    ABILITY_SETTINGS("ability-settings"),
    ABILITY_OVERRIDES("ability-overrides");

    private final String fileStem;

    ExportableConfig(@Nonnull String fileStem) {
        this.fileStem = fileStem;
    }

    /** File stem without extension, e.g. {@code "xp-maps"} -> {@code xp-maps.json}. */
    @Nonnull
    public String getFileStem() {
        return fileStem;
    }

    @Nonnull
    public String getFileName() {
        // Full file name, e.g. "mob-kill-xp" gives "mob-kill-xp.json".
        return fileStem + ".json";
    }

    /** Lang key for the configuration's display label. */
    @Nonnull
    public String labelKey() {
        // Hyphens become underscores so the key matches lang-key style, e.g. "xp-maps" gives
        // "ui.presets.config.xp_maps".
        return "ui.presets.config." + fileStem.replace('-', '_');
    }

    /**
     * Case-insensitive lookup by stem, so "XP-MAPS" resolves to XP_MAPS; null, empty or unknown
     * stems return null, never throw.
     */
    @Nullable
    public static ExportableConfig fromFileStem(@Nullable String stem) {
        if (stem == null || stem.isEmpty()) {
            return null;
        }
        for (ExportableConfig config : values()) {
            if (config.fileStem.equalsIgnoreCase(stem)) {
                return config;
            }
        }
        return null;
    }
}
