/*
 * Holds the fixed string keys by which a pack control file names one of this mod's content types.
 * Each value is the lowercase, separator-free form of the type's name, and callers such as the
 * quest compat layer pass one to PackControlRegistry to ask whether that type is in replace mode.
 */
package com.eltavan.mmoskilltree.asset;

/**
 * The content-type names this mod's content types are known by in {@link PackControlRegistry}; a pack control file
 * targets one by this string.
 */
public final class PackContentType {

    /**
     * Quests and their templates are distinct keys, so a control file targets each one separately;
     * the same split holds for achievements and command rewards.
     */
    public static final String QUESTS = "quests";
    public static final String QUEST_TEMPLATE = "questtemplate";

    public static final String ACHIEVEMENTS = "achievements";
    public static final String ACHIEVEMENT_TEMPLATE = "achievementtemplate";

    public static final String XP_MAPS = "xpmaps";

    public static final String MOB_KILL_XP = "mobkillxp";

    public static final String ITEM_REQUIREMENTS = "itemrequirements";
    public static final String ACTION_REQUIREMENTS = "actionrequirements";

    public static final String BOOST_TEMPLATES = "boosttemplates";

    public static final String COMMAND_REWARDS = "commandrewards";
    public static final String COMMAND_REWARD_TEMPLATE = "commandrewardtemplate";

    public static final String UI_THEME = "uitheme";
    public static final String WORLD_RULES = "worldrules";
    public static final String POWER_LEVEL = "powerlevel";

    public static final String ABILITIES = "abilities";

    public static final String MODIFIER_CLAMPS = "modifierclamps";

    public static final String ITEM_ABILITY_GRANTS = "itemabilitygrants";

    public static final String CUSTOM_SKILLS = "customskills";

    private PackContentType() {}
}
