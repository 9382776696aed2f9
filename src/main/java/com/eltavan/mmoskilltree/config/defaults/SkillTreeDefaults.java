package com.eltavan.mmoskilltree.config.defaults;
import com.eltavan.mmoskilltree.integration.IntegrationDomain;
import com.eltavan.mmoskilltree.integration.IntegrationRegistry;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Builds the built-in skill trees. Each skill's nodes are created anew from the milestone levels
 * passed in, so callers get a new list on every call.
 */
public class SkillTreeDefaults {

    // Adds the tier only when a milestone level is configured for it.
    private static void addTier(List<SkillTreeNode> nodes, List<Integer> milestones, int tier, int choicesRequired, List<SkillReward> rewards) {
        // Tiers are only dropped from the top. The defaults call this with tiers in ascending
        // order, so a milestone list of size n yields tiers 0 to n-1, each at
        // milestones.get(tier). A null list throws here.
        if (tier < milestones.size()) {
            nodes.add(new SkillTreeNode(tier, milestones.get(tier), choicesRequired, rewards));
        }
    }

    /**
     * Map.ofEntries rejects duplicate keys and nulls when the class is loaded, so adding a skill
     * with a repeated name fails at startup. Every key must be upper case to be reachable through
     * getDefaults.
     */
    private static final Map<String, Function<List<Integer>, List<SkillTreeNode>>> DEFAULTS = Map.ofEntries(
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("MINING", SkillTreeDefaults::getMiningDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("WOODCUTTING", SkillTreeDefaults::getWoodcuttingDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("EXCAVATION", SkillTreeDefaults::getExcavationDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("HARVESTING", SkillTreeDefaults::getHarvestingDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("FISHING", SkillTreeDefaults::getFishingDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("SWORDS", SkillTreeDefaults::getSwordsDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("DAGGERS", SkillTreeDefaults::getDaggersDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("POLEARMS", SkillTreeDefaults::getPolearmsDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("STAVES", SkillTreeDefaults::getStavesDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("AXES", SkillTreeDefaults::getAxesDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("BLUNT", SkillTreeDefaults::getBluntDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("ARCHERY", SkillTreeDefaults::getArcheryDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("UNARMED", SkillTreeDefaults::getUnarmedDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("DEFENSE", SkillTreeDefaults::getDefenseDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("ACROBATICS", SkillTreeDefaults::getAcrobaticsDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("CRAFTING", SkillTreeDefaults::getCraftingSkillDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("BUILDING", SkillTreeDefaults::getBuildingDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("MAGIC", SkillTreeDefaults::getMagicDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("ARTILLERY", SkillTreeDefaults::getArtilleryDefaults),
        Map.<String, Function<List<Integer>, List<SkillTreeNode>>>entry("ENCHANTING", SkillTreeDefaults::getEnchantingDefaults)
    );

    public static List<SkillTreeNode> getDefaults(String skillId, List<Integer> milestones) {
        // Keys are stored in upper case, so "mining" and "Mining" both match. Locale.ROOT keeps
        // the mapping independent of the default locale, which can turn "i" into a dotted capital
        // and miss every key containing I.
        Function<List<Integer>, List<SkillTreeNode>> fn = DEFAULTS.get(skillId.toUpperCase(Locale.ROOT));
        // An unknown id gives a fresh empty, mutable list rather than null. A null skillId throws
        // before this point.
        return fn != null ? fn.apply(milestones) : new ArrayList<>();
    }

    public static Set<String> getDefaultSkillIds() {
        // This is the map's own immutable key set, so adding or removing through it throws. Its
        // iteration order is unspecified.
        return DEFAULTS.keySet();
    }

    /**
     * Applies to any id, including ones with no tree. Null throws.
     */
    public static int getComboFinisherHitCountDefault(String skillId) {
        String id = skillId.toUpperCase(Locale.ROOT);
        if ("AXES".equals(id)) return 2;
        if ("SWORDS".equals(id)) return 3;
        // Any skill other than AXES and SWORDS, known or not, falls through to 4.
        return 4;
    }

    /**
     * The skill id is ignored. Every skill gets the same window.
     */
    public static long getComboWindowMsDefault(String skillId) {
        // 3000 ms, three seconds.
        return 3000L;
    }

    /**
     * Tiers 0 to 9 take their level from the milestone list. Tiers 0 to 3 need 1 choice, 4 to 7
     * need 2, and 8 and 9 need 3. Rewards that name "MINING" as the last argument are the XP and
     * luck ones. Stat rewards use the shorter constructor.
     */
    private static List<SkillTreeNode> getMiningDefaults(List<Integer> milestones) {
        List<SkillTreeNode> nodes = new ArrayList<>();
        // Reward ids are distinct within this tree, and each numbered series rises from tier to
        // tier. For example, luck goes 0.02, 0.05, 0.06 up to 0.22 at tier 9.
        addTier(nodes, milestones, 0, 1, List.of(
                new SkillReward("mining_xp_1", SkillRewardType.BONUS_XP, 0.03, null, null, "MINING"),
                new SkillReward("mining_luck_1", SkillRewardType.LUCK, 0.02, null, null, "MINING")
        ));
        addTier(nodes, milestones, 1, 1, List.of(
                new SkillReward("mining_health_1", SkillRewardType.STAT_HEALTH, 3.0, null, null),
                new SkillReward("mining_defense_1", SkillRewardType.STAT_DEFENSE, 0.01, null, null)
        ));
        addTier(nodes, milestones, 2, 1, List.of(
                new SkillReward("mining_xp_2", SkillRewardType.BONUS_XP, 0.08, null, null, "MINING"),
                new SkillReward("mining_luck_2", SkillRewardType.LUCK, 0.05, null, null, "MINING"),
                new SkillReward("mining_stamina_1", SkillRewardType.STAT_STAMINA, 1.0, null, null)
        ));
        addTier(nodes, milestones, 3, 1, List.of(
                new SkillReward("mining_health_2", SkillRewardType.STAT_HEALTH, 6.0, null, null),
                new SkillReward("mining_defense_2", SkillRewardType.STAT_DEFENSE, 0.02, null, null),
                new SkillReward("mining_luck_3", SkillRewardType.LUCK, 0.06, null, null, "MINING"),
                new SkillReward("mining_mana_regen_1", SkillRewardType.MANA_REGEN, 0.001, null, null)
        ));
        // From this tier on, two choices are required, and the tier offers four rewards, so a
        // player picks two of four.
        addTier(nodes, milestones, 4, 2, List.of(
                new SkillReward("mining_xp_3", SkillRewardType.BONUS_XP, 0.10, null, null, "MINING"),
                new SkillReward("mining_luck_4", SkillRewardType.LUCK, 0.08, null, null, "MINING"),
                new SkillReward("mining_health_3", SkillRewardType.STAT_HEALTH, 8.0, null, null),
                new SkillReward("mining_defense_3", SkillRewardType.STAT_DEFENSE, 0.03, null, null)
        ));
        addTier(nodes, milestones, 5, 2, List.of(
                new SkillReward("mining_luck_5", SkillRewardType.LUCK, 0.10, null, null, "MINING"),
                new SkillReward("mining_health_4", SkillRewardType.STAT_HEALTH, 9.0, null, null),
                new SkillReward("mining_stamina_2", SkillRewardType.STAT_STAMINA, 2.0, null, null),
                new SkillReward("mining_defense_4", SkillRewardType.STAT_DEFENSE, 0.04, null, null)
        ));
        addTier(nodes, milestones, 6, 2, List.of(
                new SkillReward("mining_xp_4", SkillRewardType.BONUS_XP, 0.12, null, null, "MINING"),
                new SkillReward("mining_luck_6", SkillRewardType.LUCK, 0.12, null, null, "MINING"),
                new SkillReward("mining_health_5", SkillRewardType.STAT_HEALTH, 11.0, null, null),
                new SkillReward("mining_defense_5", SkillRewardType.STAT_DEFENSE, 0.05, null, null),
                new SkillReward("mining_mana_1", SkillRewardType.STAT_MANA, 5.0, null, null)
        ));
        addTier(nodes, milestones, 7, 2, List.of(
                new SkillReward("mining_luck_7", SkillRewardType.LUCK, 0.15, null, null, "MINING"),
                new SkillReward("mining_health_6", SkillRewardType.STAT_HEALTH, 14.0, null, null),
                new SkillReward("mining_stamina_3", SkillRewardType.STAT_STAMINA, 3.0, null, null),
                new SkillReward("mining_defense_6", SkillRewardType.STAT_DEFENSE, 0.06, null, null),
                new SkillReward("mining_mana_2", SkillRewardType.STAT_MANA, 8.0, null, null)
        ));
        // The last two milestone tiers require three choices from six and seven rewards.
        addTier(nodes, milestones, 8, 3, List.of(
                new SkillReward("mining_xp_5", SkillRewardType.BONUS_XP, 0.18, null, null, "MINING"),
                new SkillReward("mining_luck_8", SkillRewardType.LUCK, 0.18, null, null, "MINING"),
                new SkillReward("mining_health_7", SkillRewardType.STAT_HEALTH, 16.0, null, null),
                new SkillReward("mining_defense_7", SkillRewardType.STAT_DEFENSE, 0.07, null, null),
                new SkillReward("mining_mana_3", SkillRewardType.STAT_MANA, 10.0, null, null),
                new SkillReward("mining_health_regen_1", SkillRewardType.HEALTH_REGEN, 0.002, null, null)
        ));
        addTier(nodes, milestones, 9, 3, List.of(
                new SkillReward("mining_xp_6", SkillRewardType.BONUS_XP, 0.22, null, null, "MINING"),
                new SkillReward("mining_luck_9", SkillRewardType.LUCK, 0.22, null, null, "MINING"),
                new SkillReward("mining_health_8", SkillRewardType.STAT_HEALTH, 20.0, null, null),
                new SkillReward("mining_stamina_4", SkillRewardType.STAT_STAMINA, 4.0, null, null),
                new SkillReward("mining_defense_8", SkillRewardType.STAT_DEFENSE, 0.08, null, null),
                new SkillReward("mining_mana_4", SkillRewardType.STAT_MANA, 15.0, null, null),
                new SkillReward("mining_health_regen_2", SkillRewardType.HEALTH_REGEN, 0.003, null, null)
        ));
        // Nodes 10 and 11 are added whatever the milestone list holds, with fixed levels 32 and 67
        // rather than milestones.get(10) and get(11). With 5 milestones this method returns tiers
        // 0 to 4 plus these two, 7 nodes in all. With none it still returns these two.
        nodes.add(new SkillTreeNode(10, 32, 1, List.of(
                new SkillReward("seismic_slam", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));
        // Node ids 10 and 11 follow the ten milestone tiers, so they stay distinct from tier
        // indices even when lower tiers are skipped.
        nodes.add(new SkillTreeNode(11, 67, 1, List.of(
                new SkillReward("prospectors_focus", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));
        // Nodes are in ascending id order only because tiers are added in sequence and the ability
        // nodes come last.
        return nodes;
    }

    /**
     * Same tier layout and choice counts as mining, with "WOODCUTTING" on the XP and luck rewards.
     */
    private static List<SkillTreeNode> getWoodcuttingDefaults(List<Integer> milestones) {
        List<SkillTreeNode> nodes = new ArrayList<>();
        addTier(nodes, milestones, 0, 1, List.of(
                new SkillReward("wood_xp_1", SkillRewardType.BONUS_XP, 0.03, null, null, "WOODCUTTING"),
                new SkillReward("wood_luck_1", SkillRewardType.LUCK, 0.02, null, null, "WOODCUTTING")
        ));
        addTier(nodes, milestones, 1, 1, List.of(
                new SkillReward("wood_health_1", SkillRewardType.STAT_HEALTH, 2.0, null, null),
                new SkillReward("wood_stamina_1", SkillRewardType.STAT_STAMINA, 1.0, null, null)
        ));
        addTier(nodes, milestones, 2, 1, List.of(
                new SkillReward("wood_xp_2", SkillRewardType.BONUS_XP, 0.08, null, null, "WOODCUTTING"),
                new SkillReward("wood_luck_2", SkillRewardType.LUCK, 0.05, null, null, "WOODCUTTING"),
                new SkillReward("wood_health_2", SkillRewardType.STAT_HEALTH, 5.0, null, null)
        ));
        addTier(nodes, milestones, 3, 1, List.of(
                new SkillReward("wood_stamina_2", SkillRewardType.STAT_STAMINA, 2.0, null, null),
                new SkillReward("wood_luck_3", SkillRewardType.LUCK, 0.06, null, null, "WOODCUTTING"),
                new SkillReward("wood_health_3", SkillRewardType.STAT_HEALTH, 6.0, null, null)
        ));
        addTier(nodes, milestones, 4, 2, List.of(
                new SkillReward("wood_xp_3", SkillRewardType.BONUS_XP, 0.10, null, null, "WOODCUTTING"),
                new SkillReward("wood_luck_4", SkillRewardType.LUCK, 0.08, null, null, "WOODCUTTING"),
                new SkillReward("wood_health_4", SkillRewardType.STAT_HEALTH, 8.0, null, null),
                new SkillReward("wood_stamina_3", SkillRewardType.STAT_STAMINA, 3.0, null, null)
        ));
        addTier(nodes, milestones, 5, 2, List.of(
                new SkillReward("wood_luck_5", SkillRewardType.LUCK, 0.10, null, null, "WOODCUTTING"),
                new SkillReward("wood_health_5", SkillRewardType.STAT_HEALTH, 9.0, null, null),
                new SkillReward("wood_stamina_4", SkillRewardType.STAT_STAMINA, 4.0, null, null),
                new SkillReward("wood_defense_1", SkillRewardType.STAT_DEFENSE, 0.02, null, null)
        ));
        addTier(nodes, milestones, 6, 2, List.of(
                new SkillReward("wood_xp_4", SkillRewardType.BONUS_XP, 0.12, null, null, "WOODCUTTING"),
                new SkillReward("wood_luck_6", SkillRewardType.LUCK, 0.12, null, null, "WOODCUTTING"),
                new SkillReward("wood_health_6", SkillRewardType.STAT_HEALTH, 10.0, null, null),
                new SkillReward("wood_stamina_5", SkillRewardType.STAT_STAMINA, 5.0, null, null),
                new SkillReward("wood_mana_1", SkillRewardType.STAT_MANA, 5.0, null, null)
        ));
        addTier(nodes, milestones, 7, 2, List.of(
                new SkillReward("wood_luck_7", SkillRewardType.LUCK, 0.15, null, null, "WOODCUTTING"),
                new SkillReward("wood_health_7", SkillRewardType.STAT_HEALTH, 13.0, null, null),
                new SkillReward("wood_stamina_6", SkillRewardType.STAT_STAMINA, 6.0, null, null),
                new SkillReward("wood_defense_2", SkillRewardType.STAT_DEFENSE, 0.03, null, null),
                new SkillReward("wood_mana_2", SkillRewardType.STAT_MANA, 8.0, null, null)
        ));
        addTier(nodes, milestones, 8, 3, List.of(
                new SkillReward("wood_xp_5", SkillRewardType.BONUS_XP, 0.18, null, null, "WOODCUTTING"),
                new SkillReward("wood_luck_8", SkillRewardType.LUCK, 0.18, null, null, "WOODCUTTING"),
                new SkillReward("wood_health_8", SkillRewardType.STAT_HEALTH, 15.0, null, null),
                new SkillReward("wood_stamina_7", SkillRewardType.STAT_STAMINA, 7.0, null, null),
                new SkillReward("wood_mana_3", SkillRewardType.STAT_MANA, 10.0, null, null),
                new SkillReward("wood_health_regen_1", SkillRewardType.HEALTH_REGEN, 0.002, null, null)
        ));
        addTier(nodes, milestones, 9, 3, List.of(
                new SkillReward("wood_xp_6", SkillRewardType.BONUS_XP, 0.22, null, null, "WOODCUTTING"),
                new SkillReward("wood_luck_9", SkillRewardType.LUCK, 0.22, null, null, "WOODCUTTING"),
                new SkillReward("wood_health_9", SkillRewardType.STAT_HEALTH, 18.0, null, null),
                new SkillReward("wood_stamina_8", SkillRewardType.STAT_STAMINA, 8.0, null, null),
                new SkillReward("wood_defense_3", SkillRewardType.STAT_DEFENSE, 0.04, null, null),
                new SkillReward("wood_mana_4", SkillRewardType.STAT_MANA, 15.0, null, null),
                new SkillReward("wood_health_regen_2", SkillRewardType.HEALTH_REGEN, 0.003, null, null)
        ));
        // As in mining, the two ability nodes use fixed levels 32 and 67 and are added even when
        // the milestone list is shorter than ten entries.
        nodes.add(new SkillTreeNode(10, 32, 1, List.of(
                new SkillReward("lumberjack_leap", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));
        nodes.add(new SkillTreeNode(11, 67, 1, List.of(
                new SkillReward("forest_warden", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));
        return nodes;
    }

    /**
     * Unlike mining and woodcutting, this tree has no ability nodes, so an empty milestone list
     * gives an empty list.
     */
    private static List<SkillTreeNode> getExcavationDefaults(List<Integer> milestones) {
        List<SkillTreeNode> nodes = new ArrayList<>();
        addTier(nodes, milestones, 0, 1, List.of(
                new SkillReward("exc_xp_1", SkillRewardType.BONUS_XP, 0.03, null, null, "EXCAVATION"),
                new SkillReward("exc_luck_1", SkillRewardType.LUCK, 0.02, null, null, "EXCAVATION")
        ));
        addTier(nodes, milestones, 1, 1, List.of(
                new SkillReward("exc_health_1", SkillRewardType.STAT_HEALTH, 3.0, null, null),
                new SkillReward("exc_defense_1", SkillRewardType.STAT_DEFENSE, 0.01, null, null)
        ));
        addTier(nodes, milestones, 2, 1, List.of(
                new SkillReward("exc_xp_2", SkillRewardType.BONUS_XP, 0.08, null, null, "EXCAVATION"),
                new SkillReward("exc_luck_2", SkillRewardType.LUCK, 0.06, null, null, "EXCAVATION"),
                new SkillReward("exc_stamina_1", SkillRewardType.STAT_STAMINA, 1.0, null, null)
        ));
        addTier(nodes, milestones, 3, 1, List.of(
                new SkillReward("exc_health_2", SkillRewardType.STAT_HEALTH, 6.0, null, null),
                new SkillReward("exc_defense_2", SkillRewardType.STAT_DEFENSE, 0.02, null, null),
                new SkillReward("exc_luck_3", SkillRewardType.LUCK, 0.07, null, null, "EXCAVATION")
        ));
        addTier(nodes, milestones, 4, 2, List.of(
                new SkillReward("exc_xp_3", SkillRewardType.BONUS_XP, 0.10, null, null, "EXCAVATION"),
                new SkillReward("exc_luck_4", SkillRewardType.LUCK, 0.09, null, null, "EXCAVATION"),
                new SkillReward("exc_health_3", SkillRewardType.STAT_HEALTH, 8.0, null, null),
                new SkillReward("exc_defense_3", SkillRewardType.STAT_DEFENSE, 0.03, null, null)
        ));
        addTier(nodes, milestones, 5, 2, List.of(
                new SkillReward("exc_luck_5", SkillRewardType.LUCK, 0.11, null, null, "EXCAVATION"),
                new SkillReward("exc_health_4", SkillRewardType.STAT_HEALTH, 9.0, null, null),
                new SkillReward("exc_stamina_2", SkillRewardType.STAT_STAMINA, 2.0, null, null),
                new SkillReward("exc_defense_4", SkillRewardType.STAT_DEFENSE, 0.04, null, null)
        ));
        addTier(nodes, milestones, 6, 2, List.of(
                new SkillReward("exc_xp_4", SkillRewardType.BONUS_XP, 0.12, null, null, "EXCAVATION"),
                new SkillReward("exc_luck_6", SkillRewardType.LUCK, 0.13, null, null, "EXCAVATION"),
                new SkillReward("exc_health_5", SkillRewardType.STAT_HEALTH, 11.0, null, null),
                new SkillReward("exc_defense_5", SkillRewardType.STAT_DEFENSE, 0.05, null, null),
                new SkillReward("exc_stamina_3", SkillRewardType.STAT_STAMINA, 3.0, null, null)
        ));
        addTier(nodes, milestones, 7, 2, List.of(
                new SkillReward("exc_luck_7", SkillRewardType.LUCK, 0.16, null, null, "EXCAVATION"),
                new SkillReward("exc_health_6", SkillRewardType.STAT_HEALTH, 14.0, null, null),
                new SkillReward("exc_stamina_4", SkillRewardType.STAT_STAMINA, 4.0, null, null),
                new SkillReward("exc_defense_6", SkillRewardType.STAT_DEFENSE, 0.06, null, null),
                new SkillReward("exc_mana_1", SkillRewardType.STAT_MANA, 5.0, null, null)
        ));
        addTier(nodes, milestones, 8, 3, List.of(
                new SkillReward("exc_xp_5", SkillRewardType.BONUS_XP, 0.18, null, null, "EXCAVATION"),
                new SkillReward("exc_luck_8", SkillRewardType.LUCK, 0.19, null, null, "EXCAVATION"),
                new SkillReward("exc_health_7", SkillRewardType.STAT_HEALTH, 16.0, null, null),
                new SkillReward("exc_defense_7", SkillRewardType.STAT_DEFENSE, 0.07, null, null),
                new SkillReward("exc_mana_2", SkillRewardType.STAT_MANA, 8.0, null, null),
                new SkillReward("exc_health_regen_1", SkillRewardType.HEALTH_REGEN, 0.002, null, null)
        ));
        addTier(nodes, milestones, 9, 3, List.of(
                new SkillReward("exc_xp_6", SkillRewardType.BONUS_XP, 0.22, null, null, "EXCAVATION"),
                new SkillReward("exc_luck_9", SkillRewardType.LUCK, 0.23, null, null, "EXCAVATION"),
                new SkillReward("exc_health_8", SkillRewardType.STAT_HEALTH, 19.0, null, null),
                new SkillReward("exc_stamina_5", SkillRewardType.STAT_STAMINA, 5.0, null, null),
                new SkillReward("exc_defense_8", SkillRewardType.STAT_DEFENSE, 0.08, null, null),
                new SkillReward("exc_mana_3", SkillRewardType.STAT_MANA, 12.0, null, null),
                new SkillReward("exc_health_regen_2", SkillRewardType.HEALTH_REGEN, 0.003, null, null)
        ));
        // Holds at most ten nodes, one per configured milestone up to tier 9.
        return nodes;
    }


    /**
     * Built-in skill trees, one builder per skill. Each builder adds tiers 0 to 9 through addTier in
     * ascending order, then appends its ability and passive nodes in the order written below.
     */

    // ===== Harvesting =====

    private static List<SkillTreeNode> getHarvestingDefaults(List<Integer> m) {
        // Every harvesting tier passes the same list m to addTier; only the reward list and the
        // trailing 1, 2 or 3 change. Nothing is appended to these reward lists, so they can stay
        // as List.of.
        List<SkillTreeNode> nodes = new ArrayList<>();
        // Skill-scoped rewards (BONUS_XP, LUCK) carry the skill name as their last argument, while
        // plain stat rewards use the five-argument form without it. Id suffixes count per stat
        // across tiers. harv_luck_n runs 1 to 9 because luck appears in every tier except 1, while
        // harv_xp_n only reaches 6 because XP skips several tiers.
        addTier(nodes, m, 0, 1, List.of(
                new SkillReward("harv_xp_1", SkillRewardType.BONUS_XP, 0.03, null, null, "HARVESTING"),
                new SkillReward("harv_luck_1", SkillRewardType.LUCK, 0.02, null, null, "HARVESTING")
        ));
        addTier(nodes, m, 1, 1, List.of(
                new SkillReward("harv_health_1", SkillRewardType.STAT_HEALTH, 2.0, null, null),
                new SkillReward("harv_mana_1", SkillRewardType.STAT_MANA, 3.0, null, null)
        ));
        addTier(nodes, m, 2, 1, List.of(
                new SkillReward("harv_xp_2", SkillRewardType.BONUS_XP, 0.08, null, null, "HARVESTING"),
                new SkillReward("harv_luck_2", SkillRewardType.LUCK, 0.05, null, null, "HARVESTING"),
                new SkillReward("harv_stamina_1", SkillRewardType.STAT_STAMINA, 1.0, null, null)
        ));
        addTier(nodes, m, 3, 1, List.of(
                new SkillReward("harv_health_2", SkillRewardType.STAT_HEALTH, 5.0, null, null),
                new SkillReward("harv_luck_3", SkillRewardType.LUCK, 0.06, null, null, "HARVESTING"),
                new SkillReward("harv_mana_2", SkillRewardType.STAT_MANA, 8.0, null, null)
        ));
        addTier(nodes, m, 4, 2, List.of(
                new SkillReward("harv_xp_3", SkillRewardType.BONUS_XP, 0.10, null, null, "HARVESTING"),
                new SkillReward("harv_luck_4", SkillRewardType.LUCK, 0.08, null, null, "HARVESTING"),
                new SkillReward("harv_health_3", SkillRewardType.STAT_HEALTH, 6.0, null, null),
                new SkillReward("harv_mana_3", SkillRewardType.STAT_MANA, 10.0, null, null)
        ));
        addTier(nodes, m, 5, 2, List.of(
                new SkillReward("harv_luck_5", SkillRewardType.LUCK, 0.10, null, null, "HARVESTING"),
                new SkillReward("harv_health_4", SkillRewardType.STAT_HEALTH, 8.0, null, null),
                new SkillReward("harv_stamina_2", SkillRewardType.STAT_STAMINA, 2.0, null, null),
                new SkillReward("harv_mana_4", SkillRewardType.STAT_MANA, 12.0, null, null)
        ));
        addTier(nodes, m, 6, 2, List.of(
                new SkillReward("harv_xp_4", SkillRewardType.BONUS_XP, 0.12, null, null, "HARVESTING"),
                new SkillReward("harv_luck_6", SkillRewardType.LUCK, 0.12, null, null, "HARVESTING"),
                new SkillReward("harv_health_5", SkillRewardType.STAT_HEALTH, 9.0, null, null),
                new SkillReward("harv_stamina_3", SkillRewardType.STAT_STAMINA, 3.0, null, null),
                new SkillReward("harv_mana_5", SkillRewardType.STAT_MANA, 15.0, null, null)
        ));
        addTier(nodes, m, 7, 2, List.of(
                new SkillReward("harv_luck_7", SkillRewardType.LUCK, 0.15, null, null, "HARVESTING"),
                new SkillReward("harv_health_6", SkillRewardType.STAT_HEALTH, 11.0, null, null),
                new SkillReward("harv_stamina_4", SkillRewardType.STAT_STAMINA, 4.0, null, null),
                new SkillReward("harv_defense_1", SkillRewardType.STAT_DEFENSE, 0.02, null, null),
                new SkillReward("harv_mana_6", SkillRewardType.STAT_MANA, 18.0, null, null)
        ));
        addTier(nodes, m, 8, 3, List.of(
                new SkillReward("harv_xp_5", SkillRewardType.BONUS_XP, 0.18, null, null, "HARVESTING"),
                new SkillReward("harv_luck_8", SkillRewardType.LUCK, 0.18, null, null, "HARVESTING"),
                new SkillReward("harv_health_7", SkillRewardType.STAT_HEALTH, 14.0, null, null),
                new SkillReward("harv_stamina_5", SkillRewardType.STAT_STAMINA, 5.0, null, null),
                new SkillReward("harv_mana_7", SkillRewardType.STAT_MANA, 22.0, null, null),
                new SkillReward("harv_mana_regen_1", SkillRewardType.MANA_REGEN, 0.002, null, null)
        ));
        addTier(nodes, m, 9, 3, List.of(
                new SkillReward("harv_xp_6", SkillRewardType.BONUS_XP, 0.22, null, null, "HARVESTING"),
                new SkillReward("harv_luck_9", SkillRewardType.LUCK, 0.22, null, null, "HARVESTING"),
                new SkillReward("harv_health_8", SkillRewardType.STAT_HEALTH, 18.0, null, null),
                new SkillReward("harv_stamina_6", SkillRewardType.STAT_STAMINA, 6.0, null, null),
                new SkillReward("harv_defense_2", SkillRewardType.STAT_DEFENSE, 0.03, null, null),
                new SkillReward("harv_mana_8", SkillRewardType.STAT_MANA, 28.0, null, null),
                new SkillReward("harv_mana_regen_2", SkillRewardType.MANA_REGEN, 0.003, null, null)
        ));
        // Passive ability node
        nodes.add(new SkillTreeNode(10, 32, 1, List.of(new SkillReward("thorn_patch", SkillRewardType.ABILITY_UNLOCK, 0.0))));
        return nodes;
    }

    // ===== Fishing =====

    private static List<SkillTreeNode> getFishingDefaults(List<Integer> m) {
        // Tiers 0 to 4 are fixed lists. Tiers 5 to 9 are built as mutable copies so parry rewards
        // can be appended to them.
        List<SkillTreeNode> nodes = new ArrayList<>();
        addTier(nodes, m, 0, 1, List.of(
                new SkillReward("fish_xp_1", SkillRewardType.BONUS_XP, 0.03, null, null, "FISHING"),
                new SkillReward("fish_health_1", SkillRewardType.STAT_HEALTH, 2.0, null, null)
        ));
        addTier(nodes, m, 1, 1, List.of(
                new SkillReward("fish_stamina_1", SkillRewardType.STAT_STAMINA, 1.0, null, null),
                new SkillReward("fish_defense_1", SkillRewardType.STAT_DEFENSE, 0.01, null, null)
        ));
        addTier(nodes, m, 2, 1, List.of(
                new SkillReward("fish_xp_2", SkillRewardType.BONUS_XP, 0.06, null, null, "FISHING"),
                new SkillReward("fish_health_2", SkillRewardType.STAT_HEALTH, 4.0, null, null),
                new SkillReward("fish_mana_1", SkillRewardType.STAT_MANA, 3.0, null, null)
        ));
        addTier(nodes, m, 3, 1, List.of(
                new SkillReward("fish_health_3", SkillRewardType.STAT_HEALTH, 5.0, null, null),
                new SkillReward("fish_defense_2", SkillRewardType.STAT_DEFENSE, 0.02, null, null),
                new SkillReward("fish_stamina_2", SkillRewardType.STAT_STAMINA, 1.0, null, null)
        ));
        addTier(nodes, m, 4, 1, List.of(
                new SkillReward("fish_xp_3", SkillRewardType.BONUS_XP, 0.08, null, null, "FISHING"),
                new SkillReward("fish_health_4", SkillRewardType.STAT_HEALTH, 6.0, null, null),
                new SkillReward("fish_defense_3", SkillRewardType.STAT_DEFENSE, 0.02, null, null),
                new SkillReward("fish_mana_2", SkillRewardType.STAT_MANA, 5.0, null, null)
        ));
        // Parry-conditional options in T5-T9 tiers
        List<SkillReward> fishT5 = new ArrayList<>(List.of(
                new SkillReward("fish_health_5", SkillRewardType.STAT_HEALTH, 7.0, null, null),
                new SkillReward("fish_stamina_3", SkillRewardType.STAT_STAMINA, 2.0, null, null),
                new SkillReward("fish_defense_4", SkillRewardType.STAT_DEFENSE, 0.03, null, null),
                new SkillReward("fish_mana_3", SkillRewardType.STAT_MANA, 8.0, null, null)
        ));
        // List.of is immutable, so fishT5 is wrapped in an ArrayList before the add below; adding
        // to the List.of result directly would throw UnsupportedOperationException. The parry
        // check runs again for every tier rather than once per build. Parry options therefore
        // appear in all the intended tiers only if its answer stays the same while this method
        // runs.
        if (isParryModActive()) {
            fishT5.add(new SkillReward("fish_parry_reflect_1", SkillRewardType.PARRY_REFLECT, 0.05, null, null));
        }
        addTier(nodes, m, 5, 1, fishT5);

        List<SkillReward> fishT6 = new ArrayList<>(List.of(
                new SkillReward("fish_xp_4", SkillRewardType.BONUS_XP, 0.10, null, null, "FISHING"),
                new SkillReward("fish_health_6", SkillRewardType.STAT_HEALTH, 8.0, null, null),
                new SkillReward("fish_stamina_4", SkillRewardType.STAT_STAMINA, 2.0, null, null),
                new SkillReward("fish_defense_5", SkillRewardType.STAT_DEFENSE, 0.03, null, null),
                new SkillReward("fish_mana_4", SkillRewardType.STAT_MANA, 10.0, null, null)
        ));
        if (isParryModActive()) {
            // PARRY_STAMINA_DRAIN amounts are negative (-0.08, -0.15, -0.20 in tiers 6, 8 and 9).
            // These are the only negative amounts in this file.
            fishT6.add(new SkillReward("fish_parry_stamdrain_1", SkillRewardType.PARRY_STAMINA_DRAIN, -0.08, null, null));
        }
        addTier(nodes, m, 6, 2, fishT6);

        List<SkillReward> fishT7 = new ArrayList<>(List.of(
                new SkillReward("fish_xp_5", SkillRewardType.BONUS_XP, 0.12, null, null, "FISHING"),
                new SkillReward("fish_health_7", SkillRewardType.STAT_HEALTH, 10.0, null, null),
                new SkillReward("fish_stamina_5", SkillRewardType.STAT_STAMINA, 3.0, null, null),
                new SkillReward("fish_defense_6", SkillRewardType.STAT_DEFENSE, 0.04, null, null),
                new SkillReward("fish_mana_5", SkillRewardType.STAT_MANA, 12.0, null, null)
        ));
        if (isParryModActive()) {
            fishT7.add(new SkillReward("fish_parry_reflect_2", SkillRewardType.PARRY_REFLECT, 0.08, null, null));
        }
        addTier(nodes, m, 7, 2, fishT7);

        // Tier 8 is the first fishing tier to scope a reward to CombatTarget.ALL instead of
        // leaving it unscoped or tying it to the skill.
        List<SkillReward> fishT8 = new ArrayList<>(List.of(
                new SkillReward("fish_xp_6", SkillRewardType.BONUS_XP, 0.15, null, null, "FISHING"),
                new SkillReward("fish_health_8", SkillRewardType.STAT_HEALTH, 12.0, null, null),
                new SkillReward("fish_stamina_6", SkillRewardType.STAT_STAMINA, 3.0, null, null),
                new SkillReward("fish_defense_7", SkillRewardType.STAT_DEFENSE, 0.05, null, null),
                new SkillReward("fish_mana_6", SkillRewardType.STAT_MANA, 15.0, null, null),
                new SkillReward("fish_all_lifesteal_1", SkillRewardType.LIFESTEAL, 0.01, null, null, CombatTarget.ALL),
                new SkillReward("fish_health_regen_1", SkillRewardType.HEALTH_REGEN, 0.002, null, null)
        ));
        if (isParryModActive()) {
            fishT8.add(new SkillReward("fish_parry_stamdrain_2", SkillRewardType.PARRY_STAMINA_DRAIN, -0.15, null, null));
        }
        addTier(nodes, m, 8, 2, fishT8);

        List<SkillReward> fishT9 = new ArrayList<>(List.of(
                new SkillReward("fish_xp_7", SkillRewardType.BONUS_XP, 0.18, null, null, "FISHING"),
                new SkillReward("fish_health_9", SkillRewardType.STAT_HEALTH, 15.0, null, null),
                new SkillReward("fish_stamina_7", SkillRewardType.STAT_STAMINA, 4.0, null, null),
                new SkillReward("fish_defense_8", SkillRewardType.STAT_DEFENSE, 0.05, null, null),
                new SkillReward("fish_mana_7", SkillRewardType.STAT_MANA, 20.0, null, null),
                new SkillReward("fish_all_lifesteal_2", SkillRewardType.LIFESTEAL, 0.02, null, null, CombatTarget.ALL),
                new SkillReward("fish_fall_1", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.05, null, null),
                new SkillReward("fish_health_regen_2", SkillRewardType.HEALTH_REGEN, 0.003, null, null)
        ));
        // The last tier gets both parry types, reflect and stamina drain. With the parry check
        // passing, fishT9 grows from eight options to ten.
        if (isParryModActive()) {
            fishT9.add(new SkillReward("fish_parry_reflect_3", SkillRewardType.PARRY_REFLECT, 0.12, null, null));
            fishT9.add(new SkillReward("fish_parry_stamdrain_3", SkillRewardType.PARRY_STAMINA_DRAIN, -0.20, null, null));
        }
        addTier(nodes, m, 9, 3, fishT9);

        // Tide Caller unlock
        nodes.add(new SkillTreeNode(10, 32, 1, List.of(new SkillReward("tide_caller", SkillRewardType.ABILITY_UNLOCK, 0.0))));
        return nodes;
    }

    // ===== Sword Combat =====

    private static List<SkillTreeNode> getSwordsDefaults(List<Integer> m) {
        // Sword damage, crit, combo, lifesteal and XP rewards are scoped to CombatTarget.SWORDS
        // through t. Health, defense and mana rewards are unscoped, and a few rewards use
        // CombatTarget.ALL instead.
        List<SkillTreeNode> nodes = new ArrayList<>();
        // t is the same value the passive nodes below spell out as CombatTarget.SWORDS.
        final var t = CombatTarget.SWORDS;
        addTier(nodes, m, 0, 1, List.of(
                new SkillReward("sword_xp_1", SkillRewardType.BONUS_XP, 0.03, null, null, t),
                new SkillReward("sword_dmg_1", SkillRewardType.FLAT_DAMAGE, 1.0, null, null, t)
        ));
        addTier(nodes, m, 1, 1, List.of(
                new SkillReward("sword_health_1", SkillRewardType.STAT_HEALTH, 3.0, null, null),
                new SkillReward("sword_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.03, null, null, t)
        ));
        addTier(nodes, m, 2, 1, List.of(
                new SkillReward("sword_dmg_2", SkillRewardType.FLAT_DAMAGE, 2.0, null, null, t),
                new SkillReward("sword_crit_2", SkillRewardType.CRITICAL_CHANCE, 0.06, null, null, t),
                new SkillReward("sword_defense_1", SkillRewardType.STAT_DEFENSE, 0.02, null, null),
                new SkillReward("sword_combo_1", SkillRewardType.FLAT_COMBO_DAMAGE, 3.0, null, null, t)
        ));
        addTier(nodes, m, 3, 1, List.of(
                new SkillReward("sword_health_2", SkillRewardType.STAT_HEALTH, 8.0, null, null),
                new SkillReward("sword_dmg_3", SkillRewardType.FLAT_DAMAGE, 3.0, null, null, t),
                new SkillReward("sword_lifesteal_1", SkillRewardType.FLAT_LIFESTEAL, 1.0, null, null, t)
        ));
        addTier(nodes, m, 4, 2, List.of(
                new SkillReward("sword_xp_2", SkillRewardType.BONUS_XP, 0.10, null, null, t),
                new SkillReward("sword_dmg_4", SkillRewardType.FLAT_DAMAGE, 4.0, null, null, t),
                new SkillReward("sword_crit_3", SkillRewardType.CRITICAL_CHANCE, 0.10, null, null, t),
                new SkillReward("sword_defense_2", SkillRewardType.STAT_DEFENSE, 0.03, null, null),
                new SkillReward("sword_combo_2", SkillRewardType.FLAT_COMBO_DAMAGE, 5.0, null, null, t)
        ));
        // Tiers 5 to 9 use mutable copies for the same reason as in fishing: parry counterattack
        // and stun rewards are appended only when the parry check passes.
        List<SkillReward> swordT5 = new ArrayList<>(List.of(
                new SkillReward("sword_dmg_5", SkillRewardType.FLAT_DAMAGE, 5.0, null, null, t),
                new SkillReward("sword_crit_4", SkillRewardType.CRITICAL_CHANCE, 0.12, null, null, t),
                new SkillReward("sword_health_3", SkillRewardType.STAT_HEALTH, 10.0, null, null),
                new SkillReward("sword_lifesteal_2", SkillRewardType.FLAT_LIFESTEAL, 2.0, null, null, t)
        ));
        if (isParryModActive()) {
            swordT5.add(new SkillReward("sword_parry_counter_1", SkillRewardType.PARRY_COUNTERATTACK, 0.20, null, null, t));
        }
        addTier(nodes, m, 5, 2, swordT5);
        List<SkillReward> swordT6 = new ArrayList<>(List.of(
                new SkillReward("sword_dmg_6", SkillRewardType.FLAT_DAMAGE, 6.0, null, null, t),
                new SkillReward("sword_crit_5", SkillRewardType.CRITICAL_CHANCE, 0.14, null, null, t),
                new SkillReward("sword_health_4", SkillRewardType.STAT_HEALTH, 13.0, null, null),
                new SkillReward("sword_defense_3", SkillRewardType.STAT_DEFENSE, 0.04, null, null),
                new SkillReward("sword_mana_1", SkillRewardType.STAT_MANA, 5.0, null, null),
                new SkillReward("sword_combo_3", SkillRewardType.FLAT_COMBO_DAMAGE, 8.0, null, null, t)
        ));
        if (isParryModActive()) {
            swordT6.add(new SkillReward("sword_parry_stun_1", SkillRewardType.PARRY_STUN_DAMAGE, 0.30, null, null, t));
        }
        addTier(nodes, m, 6, 2, swordT6);
        List<SkillReward> swordT7 = new ArrayList<>(List.of(
                new SkillReward("sword_dmg_7", SkillRewardType.FLAT_DAMAGE, 7.0, null, null, t),
                new SkillReward("sword_crit_6", SkillRewardType.CRITICAL_CHANCE, 0.16, null, null, t),
                new SkillReward("sword_lifesteal_3", SkillRewardType.FLAT_LIFESTEAL, 3.0, null, null, t),
                new SkillReward("sword_defense_4", SkillRewardType.STAT_DEFENSE, 0.05, null, null),
                new SkillReward("sword_mana_2", SkillRewardType.STAT_MANA, 10.0, null, null)
        ));
        if (isParryModActive()) {
            swordT7.add(new SkillReward("sword_parry_counter_2", SkillRewardType.PARRY_COUNTERATTACK, 0.25, null, null, t));
        }
        addTier(nodes, m, 7, 2, swordT7);
        // From tier 8 the damage and combo lines switch from flat types to STAT_DAMAGE and
        // COMBO_DAMAGE, and lifesteal does the same in tier 9. Their amounts become fractions
        // where earlier tiers used whole numbers. Id numbering carries on across the switch:
        // sword_dmg_7 is FLAT_DAMAGE 7.0, then sword_dmg_8 is STAT_DAMAGE 0.08.
        List<SkillReward> swordT8 = new ArrayList<>(List.of(
                new SkillReward("sword_xp_3", SkillRewardType.BONUS_XP, 0.15, null, null, t),
                new SkillReward("sword_dmg_8", SkillRewardType.STAT_DAMAGE, 0.08, null, null, t),
                new SkillReward("sword_crit_7", SkillRewardType.CRITICAL_CHANCE, 0.18, null, null, t),
                new SkillReward("sword_health_5", SkillRewardType.STAT_HEALTH, 15.0, null, null),
                new SkillReward("sword_defense_5", SkillRewardType.STAT_DEFENSE, 0.06, null, null),
                new SkillReward("sword_all_dmg_1", SkillRewardType.STAT_DAMAGE, 0.02, null, null, CombatTarget.ALL),
                new SkillReward("sword_combo_4", SkillRewardType.COMBO_DAMAGE, 0.18, null, null, t)
        ));
        if (isParryModActive()) {
            swordT8.add(new SkillReward("sword_parry_stun_2", SkillRewardType.PARRY_STUN_DAMAGE, 0.40, null, null, t));
        }
        addTier(nodes, m, 8, 3, swordT8);
        List<SkillReward> swordT9 = new ArrayList<>(List.of(
                new SkillReward("sword_xp_4", SkillRewardType.BONUS_XP, 0.20, null, null, t),
                new SkillReward("sword_dmg_9", SkillRewardType.STAT_DAMAGE, 0.10, null, null, t),
                new SkillReward("sword_crit_8", SkillRewardType.CRITICAL_CHANCE, 0.20, null, null, t),
                new SkillReward("sword_health_6", SkillRewardType.STAT_HEALTH, 18.0, null, null),
                new SkillReward("sword_lifesteal_4", SkillRewardType.LIFESTEAL, 0.05, null, null, t),
                new SkillReward("sword_all_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.04, null, null, CombatTarget.ALL),
                new SkillReward("sword_all_lifesteal_1", SkillRewardType.LIFESTEAL, 0.02, null, null, CombatTarget.ALL)
        ));
        // As in fishing, both parry types land in the last tier, growing swordT9 from seven
        // options to nine.
        if (isParryModActive()) {
            swordT9.add(new SkillReward("sword_parry_counter_3", SkillRewardType.PARRY_COUNTERATTACK, 0.30, null, null, t));
            swordT9.add(new SkillReward("sword_parry_stun_3", SkillRewardType.PARRY_STUN_DAMAGE, 0.45, null, null, t));
        }
        addTier(nodes, m, 9, 3, swordT9);

        // ===== Passive nodes =====

        // Opening Strike / Cleaver Strike
        SkillTreeNode openingStrikeT0 = new SkillTreeNode(10, 14, 1,
                List.of(SkillReward.forFullHp("sword_passive_opening_strike", SkillRewardType.FLAT_DAMAGE, 7.0, null, null, CombatTarget.SWORDS, null, 1.0),
                        new SkillReward("sword_passive_cleaver_strike", SkillRewardType.FLAT_DAMAGE, 4.0, null, null, CombatTarget.SWORDS)));
        // This node offers two damage options of the same type. One is conditional, built by
        // forFullHp with 7.0 and final argument 1.0. The other is an unconditional FLAT_DAMAGE of
        // 4.0.
        nodes.add(openingStrikeT0);

        // Power Strike Mastery / Vengeance
        SkillTreeNode powerStrikeT1 = new SkillTreeNode(11, 52, 1,
                List.of(new SkillReward("sword_passive_power_strike_mastery", SkillRewardType.ABILITY_UNLOCK, 0.0),
                        SkillReward.forLowHp("sword_passive_vengeance", SkillRewardType.FLAT_DAMAGE, 12.0, null, null, CombatTarget.SWORDS, null, 0.40)));
        // This node pairs an ability unlock with a forLowHp damage option of 12.0 and final
        // argument 0.40. Unlike the Opening Strike node, its two rewards are of different types.
        nodes.add(powerStrikeT1);

        // ===== Active ability nodes =====
        SkillTreeNode powerStrike     = new SkillTreeNode(12, 22, 1,
                List.of(new SkillReward("power_strike", SkillRewardType.ABILITY_UNLOCK, 0.0)));
        // The first constructor argument of the nodes added after the tiers starts at 10, just
        // past the last tier index 9 given to addTier. It is 10 and 11 for the passives, 12 to 16
        // for the active abilities, and 20 for the capstones.
        nodes.add(powerStrike);
        SkillTreeNode leapStrike      = new SkillTreeNode(13, 32, 1,
                List.of(new SkillReward("leap_strike", SkillRewardType.ABILITY_UNLOCK, 0.0)));
        nodes.add(leapStrike);
        SkillTreeNode rallyingCry     = new SkillTreeNode(14, 47, 1,
                List.of(new SkillReward("rallying_cry", SkillRewardType.ABILITY_UNLOCK, 0.0)));
        nodes.add(rallyingCry);
        SkillTreeNode vortexLunge     = new SkillTreeNode(15, 60, 1,
                List.of(new SkillReward("vortex_lunge", SkillRewardType.ABILITY_UNLOCK, 0.0)));
        nodes.add(vortexLunge);
        SkillTreeNode rendingSlam     = new SkillTreeNode(16, 75, 1,
                List.of(new SkillReward("rending_slam", SkillRewardType.ABILITY_UNLOCK, 0.0)));
        nodes.add(rendingSlam);

        // Capstones: Riposte / Riftblade
        SkillTreeNode capstones       = new SkillTreeNode(20, 100, 1,
                List.of(new SkillReward("sword_capstone_riposte", SkillRewardType.ABILITY_UNLOCK, 0.0),
                        new SkillReward("sword_capstone_riftblade", SkillRewardType.ABILITY_UNLOCK, 0.0)));
        // This is the only node in the file holding two ABILITY_UNLOCK rewards, Riposte and
        // Riftblade; every other unlock sits alone or beside a non-unlock reward.
        nodes.add(capstones);

        return nodes;
    }


    /**
     * Built-in skill tree layouts for the dagger and polearm sub-skills. Each builder makes a new list
     * on every call, so a caller can change the result without touching later calls.
     */

    // ================================================================
    // Dagger Sub-Skill Nodes
    // ================================================================

    private static List<SkillTreeNode> getDaggersDefaults(List<Integer> m) {
        // Mutable, because both addTier and the direct nodes.add calls below append to it.
        List<SkillTreeNode> nodes = new ArrayList<>();
        // t is CombatTarget.DAGGERS. Some rewards spell CombatTarget.DAGGERS out, which is the
        // same target. Rewards aimed at CombatTarget.ALL must not use t.
        CombatTarget t = CombatTarget.DAGGERS;

        // T0 (1 choice): Basics — dagger stats
        addTier(nodes, m, 0, 1, List.of(
            new SkillReward("dagger_xp_1", SkillRewardType.BONUS_XP, 0.03,
                null, null, CombatTarget.DAGGERS),
            new SkillReward("dagger_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.03,
                null, null, t)
        ));

        // T1 (1 choice): First damage bonuses
        addTier(nodes, m, 1, 1, List.of(
            new SkillReward("dagger_dmg_1", SkillRewardType.FLAT_DAMAGE, 1.0,
                null, null, t),
            new SkillReward("dagger_lifesteal_1", SkillRewardType.FLAT_LIFESTEAL, 1.0,
                null, null, t)
        ));

        // T2 (1 choice): Utility
        addTier(nodes, m, 2, 1, List.of(
            new SkillReward("dagger_crit_2", SkillRewardType.CRITICAL_CHANCE, 0.08,
                null, null, t),
            new SkillReward("dagger_dmg_2", SkillRewardType.FLAT_DAMAGE, 2.0,
                null, null, t),
            new SkillReward("dagger_stamina_1", SkillRewardType.STAT_STAMINA, 1.0, null, null),
            new SkillReward("dagger_combo_1", SkillRewardType.FLAT_COMBO_DAMAGE, 3.0,
                null, null, t)
        ));

        // T3 (1 choice): Survival
        addTier(nodes, m, 3, 1, List.of(
            new SkillReward("dagger_crit_3", SkillRewardType.CRITICAL_CHANCE, 0.10,
                null, null, t),
            new SkillReward("dagger_lifesteal_2", SkillRewardType.FLAT_LIFESTEAL, 2.0,
                null, null, t),
            new SkillReward("dagger_fall_1", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.15, null, null)
        ));

        // T4 (2 choices): Deepening
        addTier(nodes, m, 4, 2, List.of(
            new SkillReward("dagger_xp_2", SkillRewardType.BONUS_XP, 0.10,
                null, null, CombatTarget.DAGGERS),
            new SkillReward("dagger_crit_4", SkillRewardType.CRITICAL_CHANCE, 0.12,
                null, null, t),
            new SkillReward("dagger_dmg_3", SkillRewardType.FLAT_DAMAGE, 3.0,
                null, null, t),
            new SkillReward("dagger_lifesteal_3", SkillRewardType.FLAT_LIFESTEAL, 2.0,
                null, null, t),
            new SkillReward("dagger_combo_2", SkillRewardType.FLAT_COMBO_DAMAGE, 5.0,
                null, null, t)
        ));

        // T5 (2 choices): Mid-game
        var daggerT5 = new ArrayList<>(List.of(
            new SkillReward("dagger_crit_5", SkillRewardType.CRITICAL_CHANCE, 0.14,
                null, null, t),
            new SkillReward("dagger_dmg_4", SkillRewardType.FLAT_DAMAGE, 4.0,
                null, null, t),
            new SkillReward("dagger_lifesteal_4", SkillRewardType.FLAT_LIFESTEAL, 3.0,
                null, null, t),
            new SkillReward("dagger_stamina_2", SkillRewardType.STAT_STAMINA, 2.0, null, null)
        ));
        // Parry rewards are appended only when isParryModActive() returns true. They go after the
        // base rewards, so the base rewards keep their positions. When it returns false, this tier
        // holds four rewards instead of five.
        if (isParryModActive()) daggerT5.add(
            new SkillReward("dagger_parry_counter_1", SkillRewardType.PARRY_COUNTERATTACK, 0.20,
                null, null, t));
        // Each tier calls isParryModActive() on its own, so it is checked once per tier that
        // offers parry rewards.
        addTier(nodes, m, 5, 2, daggerT5);

        // T6 (2 choices): Growth
        var daggerT6 = new ArrayList<>(List.of(
            new SkillReward("dagger_crit_6", SkillRewardType.CRITICAL_CHANCE, 0.16,
                null, null, t),
            new SkillReward("dagger_dmg_5", SkillRewardType.FLAT_DAMAGE, 5.0,
                null, null, t),
            new SkillReward("dagger_lifesteal_5", SkillRewardType.FLAT_LIFESTEAL, 4.0,
                null, null, t),
            new SkillReward("dagger_fall_2", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.25, null, null),
            new SkillReward("dagger_mana_1", SkillRewardType.STAT_MANA, 8.0, null, null),
            new SkillReward("dagger_combo_3", SkillRewardType.FLAT_COMBO_DAMAGE, 8.0,
                null, null, t)
        ));
        // Tier 6 gets the first parry stun reward. Without the parry check, the tier keeps its six
        // base rewards.
        if (isParryModActive()) daggerT6.add(
            new SkillReward("dagger_parry_stun_1", SkillRewardType.PARRY_STUN_DAMAGE, 0.30,
                null, null, t));
        addTier(nodes, m, 6, 2, daggerT6);

        // T7 (2 choices): Advanced
        var daggerT7 = new ArrayList<>(List.of(
            new SkillReward("dagger_crit_7", SkillRewardType.CRITICAL_CHANCE, 0.18,
                null, null, t),
            new SkillReward("dagger_dmg_6", SkillRewardType.FLAT_DAMAGE, 6.0,
                null, null, t),
            new SkillReward("dagger_lifesteal_6", SkillRewardType.FLAT_LIFESTEAL, 5.0,
                null, null, t),
            new SkillReward("dagger_stamina_3", SkillRewardType.STAT_STAMINA, 3.0, null, null),
            new SkillReward("dagger_mana_2", SkillRewardType.STAT_MANA, 12.0, null, null)
        ));
        // The second counterattack step is 0.25, up from 0.20 in tier 5.
        if (isParryModActive()) daggerT7.add(
            new SkillReward("dagger_parry_counter_2", SkillRewardType.PARRY_COUNTERATTACK, 0.25,
                null, null, t));
        addTier(nodes, m, 7, 2, daggerT7);

        // T8 (3 choices): Percentage damage + spread
        var daggerT8 = new ArrayList<>(List.of(
            new SkillReward("dagger_xp_3", SkillRewardType.BONUS_XP, 0.15,
                null, null, CombatTarget.DAGGERS),
            new SkillReward("dagger_crit_8", SkillRewardType.CRITICAL_CHANCE, 0.20,
                null, null, t),
            new SkillReward("dagger_dmg_7", SkillRewardType.STAT_DAMAGE, 0.08,
                null, null, t),
            new SkillReward("dagger_lifesteal_7", SkillRewardType.LIFESTEAL, 0.05,
                null, null, t),
            new SkillReward("dagger_fall_3", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.35, null, null),
            new SkillReward("dagger_all_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.03,
                null, null, CombatTarget.ALL),
            new SkillReward("dagger_combo_4", SkillRewardType.COMBO_DAMAGE, 0.18,
                null, null, t)
        ));
        // With parry active, tier 8 offers eight rewards for its three choices. Without it, tier 8
        // offers seven.
        if (isParryModActive()) daggerT8.add(
            new SkillReward("dagger_parry_stun_2", SkillRewardType.PARRY_STUN_DAMAGE, 0.40,
                null, null, t));
        // Tier 8 is the first tier that passes 3 as the choice count.
        addTier(nodes, m, 8, 3, daggerT8);

        // T9 (3 choices): Pre-capstone
        var daggerT9 = new ArrayList<>(List.of(
            new SkillReward("dagger_xp_4", SkillRewardType.BONUS_XP, 0.20,
                null, null, CombatTarget.DAGGERS),
            new SkillReward("dagger_crit_9", SkillRewardType.CRITICAL_CHANCE, 0.22,
                null, null, t),
            new SkillReward("dagger_dmg_8", SkillRewardType.STAT_DAMAGE, 0.10,
                null, null, t),
            new SkillReward("dagger_lifesteal_8", SkillRewardType.LIFESTEAL, 0.06,
                null, null, t),
            new SkillReward("dagger_stamina_4", SkillRewardType.STAT_STAMINA, 4.0, null, null),
            new SkillReward("dagger_all_dmg_1", SkillRewardType.STAT_DAMAGE, 0.02,
                null, null, CombatTarget.ALL),
            new SkillReward("dagger_all_lifesteal_1", SkillRewardType.LIFESTEAL, 0.02,
                null, null, CombatTarget.ALL)
        ));
        // Tier 9 is the only tier that gets both parry rewards. In tiers 5 to 8 they alternate,
        // with counterattack in 5 and 7 and stun in 6 and 8. Counterattack rises 0.20, 0.25, 0.30
        // and stun rises 0.30, 0.40, 0.45.
        if (isParryModActive()) {
            // Counterattack is added before stun, so stun is the last reward in this tier.
            daggerT9.add(new SkillReward("dagger_parry_counter_3", SkillRewardType.PARRY_COUNTERATTACK, 0.30,
                null, null, t));
            daggerT9.add(new SkillReward("dagger_parry_stun_3", SkillRewardType.PARRY_STUN_DAMAGE, 0.45,
                null, null, t));
        }
        // From here on, nodes are built with SkillTreeNode directly instead of addTier, so m is
        // not passed to any of them.
        addTier(nodes, m, 9, 3, daggerT9);

        // T11: Shadowstep + Vanish
        nodes.add(new SkillTreeNode(11, 18, 1, List.of(
            new SkillReward("shadowstep", SkillRewardType.ABILITY_UNLOCK, 0.0),
            new SkillReward("vanish", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        // T10: Mark of Death + Smoke Bomb
        nodes.add(new SkillTreeNode(10, 33, 1, List.of(
            new SkillReward("mark_of_death", SkillRewardType.ABILITY_UNLOCK, 0.0),
            new SkillReward("smoke_bomb", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        // T12: Coup de Grace passive + backstab
        nodes.add(new SkillTreeNode(12, 11, 1, List.of(
            new SkillReward("dagger_passive_coup_de_grace", SkillRewardType.ABILITY_UNLOCK, 0.0),
            new SkillReward("dagger_passive_backstab_practice", SkillRewardType.FLAT_DAMAGE, 2.0,
                null, null, CombatTarget.DAGGERS)
        )));

        // T13: Death mark amp + Bloodthirst at low HP
        nodes.add(new SkillTreeNode(13, 73, 1,
            List.of(
                SkillReward.forAbility("dagger_passive_death_mark",
                    SkillRewardType.FLAT_DAMAGE, 15.0, null, null, "mark_of_death"),
                SkillReward.forLowHp("dagger_passive_bloodthirst",
                    SkillRewardType.FLAT_DAMAGE, 12.0, null, null,
                    CombatTarget.DAGGERS, null, 0.35)
            )));

        // T14: Vampiric Strike
        nodes.add(new SkillTreeNode(14, 42, 1, List.of(
            new SkillReward("vampiric_strike", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        // T15: Shadow Pounce + Blood Pact
        nodes.add(new SkillTreeNode(15, 47, 1, List.of(
            new SkillReward("shadow_pounce", SkillRewardType.ABILITY_UNLOCK, 0.0),
            new SkillReward("blood_pact", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        // T20: Capstones
        nodes.add(new SkillTreeNode(20, 100, 1, List.of(
            new SkillReward("dagger_capstone_assassinate", SkillRewardType.ABILITY_UNLOCK, 0.0),
            new SkillReward("dagger_capstone_shadow_dance", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        // The list holds tiers 0 to 9 from addTier, then the hand-built nodes in the order
        // written: 11, 10, 12, 13, 14, 15, 20. It is not sorted by the first SkillTreeNode
        // argument.
        return nodes;
    }

    // ================================================================
    // Polearm Sub-Skill Nodes
    // ================================================================

    private static List<SkillTreeNode> getPolearmsDefaults(List<Integer> m) {
        // Mutable, because addTier and nodes.add both append to it.
        List<SkillTreeNode> nodes = new ArrayList<>();
        // t is CombatTarget.POLEARMS. The BONUS_XP rewards name it in full, which is the same
        // target.
        CombatTarget t = CombatTarget.POLEARMS;

        // T0 (1 choice): Basics — polearm stats
        addTier(nodes, m, 0, 1, List.of(
            new SkillReward("pole_xp_1", SkillRewardType.BONUS_XP, 0.03,
                null, null, CombatTarget.POLEARMS),
            new SkillReward("pole_dmg_1", SkillRewardType.FLAT_DAMAGE, 1.0,
                null, null, t)
        ));

        // T1 (1 choice): Defense + Health
        addTier(nodes, m, 1, 1, List.of(
            new SkillReward("pole_health_1", SkillRewardType.STAT_HEALTH, 3.0, null, null),
            new SkillReward("pole_defense_1", SkillRewardType.STAT_DEFENSE, 0.01, null, null)
        ));

        // T2 (1 choice): Utility
        addTier(nodes, m, 2, 1, List.of(
            new SkillReward("pole_dmg_2", SkillRewardType.FLAT_DAMAGE, 2.0,
                null, null, t),
            new SkillReward("pole_defense_2", SkillRewardType.STAT_DEFENSE, 0.03, null, null),
            new SkillReward("pole_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.05,
                null, null, t),
            new SkillReward("pole_combo_1", SkillRewardType.FLAT_COMBO_DAMAGE, 3.0,
                null, null, t)
        ));

        // T3 (1 choice): Survival
        addTier(nodes, m, 3, 1, List.of(
            new SkillReward("pole_health_2", SkillRewardType.STAT_HEALTH, 8.0, null, null),
            new SkillReward("pole_dmg_3", SkillRewardType.FLAT_DAMAGE, 3.0,
                null, null, t),
            new SkillReward("pole_defense_3", SkillRewardType.STAT_DEFENSE, 0.03, null, null)
        ));

        // T4 (2 choices): Deepening
        addTier(nodes, m, 4, 2, List.of(
            new SkillReward("pole_xp_2", SkillRewardType.BONUS_XP, 0.10,
                null, null, CombatTarget.POLEARMS),
            new SkillReward("pole_dmg_4", SkillRewardType.FLAT_DAMAGE, 4.0,
                null, null, t),
            new SkillReward("pole_defense_4", SkillRewardType.STAT_DEFENSE, 0.04, null, null),
            new SkillReward("pole_crit_2", SkillRewardType.CRITICAL_CHANCE, 0.08,
                null, null, t),
            new SkillReward("pole_combo_2", SkillRewardType.FLAT_COMBO_DAMAGE, 5.0,
                null, null, t)
        ));

        // T5 (2 choices): Mid-game
        var poleT5 = new ArrayList<>(List.of(
            new SkillReward("pole_dmg_5", SkillRewardType.FLAT_DAMAGE, 5.0,
                null, null, t),
            new SkillReward("pole_defense_5", SkillRewardType.STAT_DEFENSE, 0.05, null, null),
            new SkillReward("pole_health_3", SkillRewardType.STAT_HEALTH, 10.0, null, null),
            new SkillReward("pole_crit_3", SkillRewardType.CRITICAL_CHANCE, 0.10,
                null, null, t)
        ));
        // Polearm parry rewards use the same values and tier placement as the dagger tree: 0.20
        // counterattack here, then 0.30 stun, 0.25 counterattack, 0.40 stun, and both in tier 9.
        if (isParryModActive()) poleT5.add(
            new SkillReward("pole_parry_counter_1", SkillRewardType.PARRY_COUNTERATTACK, 0.20,
                null, null, t));
        // With parry inactive, tier 5 offers the four base rewards for two choices.
        addTier(nodes, m, 5, 2, poleT5);

        // T6 (2 choices): Growth
        var poleT6 = new ArrayList<>(List.of(
            new SkillReward("pole_dmg_6", SkillRewardType.FLAT_DAMAGE, 6.0,
                null, null, t),
            new SkillReward("pole_defense_6", SkillRewardType.STAT_DEFENSE, 0.06, null, null),
            new SkillReward("pole_health_4", SkillRewardType.STAT_HEALTH, 13.0, null, null),
            new SkillReward("pole_crit_4", SkillRewardType.CRITICAL_CHANCE, 0.12,
                null, null, t),
            new SkillReward("pole_stamina_1", SkillRewardType.STAT_STAMINA, 1.0, null, null),
            new SkillReward("pole_combo_3", SkillRewardType.FLAT_COMBO_DAMAGE, 8.0,
                null, null, t)
        ));
        // Appended only when isParryModActive() returns true, after the six base rewards.
        if (isParryModActive()) poleT6.add(
            new SkillReward("pole_parry_stun_1", SkillRewardType.PARRY_STUN_DAMAGE, 0.30,
                null, null, t));
        // Tier 6 offers six or seven rewards for two choices, depending on the parry check.
        addTier(nodes, m, 6, 2, poleT6);

        // T7 (2 choices): Advanced
        var poleT7 = new ArrayList<>(List.of(
            new SkillReward("pole_dmg_7", SkillRewardType.FLAT_DAMAGE, 7.0,
                null, null, t),
            new SkillReward("pole_defense_7", SkillRewardType.STAT_DEFENSE, 0.07, null, null),
            new SkillReward("pole_health_5", SkillRewardType.STAT_HEALTH, 15.0, null, null),
            new SkillReward("pole_crit_5", SkillRewardType.CRITICAL_CHANCE, 0.14,
                null, null, t),
            new SkillReward("pole_mana_1", SkillRewardType.STAT_MANA, 5.0, null, null)
        ));
        // Tier 7 gets the second counterattack step, 0.25.
        if (isParryModActive()) poleT7.add(
            new SkillReward("pole_parry_counter_2", SkillRewardType.PARRY_COUNTERATTACK, 0.25,
                null, null, t));
        // Tier 7 offers five or six rewards for two choices.
        addTier(nodes, m, 7, 2, poleT7);

        // T8 (3 choices): Percentage + spread
        var poleT8 = new ArrayList<>(List.of(
            new SkillReward("pole_xp_3", SkillRewardType.BONUS_XP, 0.15,
                null, null, CombatTarget.POLEARMS),
            new SkillReward("pole_dmg_8", SkillRewardType.STAT_DAMAGE, 0.08,
                null, null, t),
            new SkillReward("pole_defense_8", SkillRewardType.STAT_DEFENSE, 0.08, null, null),
            new SkillReward("pole_health_6", SkillRewardType.STAT_HEALTH, 18.0, null, null),
            new SkillReward("pole_stamina_2", SkillRewardType.STAT_STAMINA, 2.0, null, null),
            new SkillReward("pole_all_dmg_1", SkillRewardType.STAT_DAMAGE, 0.02,
                null, null, CombatTarget.ALL),
            new SkillReward("pole_combo_4", SkillRewardType.COMBO_DAMAGE, 0.18,
                null, null, t)
        ));
        // Only the stun reward is appended in tier 8. The counterattack steps fall in tiers 5, 7
        // and 9.
        if (isParryModActive()) poleT8.add(
            new SkillReward("pole_parry_stun_2", SkillRewardType.PARRY_STUN_DAMAGE, 0.40,
                null, null, t));
        // Tier 8 offers seven or eight rewards for three choices.
        addTier(nodes, m, 8, 3, poleT8);

        // T9 (3 choices): Pre-capstone
        var poleT9 = new ArrayList<>(List.of(
            new SkillReward("pole_xp_4", SkillRewardType.BONUS_XP, 0.20,
                null, null, CombatTarget.POLEARMS),
            new SkillReward("pole_dmg_9", SkillRewardType.STAT_DAMAGE, 0.10,
                null, null, t),
            new SkillReward("pole_defense_9", SkillRewardType.STAT_DEFENSE, 0.09, null, null),
            new SkillReward("pole_health_7", SkillRewardType.STAT_HEALTH, 20.0, null, null),
            new SkillReward("pole_crit_6", SkillRewardType.CRITICAL_CHANCE, 0.18,
                null, null, t),
            new SkillReward("pole_all_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.04,
                null, null, CombatTarget.ALL),
            new SkillReward("pole_all_lifesteal_1", SkillRewardType.LIFESTEAL, 0.02,
                null, null, CombatTarget.ALL)
        ));
        // Both parry rewards are appended, so with parry active tier 9 offers nine rewards for
        // three choices.
        if (isParryModActive()) {
            poleT9.add(new SkillReward("pole_parry_counter_3", SkillRewardType.PARRY_COUNTERATTACK, 0.30,
                null, null, t));
            poleT9.add(new SkillReward("pole_parry_stun_3", SkillRewardType.PARRY_STUN_DAMAGE, 0.45,
                null, null, t));
        }
        // Tiers after 9 are built with SkillTreeNode directly and do not take m. The polearm tree
        // has no nodes at 14 or 15.
        addTier(nodes, m, 9, 3, poleT9);

        // T10: Phalanx + Skewer
        nodes.add(new SkillTreeNode(10, 27, 1, List.of(
            SkillReward.forFullHp("pole_passive_phalanx",
                SkillRewardType.FLAT_DAMAGE, 5.0, null, null,
                CombatTarget.POLEARMS, null, 1.0),
            new SkillReward("pole_passive_skewer", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        // T11: Armor Piercer + Reach Master (full HP)
        nodes.add(new SkillTreeNode(11, 61, 1, List.of(
            new SkillReward("pole_passive_armor_piercer", SkillRewardType.FLAT_DAMAGE, 12.0,
                null, null, CombatTarget.POLEARMS),
            SkillReward.forFullHp("pole_passive_reach_master",
                SkillRewardType.FLAT_DAMAGE, 16.0, null, null,
                CombatTarget.POLEARMS, null, 1.0)
        )));

        // T12: Javelin Toss
        nodes.add(new SkillTreeNode(12, 45, 1, List.of(
            new SkillReward("javelin_toss", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        // T13: Crippling Slam
        nodes.add(new SkillTreeNode(13, 70, 1, List.of(
            new SkillReward("crippling_slam", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        // T20: Capstones
        nodes.add(new SkillTreeNode(20, 100, 1, List.of(
            new SkillReward("pole_capstone_hemorrhage", SkillRewardType.ABILITY_UNLOCK, 0.0),
            new SkillReward("pole_capstone_phalanx_master", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        // The list holds tiers 0 to 9, then nodes 10, 11, 12, 13 and 20 in ascending order.
        return nodes;
    }


    /**
     * Built-in default skill trees, one builder method per weapon type. Each builder returns a new
     * mutable list on every call.
     */

  /**
   * Builds tiers 0–9 through addTier, with 1 pick for tiers 0–3, 2 for tiers 4–7 and 3 for tiers
   * 8–9. It then adds the passive, ability-unlock and capstone nodes, which take their numbers as
   * literals rather than from levels. The result depends on isParryModActive() at call time, so a
   * tier's option count can differ between calls.
   */
  private static List<SkillTreeNode> getStavesDefaults(List<Integer> levels) {
    List<SkillTreeNode> nodes = new ArrayList<>();
    // Weapon-specific rewards use this target. Stat rewards such as mana, health and defense use
    // the constructor without a target, and the wide rewards pass CombatTarget.ALL explicitly.
    CombatTarget target = CombatTarget.STAVES;

    // Tier 0: choose 1
    addTier(
        nodes,
        levels,
        0,
        1,
        List.of(
            new SkillReward("staff_xp_1", SkillRewardType.BONUS_XP, 0.03, null, null, target),
            new SkillReward("staff_mana_1", SkillRewardType.STAT_MANA, 5.0, null, null)));

    // Tier 1: choose 1
    addTier(
        nodes,
        levels,
        1,
        1,
        List.of(
            new SkillReward("staff_dmg_1", SkillRewardType.FLAT_DAMAGE, 1.0, null, null, target),
            new SkillReward("staff_mana_2", SkillRewardType.STAT_MANA, 8.0, null, null)));

    // Tier 2: choose 1
    addTier(
        nodes,
        levels,
        2,
        1,
        List.of(
            new SkillReward("staff_dmg_2", SkillRewardType.FLAT_DAMAGE, 2.0, null, null, target),
            new SkillReward("staff_mana_3", SkillRewardType.STAT_MANA, 20.0, null, null),
            new SkillReward(
                "staff_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.05, null, null, target),
            new SkillReward(
                "staff_combo_1", SkillRewardType.FLAT_COMBO_DAMAGE, 3.0, null, null, target)));

    // Tier 3: choose 1
    addTier(
        nodes,
        levels,
        3,
        1,
        List.of(
            new SkillReward("staff_dmg_3", SkillRewardType.FLAT_DAMAGE, 3.0, null, null, target),
            new SkillReward("staff_mana_4", SkillRewardType.STAT_MANA, 25.0, null, null),
            new SkillReward("staff_defense_1", SkillRewardType.STAT_DEFENSE, 0.02, null, null)));

    // Tier 4: choose 2
    addTier(
        nodes,
        levels,
        4,
        2,
        List.of(
            new SkillReward("staff_xp_2", SkillRewardType.BONUS_XP, 0.10, null, null, target),
            new SkillReward("staff_dmg_4", SkillRewardType.FLAT_DAMAGE, 4.0, null, null, target),
            new SkillReward("staff_mana_5", SkillRewardType.STAT_MANA, 30.0, null, null),
            new SkillReward(
                "staff_crit_2", SkillRewardType.CRITICAL_CHANCE, 0.08, null, null, target),
            new SkillReward(
                "staff_combo_2", SkillRewardType.FLAT_COMBO_DAMAGE, 5.0, null, null, target)));

    // Tier 5: choose 2
    List<SkillReward> staffT5 = new ArrayList<>(List.of(
        new SkillReward("staff_dmg_5", SkillRewardType.FLAT_DAMAGE, 5.0, null, null, target),
        new SkillReward("staff_mana_6", SkillRewardType.STAT_MANA, 35.0, null, null),
        new SkillReward("staff_crit_3", SkillRewardType.CRITICAL_CHANCE, 0.10, null, null, target),
        new SkillReward("staff_defense_2", SkillRewardType.STAT_DEFENSE, 0.03, null, null)));
    // Parry options are only appended when the parry mod is active, so the list must be an
    // ArrayList; adding to the List.of result would throw UnsupportedOperationException. Counter
    // options go in tiers 5 and 7, stun options in 6 and 8, and both in 9.
    if (isParryModActive()) {
      staffT5.add(new SkillReward(
          "staff_parry_counter_1", SkillRewardType.PARRY_COUNTERATTACK, 0.20, null, null, target));
    }
    // This call must come after the parry check so that the optional reward is in the list passed.
    // Tier 5 offers 4 options without parry and 5 with it, and still allows 2 picks.
    addTier(nodes, levels, 5, 2, staffT5);

    // Tier 6: choose 2
    List<SkillReward> staffT6 = new ArrayList<>(List.of(
        new SkillReward("staff_dmg_6", SkillRewardType.FLAT_DAMAGE, 6.0, null, null, target),
        new SkillReward("staff_mana_7", SkillRewardType.STAT_MANA, 40.0, null, null),
        new SkillReward("staff_crit_4", SkillRewardType.CRITICAL_CHANCE, 0.12, null, null, target),
        new SkillReward("staff_health_1", SkillRewardType.STAT_HEALTH, 8.0, null, null),
        new SkillReward("staff_defense_3", SkillRewardType.STAT_DEFENSE, 0.04, null, null),
        new SkillReward(
            "staff_combo_3", SkillRewardType.FLAT_COMBO_DAMAGE, 8.0, null, null, target)));
    // Stun amounts rise across tiers 6, 8 and 9 (0.30, 0.40, 0.45), in step with the axes tree.
    if (isParryModActive()) {
      staffT6.add(new SkillReward(
          "staff_parry_stun_1",
          SkillRewardType.PARRY_STUN_DAMAGE,
          0.30,
          null,
          null,
          target));
    }
    addTier(nodes, levels, 6, 2, staffT6);

    // Tier 7: choose 2
    List<SkillReward> staffT7 = new ArrayList<>(List.of(
        new SkillReward("staff_dmg_7", SkillRewardType.FLAT_DAMAGE, 7.0, null, null, target),
        new SkillReward("staff_mana_8", SkillRewardType.STAT_MANA, 50.0, null, null),
        new SkillReward("staff_crit_5", SkillRewardType.CRITICAL_CHANCE, 0.14, null, null, target),
        new SkillReward("staff_health_2", SkillRewardType.STAT_HEALTH, 10.0, null, null),
        new SkillReward("staff_defense_4", SkillRewardType.STAT_DEFENSE, 0.05, null, null),
        new SkillReward("staff_mana_regen_1", SkillRewardType.MANA_REGEN, 0.005, null, null)));
    // Counterattack amounts rise across tiers 5, 7 and 9 (0.20, 0.25, 0.30), in step with the axes
    // tree.
    if (isParryModActive()) {
      staffT7.add(new SkillReward(
          "staff_parry_counter_2", SkillRewardType.PARRY_COUNTERATTACK, 0.25, null, null, target));
    }
    addTier(nodes, levels, 7, 2, staffT7);

    // Tier 8: choose 3
    List<SkillReward> staffT8 = new ArrayList<>(List.of(
        new SkillReward("staff_xp_3", SkillRewardType.BONUS_XP, 0.15, null, null, target),
        new SkillReward("staff_dmg_8", SkillRewardType.STAT_DAMAGE, 0.08, null, null, target),
        new SkillReward("staff_mana_9", SkillRewardType.STAT_MANA, 60.0, null, null),
        new SkillReward("staff_crit_6", SkillRewardType.CRITICAL_CHANCE, 0.16, null, null, target),
        new SkillReward("staff_health_3", SkillRewardType.STAT_HEALTH, 13.0, null, null),
        new SkillReward(
            "staff_all_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.03, null, null, CombatTarget.ALL),
        new SkillReward(
            "staff_combo_4", SkillRewardType.COMBO_DAMAGE, 0.18, null, null, target)));
    if (isParryModActive()) {
      staffT8.add(new SkillReward(
          "staff_parry_stun_2", SkillRewardType.PARRY_STUN_DAMAGE, 0.40, null, null, target));
    }
    // From this tier the damage and combo rewards switch from the FLAT_ types to STAT_DAMAGE and
    // COMBO_DAMAGE. Their amounts drop to fractions such as 0.08 after 7.0 at tier 7, so each
    // amount must stay on its own type's scale. Tier 8 offers 7 options, or 8 with parry, for 3
    // picks.
    addTier(nodes, levels, 8, 3, staffT8);

    // Tier 9: choose 3
    List<SkillReward> staffT9 = new ArrayList<>(List.of(
        new SkillReward("staff_xp_4", SkillRewardType.BONUS_XP, 0.20, null, null, target),
        new SkillReward("staff_dmg_9", SkillRewardType.STAT_DAMAGE, 0.10, null, null, target),
        new SkillReward("staff_mana_10", SkillRewardType.STAT_MANA, 75.0, null, null),
        new SkillReward("staff_crit_7", SkillRewardType.CRITICAL_CHANCE, 0.20, null, null, target),
        new SkillReward("staff_health_4", SkillRewardType.STAT_HEALTH, 15.0, null, null),
        new SkillReward("staff_all_dmg_1", SkillRewardType.STAT_DAMAGE, 0.02, null, null, CombatTarget.ALL),
        new SkillReward(
            "staff_all_lifesteal_1", SkillRewardType.LIFESTEAL, 0.02, null, null, CombatTarget.ALL),
        new SkillReward("staff_mana_regen_2", SkillRewardType.MANA_REGEN, 0.01, null, null)));
    if (isParryModActive()) {
      staffT9.add(new SkillReward(
          "staff_parry_counter_3", SkillRewardType.PARRY_COUNTERATTACK, 0.30, null, null, target));
      // Tier 9 is the only tier that gains two parry options. That takes it from 8 to 10 options,
      // still with 3 picks.
      staffT9.add(new SkillReward(
          "staff_parry_stun_3",
          SkillRewardType.PARRY_STUN_DAMAGE,
          0.45,
          null,
          null,
          target));
    }
    addTier(nodes, levels, 9, 3, staffT9);

    // Passive nodes
    nodes.add(new SkillTreeNode(
        10,
        19,
        1,
        List.of(
            SkillReward.forFullHp("staff_passive_focused_mind", SkillRewardType.FLAT_DAMAGE, 5.0,
                null, null, CombatTarget.STAVES, null, 1.0),
            SkillReward.forExecute("staff_passive_arcane_burst", SkillRewardType.FLAT_DAMAGE, 5.0,
                null, null, CombatTarget.STAVES, null, 0.30))));

    // This node mixes an ABILITY_UNLOCK with a conditional damage bonus. Unlock rewards use the
    // three-argument constructor with an amount of 0.0.
    nodes.add(new SkillTreeNode(
        11,
        66,
        1,
        List.of(
            new SkillReward("staff_passive_archmage", SkillRewardType.ABILITY_UNLOCK, 0.0),
            SkillReward.forFullHp("staff_passive_spell_channel", SkillRewardType.FLAT_DAMAGE, 18.0,
                null, null, CombatTarget.STAVES, null, 1.0))));

    // Ability unlocks
    nodes.add(new SkillTreeNode(12, 43, 1, List.of(
        new SkillReward("frost_stream", SkillRewardType.ABILITY_UNLOCK, 0.0))));
    // Ability ids here are plain reward ids without the staff_ prefix, unlike the other rewards in
    // this tree.
    nodes.add(new SkillTreeNode(13, 70, 1, List.of(
        new SkillReward("void_slam", SkillRewardType.ABILITY_UNLOCK, 0.0))));

    // Capstone
    nodes.add(new SkillTreeNode(
        20,
        100,
        1,
        List.of(
            new SkillReward("staff_capstone_cataclysm", SkillRewardType.ABILITY_UNLOCK, 0.0),
            new SkillReward("staff_capstone_frostbite", SkillRewardType.ABILITY_UNLOCK, 0.0))));

    // The returned list is an ArrayList, so callers may add or remove nodes without affecting
    // later calls.
    return nodes;
  }

  /**
   * Follows the same tier layout and pick counts as the staves tree. Luck rewards here pass the
   * string "WOODCUTTING" instead of a CombatTarget, and this tree has five ability-unlock nodes
   * (12–16) instead of two.
   */
  private static List<SkillTreeNode> getAxesDefaults(List<Integer> levels) {
    List<SkillTreeNode> nodes = new ArrayList<>();
    // Rewards with no target, and those targeting CombatTarget.ALL or "WOODCUTTING", do not use
    // this value.
    CombatTarget target = CombatTarget.AXES;

    // Tier 0: choose 1
    addTier(
        nodes,
        levels,
        0,
        1,
        List.of(
            new SkillReward("axe_xp_1", SkillRewardType.BONUS_XP, 0.03, null, null, target),
            new SkillReward("axe_dmg_1", SkillRewardType.FLAT_DAMAGE, 1.0, null, null, target)));

    // Tier 1: choose 1
    addTier(
        nodes,
        levels,
        1,
        1,
        List.of(
            new SkillReward("axe_health_1", SkillRewardType.STAT_HEALTH, 3.0, null, null),
            new SkillReward("axe_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.03, null, null, target)));

    // Tier 2: choose 1
    addTier(
        nodes,
        levels,
        2,
        1,
        List.of(
            new SkillReward("axe_dmg_2", SkillRewardType.FLAT_DAMAGE, 2.0, null, null, target),
            new SkillReward("axe_crit_2", SkillRewardType.CRITICAL_CHANCE, 0.07, null, null, target),
            new SkillReward(
                "axe_luck_1", SkillRewardType.LUCK, 0.03, null, null, "WOODCUTTING"),
            new SkillReward(
                "axe_combo_1", SkillRewardType.FLAT_COMBO_DAMAGE, 3.0, null, null, target)));

    // Tier 3: choose 1
    addTier(
        nodes,
        levels,
        3,
        1,
        List.of(
            new SkillReward("axe_health_2", SkillRewardType.STAT_HEALTH, 8.0, null, null),
            new SkillReward("axe_dmg_3", SkillRewardType.FLAT_DAMAGE, 3.0, null, null, target),
            new SkillReward(
                "axe_lifesteal_1", SkillRewardType.FLAT_LIFESTEAL, 1.0, null, null, target)));

    // Tier 4: choose 2
    addTier(
        nodes,
        levels,
        4,
        2,
        List.of(
            new SkillReward("axe_xp_2", SkillRewardType.BONUS_XP, 0.10, null, null, target),
            new SkillReward("axe_dmg_4", SkillRewardType.FLAT_DAMAGE, 4.0, null, null, target),
            new SkillReward("axe_crit_3", SkillRewardType.CRITICAL_CHANCE, 0.10, null, null, target),
            new SkillReward("axe_luck_2", SkillRewardType.LUCK, 0.05, null, null, "WOODCUTTING"),
            new SkillReward(
                "axe_combo_2", SkillRewardType.FLAT_COMBO_DAMAGE, 5.0, null, null, target)));

    // Tier 5: choose 2
    List<SkillReward> axeT5 = new ArrayList<>(List.of(
        new SkillReward("axe_dmg_5", SkillRewardType.FLAT_DAMAGE, 5.0, null, null, target),
        new SkillReward("axe_crit_4", SkillRewardType.CRITICAL_CHANCE, 0.12, null, null, target),
        new SkillReward("axe_health_3", SkillRewardType.STAT_HEALTH, 10.0, null, null),
        new SkillReward(
            "axe_lifesteal_2", SkillRewardType.FLAT_LIFESTEAL, 2.0, null, null, target)));
    // As in the staves tree, the list is mutable only so that parry options can be appended.
    // Without the mod, tier 5 offers 4 options for 2 picks.
    if (isParryModActive()) {
      axeT5.add(new SkillReward(
          "axe_parry_counter_1", SkillRewardType.PARRY_COUNTERATTACK, 0.20, null, null, target));
    }
    addTier(nodes, levels, 5, 2, axeT5);

    // Tier 6: choose 2
    List<SkillReward> axeT6 = new ArrayList<>(List.of(
        new SkillReward("axe_dmg_6", SkillRewardType.FLAT_DAMAGE, 6.0, null, null, target),
        new SkillReward("axe_crit_5", SkillRewardType.CRITICAL_CHANCE, 0.14, null, null, target),
        new SkillReward("axe_health_4", SkillRewardType.STAT_HEALTH, 13.0, null, null),
        new SkillReward("axe_luck_3", SkillRewardType.LUCK, 0.08, null, null, "WOODCUTTING"),
        new SkillReward(
            "axe_lifesteal_3", SkillRewardType.FLAT_LIFESTEAL, 3.0, null, null, target),
        new SkillReward(
            "axe_combo_3", SkillRewardType.FLAT_COMBO_DAMAGE, 8.0, null, null, target)));
    // Tier 6 offers 6 options, or 7 with parry, for 2 picks.
    if (isParryModActive()) {
      axeT6.add(new SkillReward(
          "axe_parry_stun_1",
          SkillRewardType.PARRY_STUN_DAMAGE,
          0.30,
          null,
          null,
          target));
    }
    addTier(nodes, levels, 6, 2, axeT6);

    // Tier 7: choose 2
    List<SkillReward> axeT7 = new ArrayList<>(List.of(
        new SkillReward("axe_dmg_7", SkillRewardType.FLAT_DAMAGE, 7.0, null, null, target),
        new SkillReward("axe_crit_6", SkillRewardType.CRITICAL_CHANCE, 0.16, null, null, target),
        new SkillReward("axe_health_5", SkillRewardType.STAT_HEALTH, 15.0, null, null),
        new SkillReward("axe_stamina_1", SkillRewardType.STAT_STAMINA, 1.0, null, null),
        new SkillReward(
            "axe_lifesteal_4", SkillRewardType.FLAT_LIFESTEAL, 4.0, null, null, target)));
    // Tier 7 has one option fewer than the staves tier 7, so it offers 5 options, or 6 with parry.
    if (isParryModActive()) {
      axeT7.add(new SkillReward(
          "axe_parry_counter_2", SkillRewardType.PARRY_COUNTERATTACK, 0.25, null, null, target));
    }
    addTier(nodes, levels, 7, 2, axeT7);

    // Tier 8: choose 3
    List<SkillReward> axeT8 = new ArrayList<>(List.of(
        new SkillReward("axe_xp_3", SkillRewardType.BONUS_XP, 0.15, null, null, target),
        new SkillReward("axe_dmg_8", SkillRewardType.STAT_DAMAGE, 0.10, null, null, target),
        new SkillReward("axe_crit_7", SkillRewardType.CRITICAL_CHANCE, 0.18, null, null, target),
        new SkillReward("axe_health_6", SkillRewardType.STAT_HEALTH, 18.0, null, null),
        new SkillReward("axe_luck_4", SkillRewardType.LUCK, 0.10, null, null, "WOODCUTTING"),
        new SkillReward("axe_all_dmg_1", SkillRewardType.STAT_DAMAGE, 0.02, null, null, CombatTarget.ALL),
        new SkillReward(
            "axe_combo_4", SkillRewardType.COMBO_DAMAGE, 0.18, null, null, target)));
    // Tier 8 offers 7 options, or 8 with parry, for 3 picks.
    if (isParryModActive()) {
      axeT8.add(new SkillReward(
          "axe_parry_stun_2", SkillRewardType.PARRY_STUN_DAMAGE, 0.40, null, null, target));
    }
    addTier(nodes, levels, 8, 3, axeT8);

    // Tier 9: choose 3
    List<SkillReward> axeT9 = new ArrayList<>(List.of(
        new SkillReward("axe_xp_4", SkillRewardType.BONUS_XP, 0.20, null, null, target),
        new SkillReward("axe_dmg_9", SkillRewardType.STAT_DAMAGE, 0.12, null, null, target),
        new SkillReward("axe_crit_8", SkillRewardType.CRITICAL_CHANCE, 0.20, null, null, target),
        new SkillReward("axe_health_7", SkillRewardType.STAT_HEALTH, 20.0, null, null),
        new SkillReward("axe_lifesteal_5", SkillRewardType.LIFESTEAL, 0.06, null, null, target),
        new SkillReward("axe_all_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.04, null, null, CombatTarget.ALL),
        new SkillReward(
            "axe_all_lifesteal_1", SkillRewardType.LIFESTEAL, 0.02, null, null, CombatTarget.ALL)));
    // Both parry options are added here, taking tier 9 from 7 to 9 options for 3 picks. The
    // amounts match the staves tree's tier 9.
    if (isParryModActive()) {
      axeT9.add(new SkillReward(
          "axe_parry_counter_3", SkillRewardType.PARRY_COUNTERATTACK, 0.30, null, null, target));
      axeT9.add(new SkillReward(
          "axe_parry_stun_3",
          SkillRewardType.PARRY_STUN_DAMAGE,
          0.45,
          null,
          null,
          target));
    }
    addTier(nodes, levels, 9, 3, axeT9);

    // Passive nodes
    nodes.add(new SkillTreeNode(
        10,
        25,
        1,
        List.of(
            new SkillReward("axe_passive_cleaver", SkillRewardType.ABILITY_UNLOCK, 0.0),
            SkillReward.forAbility(
                "axe_passive_whirling_fury", SkillRewardType.FLAT_COMBO_DAMAGE, 5.0, null, null, "whirlwind"))));

    // forAbility names "sunder" here, and the node above names "whirlwind". Both strings match
    // ability-unlock reward ids below, so renaming an unlock means changing these strings too.
    nodes.add(new SkillTreeNode(
        11,
        56,
        1,
        List.of(
            SkillReward.forLowHp("axe_passive_berserker_rage", SkillRewardType.FLAT_DAMAGE, 14.0,
                null, null, CombatTarget.AXES, null, 0.35),
            SkillReward.forAbility("axe_passive_sunder_master", SkillRewardType.FLAT_DAMAGE, 12.0,
                null, null, "sunder"))));

    // Ability unlocks
    nodes.add(new SkillTreeNode(12, 22, 1, List.of(
        new SkillReward("whirlwind", SkillRewardType.ABILITY_UNLOCK, 0.0))));

    nodes.add(new SkillTreeNode(13, 32, 1, List.of(
        new SkillReward("berserker_charge", SkillRewardType.ABILITY_UNLOCK, 0.0))));

    // "sunder" is referenced by axe_passive_sunder_master above.
    nodes.add(new SkillTreeNode(14, 47, 1, List.of(
        new SkillReward("sunder", SkillRewardType.ABILITY_UNLOCK, 0.0))));

    nodes.add(new SkillTreeNode(15, 60, 1, List.of(
        new SkillReward("tempest", SkillRewardType.ABILITY_UNLOCK, 0.0))));

    nodes.add(new SkillTreeNode(16, 75, 1, List.of(
        new SkillReward("concussive_dive", SkillRewardType.ABILITY_UNLOCK, 0.0))));

    // Capstone
    nodes.add(new SkillTreeNode(
        20,
        100,
        1,
        List.of(
            new SkillReward("axe_capstone_rampage", SkillRewardType.ABILITY_UNLOCK, 0.0),
            new SkillReward("axe_capstone_executioner", SkillRewardType.ABILITY_UNLOCK, 0.0))));

    // Returns a new mutable list, as in the staves builder.
    return nodes;
  }

    /**
     * Holds the built-in skill tree layouts, one builder per combat skill. Each builder creates a new
     * list on every call, so a caller can change the result without touching later calls.
     */

	/** Default skill tree nodes for the blunt combat skill; parry rewards are added only when the parry mod is active. */
	private static List<SkillTreeNode> getBluntDefaults(List<Integer> m) {
		List<SkillTreeNode> nodes = new java.util.ArrayList<>();
		CombatTarget t = CombatTarget.BLUNT;

		// Tiers 0 to 3 pass 1 as the fourth argument, tiers 4 to 7 pass 2, and tiers 8 and 9 pass
		// 3. Keep this stepping in line with the tier index when adding tiers.
		addTier(nodes, m, 0, 1, List.of(
				new SkillReward("blunt_xp_1", SkillRewardType.BONUS_XP, 0.03, null, null, CombatTarget.BLUNT),
				new SkillReward("blunt_dmg_1", SkillRewardType.FLAT_DAMAGE, 1.0, null, null, t)));
		// Health and defense rewards use the constructor without a CombatTarget, unlike the
		// damage, crit, combo and lifesteal rewards, which all take one.
		addTier(nodes, m, 1, 1, List.of(
				new SkillReward("blunt_health_1", SkillRewardType.STAT_HEALTH, 3.0, null, null),
				new SkillReward("blunt_defense_1", SkillRewardType.STAT_DEFENSE, 0.01, null, null)));

		addTier(nodes, m, 2, 1, List.of(
				new SkillReward("blunt_dmg_2", SkillRewardType.FLAT_DAMAGE, 2.0, null, null, t),
				new SkillReward("blunt_health_2", SkillRewardType.STAT_HEALTH, 8.0, null, null),
				new SkillReward("blunt_defense_2", SkillRewardType.STAT_DEFENSE, 0.03, null, null),
				new SkillReward("blunt_combo_1", SkillRewardType.FLAT_COMBO_DAMAGE, 3.0, null, null, t)));
		addTier(nodes, m, 3, 1, List.of(
				new SkillReward("blunt_dmg_3", SkillRewardType.FLAT_DAMAGE, 3.0, null, null, t),
				new SkillReward("blunt_health_3", SkillRewardType.STAT_HEALTH, 9.0, null, null),
				new SkillReward("blunt_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.05, null, null, t)));

		addTier(nodes, m, 4, 2, List.of(
				new SkillReward("blunt_xp_2", SkillRewardType.BONUS_XP, 0.10, null, null, CombatTarget.BLUNT),
				new SkillReward("blunt_dmg_4", SkillRewardType.FLAT_DAMAGE, 4.0, null, null, t),
				new SkillReward("blunt_health_4", SkillRewardType.STAT_HEALTH, 10.0, null, null),
				new SkillReward("blunt_defense_3", SkillRewardType.STAT_DEFENSE, 0.04, null, null),
				new SkillReward("blunt_combo_2", SkillRewardType.FLAT_COMBO_DAMAGE, 5.0, null, null, t)));
		// This tier is copied into a mutable ArrayList because the parry rewards are appended
		// afterwards. List.of is immutable, so calling add on it directly would throw
		// UnsupportedOperationException.
		List<SkillReward> bluntT5 = new java.util.ArrayList<>(List.of(
				new SkillReward("blunt_dmg_5", SkillRewardType.FLAT_DAMAGE, 5.0, null, null, t),
				new SkillReward("blunt_health_5", SkillRewardType.STAT_HEALTH, 13.0, null, null),
				new SkillReward("blunt_defense_4", SkillRewardType.STAT_DEFENSE, 0.05, null, null),
				new SkillReward("blunt_crit_2", SkillRewardType.CRITICAL_CHANCE, 0.08, null, null, t)));
		// The parry flag is read separately for each tier. With it inactive, tiers 5 to 9 hold 4,
		// 6, 5, 7 and 7 rewards; with it active they hold 5, 7, 6, 8 and 9, since tier 9 gains
		// two.
		if (SkillTreeDefaults.isParryModActive()) {
			bluntT5.add(new SkillReward("blunt_parry_counter_1", SkillRewardType.PARRY_COUNTERATTACK, 0.20, null, null, t));
		}
		addTier(nodes, m, 5, 2, bluntT5);

		List<SkillReward> bluntT6 = new java.util.ArrayList<>(List.of(
				new SkillReward("blunt_dmg_6", SkillRewardType.FLAT_DAMAGE, 6.0, null, null, t),
				new SkillReward("blunt_health_6", SkillRewardType.STAT_HEALTH, 15.0, null, null),
				new SkillReward("blunt_defense_5", SkillRewardType.STAT_DEFENSE, 0.06, null, null),
				new SkillReward("blunt_crit_3", SkillRewardType.CRITICAL_CHANCE, 0.10, null, null, t),
				new SkillReward("blunt_lifesteal_1", SkillRewardType.FLAT_LIFESTEAL, 1.0, null, null, t),
				new SkillReward("blunt_combo_3", SkillRewardType.FLAT_COMBO_DAMAGE, 8.0, null, null, t)));
		if (SkillTreeDefaults.isParryModActive()) {
			bluntT6.add(new SkillReward("blunt_parry_stun_1", SkillRewardType.PARRY_STUN_DAMAGE, 0.30, null, null, t));
		}
		addTier(nodes, m, 6, 2, bluntT6);

		List<SkillReward> bluntT7 = new java.util.ArrayList<>(List.of(
				new SkillReward("blunt_dmg_7", SkillRewardType.FLAT_DAMAGE, 7.0, null, null, t),
				new SkillReward("blunt_health_7", SkillRewardType.STAT_HEALTH, 18.0, null, null),
				new SkillReward("blunt_defense_6", SkillRewardType.STAT_DEFENSE, 0.07, null, null),
				new SkillReward("blunt_crit_4", SkillRewardType.CRITICAL_CHANCE, 0.12, null, null, t),
				new SkillReward("blunt_mana_1", SkillRewardType.STAT_MANA, 10.0, null, null)));
		if (SkillTreeDefaults.isParryModActive()) {
			bluntT7.add(new SkillReward("blunt_parry_counter_2", SkillRewardType.PARRY_COUNTERATTACK, 0.25, null, null, t));
		}
		addTier(nodes, m, 7, 2, bluntT7);

		// From tier 8 on, damage moves from FLAT_DAMAGE to STAT_DAMAGE and combo/lifesteal from
		// the FLAT_ types to the plain ones. The value scale drops with it, from 7.0 at dmg_7 to
		// 0.08 at dmg_8, while the id numbering keeps running. This tier is also the first to add
		// a reward aimed at CombatTarget.ALL.
		List<SkillReward> bluntT8 = new java.util.ArrayList<>(List.of(
				new SkillReward("blunt_xp_3", SkillRewardType.BONUS_XP, 0.15, null, null, CombatTarget.BLUNT),
				new SkillReward("blunt_dmg_8", SkillRewardType.STAT_DAMAGE, 0.08, null, null, t),
				new SkillReward("blunt_health_8", SkillRewardType.STAT_HEALTH, 20.0, null, null),
				new SkillReward("blunt_defense_7", SkillRewardType.STAT_DEFENSE, 0.08, null, null),
				new SkillReward("blunt_lifesteal_2", SkillRewardType.LIFESTEAL, 0.03, null, null, t),
				new SkillReward("blunt_all_dmg_1", SkillRewardType.STAT_DAMAGE, 0.02, null, null, CombatTarget.ALL),
				new SkillReward("blunt_combo_4", SkillRewardType.COMBO_DAMAGE, 0.18, null, null, t)));
		if (SkillTreeDefaults.isParryModActive()) {
			bluntT8.add(new SkillReward("blunt_parry_stun_2", SkillRewardType.PARRY_STUN_DAMAGE, 0.40, null, null, t));
		}
		addTier(nodes, m, 8, 3, bluntT8);

		List<SkillReward> bluntT9 = new java.util.ArrayList<>(List.of(
				new SkillReward("blunt_xp_4", SkillRewardType.BONUS_XP, 0.20, null, null, CombatTarget.BLUNT),
				new SkillReward("blunt_dmg_9", SkillRewardType.STAT_DAMAGE, 0.10, null, null, t),
				new SkillReward("blunt_health_9", SkillRewardType.STAT_HEALTH, 25.0, null, null),
				new SkillReward("blunt_defense_8", SkillRewardType.STAT_DEFENSE, 0.09, null, null),
				new SkillReward("blunt_crit_5", SkillRewardType.CRITICAL_CHANCE, 0.15, null, null, t),
				new SkillReward("blunt_all_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.04, null, null, CombatTarget.ALL),
				new SkillReward("blunt_all_lifesteal_1", SkillRewardType.LIFESTEAL, 0.02, null, null, CombatTarget.ALL)));
		// Tier 9 is the only tier that appends both a counterattack and a stun reward, so it grows
		// by two when the flag is set.
		if (SkillTreeDefaults.isParryModActive()) {
			bluntT9.add(new SkillReward("blunt_parry_counter_3", SkillRewardType.PARRY_COUNTERATTACK, 0.30, null, null, t));
			bluntT9.add(new SkillReward("blunt_parry_stun_3", SkillRewardType.PARRY_STUN_DAMAGE, 0.45, null, null, t));
		}
		addTier(nodes, m, 9, 3, bluntT9);

		// Passive nodes and capstone.
		nodes.add(new SkillTreeNode(10, 22, 1, List.of(
				SkillReward.forFullHp("blunt_passive_stagger", SkillRewardType.FLAT_DAMAGE, 5.0, null, null,
						CombatTarget.BLUNT, null, 1.0),
				new SkillReward("blunt_passive_hammer_down", SkillRewardType.FLAT_DAMAGE, 3.0, null, null,
						CombatTarget.BLUNT))));
		// Ability-unlock rewards pass 0.0 as their value everywhere in this file. Here an unlock
		// and a flat damage reward share one node.
		nodes.add(new SkillTreeNode(11, 73, 1, List.of(
				new SkillReward("blunt_passive_pummel", SkillRewardType.ABILITY_UNLOCK, 0.0),
				new SkillReward("blunt_passive_concussion", SkillRewardType.FLAT_DAMAGE, 12.0, null, null,
						CombatTarget.BLUNT))));
		// The capstone is added before the ability-unlock nodes 12 to 14, so list order does not
		// follow the node's first argument. Both skills use 20 and 100 for their capstone.
		nodes.add(new SkillTreeNode(20, 100, 1, List.of(
				new SkillReward("blunt_capstone_stagger", SkillRewardType.ABILITY_UNLOCK, 0.0),
				new SkillReward("blunt_capstone_concussive_reverb", SkillRewardType.ABILITY_UNLOCK, 0.0))));

		// Blunt ability unlocks.
		nodes.add(new SkillTreeNode(12, 38, 1, List.of(
				new SkillReward("bull_rush", SkillRewardType.ABILITY_UNLOCK, 0.0))));
		nodes.add(new SkillTreeNode(13, 55, 1, List.of(
				new SkillReward("ground_slam", SkillRewardType.ABILITY_UNLOCK, 0.0))));
		nodes.add(new SkillTreeNode(14, 78, 1, List.of(
				new SkillReward("molten_slam", SkillRewardType.ABILITY_UNLOCK, 0.0))));

		// The returned list is the mutable ArrayList built above, including any parry rewards
		// added while it was built.
		return nodes;
	}

	/** Default skill tree nodes for the archery combat skill. */
	private static List<SkillTreeNode> getArcheryDefaults(List<Integer> m) {
		// Archery has no parry branch, so every tier is built from an immutable List.of and its
		// reward count is fixed.
		List<SkillTreeNode> nodes = new java.util.ArrayList<>();
		CombatTarget t = CombatTarget.ARCHERY;

		addTier(nodes, m, 0, 1, List.of(
				new SkillReward("arch_xp_1", SkillRewardType.BONUS_XP, 0.03, null, null, CombatTarget.ARCHERY),
				new SkillReward("arch_dmg_1", SkillRewardType.FLAT_DAMAGE, 1.0, null, null, t)));
		// Archery swaps blunt's early defense rewards for crit and stamina. Stamina, like health
		// and mana, is built without a CombatTarget.
		addTier(nodes, m, 1, 1, List.of(
				new SkillReward("arch_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.03, null, null, t),
				new SkillReward("arch_stamina_1", SkillRewardType.STAT_STAMINA, 1.0, null, null)));

		addTier(nodes, m, 2, 1, List.of(
				new SkillReward("arch_dmg_2", SkillRewardType.FLAT_DAMAGE, 2.0, null, null, t),
				new SkillReward("arch_crit_2", SkillRewardType.CRITICAL_CHANCE, 0.08, null, null, t),
				new SkillReward("arch_health_1", SkillRewardType.STAT_HEALTH, 5.0, null, null)));
		addTier(nodes, m, 3, 1, List.of(
				new SkillReward("arch_dmg_3", SkillRewardType.FLAT_DAMAGE, 3.0, null, null, t),
				new SkillReward("arch_crit_3", SkillRewardType.CRITICAL_CHANCE, 0.10, null, null, t),
				new SkillReward("arch_stamina_2", SkillRewardType.STAT_STAMINA, 2.0, null, null)));

		addTier(nodes, m, 4, 2, List.of(
				new SkillReward("arch_xp_2", SkillRewardType.BONUS_XP, 0.10, null, null, CombatTarget.ARCHERY),
				new SkillReward("arch_dmg_4", SkillRewardType.FLAT_DAMAGE, 4.0, null, null, t),
				new SkillReward("arch_crit_4", SkillRewardType.CRITICAL_CHANCE, 0.12, null, null, t),
				new SkillReward("arch_health_2", SkillRewardType.STAT_HEALTH, 8.0, null, null)));
		addTier(nodes, m, 5, 2, List.of(
				new SkillReward("arch_dmg_5", SkillRewardType.FLAT_DAMAGE, 5.0, null, null, t),
				new SkillReward("arch_crit_5", SkillRewardType.CRITICAL_CHANCE, 0.14, null, null, t),
				new SkillReward("arch_stamina_3", SkillRewardType.STAT_STAMINA, 3.0, null, null),
				new SkillReward("arch_health_3", SkillRewardType.STAT_HEALTH, 10.0, null, null)));

		addTier(nodes, m, 6, 2, List.of(
				new SkillReward("arch_dmg_6", SkillRewardType.FLAT_DAMAGE, 6.0, null, null, t),
				new SkillReward("arch_crit_6", SkillRewardType.CRITICAL_CHANCE, 0.16, null, null, t),
				new SkillReward("arch_lifesteal_1", SkillRewardType.FLAT_LIFESTEAL, 1.0, null, null, t),
				new SkillReward("arch_stamina_4", SkillRewardType.STAT_STAMINA, 4.0, null, null),
				new SkillReward("arch_mana_1", SkillRewardType.STAT_MANA, 5.0, null, null)));
		addTier(nodes, m, 7, 2, List.of(
				new SkillReward("arch_dmg_7", SkillRewardType.FLAT_DAMAGE, 7.0, null, null, t),
				new SkillReward("arch_crit_7", SkillRewardType.CRITICAL_CHANCE, 0.18, null, null, t),
				new SkillReward("arch_lifesteal_2", SkillRewardType.FLAT_LIFESTEAL, 2.0, null, null, t),
				new SkillReward("arch_stamina_5", SkillRewardType.STAT_STAMINA, 5.0, null, null),
				new SkillReward("arch_health_4", SkillRewardType.STAT_HEALTH, 13.0, null, null)));

		// Archery makes the same switch to STAT_DAMAGE and LIFESTEAL at tier 8 as blunt does,
		// while flat lifesteal stays in use up to tier 7.
		addTier(nodes, m, 8, 3, List.of(
				new SkillReward("arch_xp_3", SkillRewardType.BONUS_XP, 0.15, null, null, CombatTarget.ARCHERY),
				new SkillReward("arch_dmg_8", SkillRewardType.STAT_DAMAGE, 0.08, null, null, t),
				new SkillReward("arch_crit_8", SkillRewardType.CRITICAL_CHANCE, 0.20, null, null, t),
				new SkillReward("arch_lifesteal_3", SkillRewardType.LIFESTEAL, 0.04, null, null, t),
				new SkillReward("arch_stamina_6", SkillRewardType.STAT_STAMINA, 6.0, null, null),
				new SkillReward("arch_all_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.03, null, null, CombatTarget.ALL)));
		addTier(nodes, m, 9, 3, List.of(
				new SkillReward("arch_xp_4", SkillRewardType.BONUS_XP, 0.20, null, null, CombatTarget.ARCHERY),
				new SkillReward("arch_dmg_9", SkillRewardType.STAT_DAMAGE, 0.10, null, null, t),
				new SkillReward("arch_crit_9", SkillRewardType.CRITICAL_CHANCE, 0.22, null, null, t),
				new SkillReward("arch_lifesteal_4", SkillRewardType.LIFESTEAL, 0.05, null, null, t),
				new SkillReward("arch_health_5", SkillRewardType.STAT_HEALTH, 18.0, null, null),
				new SkillReward("arch_all_dmg_1", SkillRewardType.STAT_DAMAGE, 0.02, null, null, CombatTarget.ALL),
				new SkillReward("arch_all_lifesteal_1", SkillRewardType.LIFESTEAL, 0.02, null, null, CombatTarget.ALL)));

		// Ability choice and passive nodes.
		nodes.add(new SkillTreeNode(10, 28, 1, List.of(
				new SkillReward("piercing_shot", SkillRewardType.ABILITY_UNLOCK, 0.0),
				new SkillReward("scatter_shot", SkillRewardType.ABILITY_UNLOCK, 0.0))));

		nodes.add(new SkillTreeNode(11, 19, 1, List.of(
				SkillReward.forFullHp("arch_passive_distance_master", SkillRewardType.FLAT_DAMAGE, 5.0, null, null,
						CombatTarget.ARCHERY, null, 1.0),
				new SkillReward("arch_passive_clean_kill", SkillRewardType.ABILITY_UNLOCK, 0.0))));

		// These rewards refer to abilities by id. "piercing_shot" and "hunters_mark" must match
		// the ABILITY_UNLOCK ids given in this method, so renaming one of those unlocks means
		// changing the string here too.
		nodes.add(new SkillTreeNode(12, 62, 1, List.of(
				SkillReward.forAbility("arch_passive_piercing_master", SkillRewardType.FLAT_DAMAGE, 14.0, null, null,
						"piercing_shot"),
				SkillReward.forAbility("arch_passive_marked_prey", SkillRewardType.FLAT_DAMAGE, 12.0, null, null,
						"hunters_mark"))));

		// Ability unlocks.
		nodes.add(new SkillTreeNode(13, 13, 1, List.of(new SkillReward("hunters_mark", SkillRewardType.ABILITY_UNLOCK, 0.0))));
		// The second argument of these ability nodes does not rise with the first: 13, 42, 55, 47,
		// 24, 70, 58.
		nodes.add(new SkillTreeNode(14, 42, 1, List.of(new SkillReward("volley", SkillRewardType.ABILITY_UNLOCK, 0.0))));
		nodes.add(new SkillTreeNode(15, 55, 1, List.of(new SkillReward("paralyzing_dart", SkillRewardType.ABILITY_UNLOCK, 0.0))));
		nodes.add(new SkillTreeNode(16, 47, 1, List.of(new SkillReward("sentry_turret", SkillRewardType.ABILITY_UNLOCK, 0.0))));
		nodes.add(new SkillTreeNode(17, 24, 1, List.of(new SkillReward("hookshot_arrow", SkillRewardType.ABILITY_UNLOCK, 0.0))));
		nodes.add(new SkillTreeNode(18, 70, 1, List.of(new SkillReward("explosive_shot", SkillRewardType.ABILITY_UNLOCK, 0.0))));
		nodes.add(new SkillTreeNode(19, 58, 1, List.of(new SkillReward("summon_wolf", SkillRewardType.ABILITY_UNLOCK, 0.0))));
		nodes.add(new SkillTreeNode(20, 100, 1, List.of(
				new SkillReward("arch_capstone_multishot", SkillRewardType.ABILITY_UNLOCK, 0.0),
				new SkillReward("arch_capstone_eagle_eye", SkillRewardType.ABILITY_UNLOCK, 0.0))));

		return nodes;
	}


    /**
     * Default skill tree layouts, built in code. Each builder returns a new ArrayList per call, so a
     * caller can add or remove nodes without changing what later calls return.
     */

    /**
     * Builds the magic tree: ten tiers through addTier (indices 0 to 9), then fixed nodes with
     * first arguments 10 to 22. The list m is only passed on to addTier.
     */
    private static List<SkillTreeNode> getMagicDefaults(List<Integer> m) {
        List<SkillTreeNode> nodes = new ArrayList<>();
        // t and CombatTarget.MAGIC are the same value. Rewards with either one target magic only,
        // while rewards with CombatTarget.ALL are not limited to it.
        CombatTarget t = CombatTarget.MAGIC;

        // Reward ids follow <skill>_<kind>_<n>, with n rising per kind across tiers. Magic mana
        // starts at 0 and every other kind starts at 1. Keep the count going when inserting a
        // tier.
        addTier(nodes, m, 0, 2, List.of(
                new SkillReward("magic_mana_0", SkillRewardType.STAT_MANA, 5.0, null, null),
                new SkillReward("magic_xp_1", SkillRewardType.BONUS_XP, 0.03, null, null, CombatTarget.MAGIC),
                new SkillReward("magic_dmg_1", SkillRewardType.FLAT_DAMAGE, 1.0, null, null, t)
        ));
        addTier(nodes, m, 1, 1, List.of(
                new SkillReward("magic_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.03, null, null, t),
                new SkillReward("magic_mana_1", SkillRewardType.STAT_MANA, 8.0, null, null)
        ));
        addTier(nodes, m, 2, 2, List.of(
                new SkillReward("magic_dmg_2", SkillRewardType.FLAT_DAMAGE, 2.0, null, null, t),
                new SkillReward("magic_crit_2", SkillRewardType.CRITICAL_CHANCE, 0.08, null, null, t),
                new SkillReward("magic_mana_2", SkillRewardType.STAT_MANA, 18.0, null, null)
        ));
        addTier(nodes, m, 3, 2, List.of(
                new SkillReward("magic_dmg_3", SkillRewardType.FLAT_DAMAGE, 3.0, null, null, t),
                new SkillReward("magic_mana_3", SkillRewardType.STAT_MANA, 25.0, null, null),
                new SkillReward("magic_health_1", SkillRewardType.STAT_HEALTH, 5.0, null, null)
        ));
        addTier(nodes, m, 4, 2, List.of(
                new SkillReward("magic_xp_2", SkillRewardType.BONUS_XP, 0.10, null, null, CombatTarget.MAGIC),
                new SkillReward("magic_dmg_4", SkillRewardType.FLAT_DAMAGE, 4.0, null, null, t),
                new SkillReward("magic_crit_3", SkillRewardType.CRITICAL_CHANCE, 0.12, null, null, t),
                new SkillReward("magic_mana_4", SkillRewardType.STAT_MANA, 30.0, null, null)
        ));
        addTier(nodes, m, 5, 2, List.of(
                new SkillReward("magic_dmg_5", SkillRewardType.FLAT_DAMAGE, 5.0, null, null, t),
                new SkillReward("magic_crit_4", SkillRewardType.CRITICAL_CHANCE, 0.14, null, null, t),
                new SkillReward("magic_mana_5", SkillRewardType.STAT_MANA, 40.0, null, null),
                new SkillReward("magic_health_2", SkillRewardType.STAT_HEALTH, 8.0, null, null)
        ));
        addTier(nodes, m, 6, 2, List.of(
                new SkillReward("magic_dmg_6", SkillRewardType.FLAT_DAMAGE, 6.0, null, null, t),
                new SkillReward("magic_crit_5", SkillRewardType.CRITICAL_CHANCE, 0.16, null, null, t),
                new SkillReward("magic_mana_6", SkillRewardType.STAT_MANA, 50.0, null, null),
                new SkillReward("magic_lifesteal_1", SkillRewardType.FLAT_LIFESTEAL, 1.0, null, null, t),
                new SkillReward("magic_health_3", SkillRewardType.STAT_HEALTH, 10.0, null, null)
        ));
        addTier(nodes, m, 7, 2, List.of(
                new SkillReward("magic_dmg_7", SkillRewardType.FLAT_DAMAGE, 7.0, null, null, t),
                new SkillReward("magic_crit_6", SkillRewardType.CRITICAL_CHANCE, 0.18, null, null, t),
                new SkillReward("magic_mana_7", SkillRewardType.STAT_MANA, 60.0, null, null),
                new SkillReward("magic_lifesteal_2", SkillRewardType.FLAT_LIFESTEAL, 2.0, null, null, t),
                new SkillReward("magic_health_4", SkillRewardType.STAT_HEALTH, 13.0, null, null)
        ));
        // From tier 8, damage moves from FLAT_DAMAGE with whole values (1.0 to 7.0) to STAT_DAMAGE
        // with fractions (0.08, 0.10). Lifesteal moves from FLAT_LIFESTEAL 1.0 and 2.0 to
        // LIFESTEAL 0.04 and 0.05. The scale of a value depends on its reward type, so only move a
        // value together with its type.
        addTier(nodes, m, 8, 3, List.of(
                new SkillReward("magic_xp_3", SkillRewardType.BONUS_XP, 0.15, null, null, CombatTarget.MAGIC),
                new SkillReward("magic_dmg_8", SkillRewardType.STAT_DAMAGE, 0.08, null, null, t),
                new SkillReward("magic_crit_7", SkillRewardType.CRITICAL_CHANCE, 0.20, null, null, t),
                new SkillReward("magic_mana_8", SkillRewardType.STAT_MANA, 70.0, null, null),
                new SkillReward("magic_lifesteal_3", SkillRewardType.LIFESTEAL, 0.04, null, null, t),
                new SkillReward("magic_all_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.03, null, null, CombatTarget.ALL)
        ));
        addTier(nodes, m, 9, 3, List.of(
                new SkillReward("magic_xp_4", SkillRewardType.BONUS_XP, 0.20, null, null, CombatTarget.MAGIC),
                new SkillReward("magic_dmg_9", SkillRewardType.STAT_DAMAGE, 0.10, null, null, t),
                new SkillReward("magic_crit_8", SkillRewardType.CRITICAL_CHANCE, 0.22, null, null, t),
                new SkillReward("magic_mana_9", SkillRewardType.STAT_MANA, 85.0, null, null),
                new SkillReward("magic_lifesteal_4", SkillRewardType.LIFESTEAL, 0.05, null, null, t),
                new SkillReward("magic_all_dmg_1", SkillRewardType.STAT_DAMAGE, 0.02, null, null, CombatTarget.ALL),
                new SkillReward("magic_all_lifesteal_1", SkillRewardType.LIFESTEAL, 0.02, null, null, CombatTarget.ALL)
        ));
        // Node 10 has an empty reward list and grants nothing here.
        nodes.add(new SkillTreeNode(10, 23, 1, List.of()));

        // Passive, ability and capstone nodes
        nodes.add(new SkillTreeNode(11, 13, 1, List.of(
                SkillReward.forAbility("magic_passive_arcane_focus", SkillRewardType.FLAT_DAMAGE, 6.0,
                        null, null, "arcane_missiles"),
                SkillReward.forExecute("magic_passive_frostbite", SkillRewardType.FLAT_DAMAGE, 3.0,
                        null, null, CombatTarget.MAGIC, null, 0.5)
        )));

        // magic_passive_cryomancer names "frost_nova", which node 16 unlocks. If the ability id
        // changes, both strings must change together.
        nodes.add(new SkillTreeNode(12, 57, 1, List.of(
                new SkillReward("magic_passive_pyromaniac", SkillRewardType.ABILITY_UNLOCK, 0.0),
                SkillReward.forAbility("magic_passive_cryomancer", SkillRewardType.FLAT_DAMAGE, 18.0,
                        null, null, "frost_nova")
        )));

        // "arcane_missiles" is also the ability key used by the arcane focus passive in node 11
        // and by both mods in node 19. Rename all of them together.
        nodes.add(new SkillTreeNode(13, 8, 1, List.of(
                new SkillReward("arcane_missiles", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));
        nodes.add(new SkillTreeNode(14, 17, 1, List.of(
                new SkillReward("poison", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        nodes.add(new SkillTreeNode(15, 22, 1, List.of(
                new SkillReward("fireball", SkillRewardType.ABILITY_UNLOCK, 0.0),
                new SkillReward("ice_bolt", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        nodes.add(new SkillTreeNode(16, 32, 1, List.of(
                new SkillReward("cleanse", SkillRewardType.ABILITY_UNLOCK, 0.0),
                new SkillReward("frost_nova", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));
        nodes.add(new SkillTreeNode(17, 43, 1, List.of(
                new SkillReward("soul_drain", SkillRewardType.ABILITY_UNLOCK, 0.0),
                new SkillReward("flame_stream", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        // Node 19 is appended before node 18, and nodes 21 and 22 come before node 20. List order
        // does not follow the first argument, and nothing here sorts the list.
        nodes.add(new SkillTreeNode(19, 47, 1, List.of(
                SkillReward.forAbility("magic_arcane_missiles_empowered", SkillRewardType.ABILITY_MOD, 0.0,
                        null, null, "arcane_missiles"),
                SkillReward.forAbility("magic_arcane_missiles_siphon", SkillRewardType.ABILITY_MOD, 0.0,
                        null, null, "arcane_missiles")
        )));

        nodes.add(new SkillTreeNode(18, 67, 1, List.of(
                new SkillReward("meteor", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));
        nodes.add(new SkillTreeNode(21, 41, 1, List.of(
                new SkillReward("flame_totem", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));
        nodes.add(new SkillTreeNode(22, 52, 1, List.of(
                new SkillReward("arcane_lash", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        // Node 20 has the highest second argument (100) of any fixed node. Both trees use this
        // slot for their two capstone unlocks.
        nodes.add(new SkillTreeNode(20, 100, 1, List.of(
                new SkillReward("magic_capstone_pyrocaster", SkillRewardType.ABILITY_UNLOCK, 0.0),
                new SkillReward("magic_capstone_arcane_resonance", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        return nodes;
    }

    // ── Artillery ──────────────────────────────────────────

    private static List<SkillTreeNode> getArtilleryDefaults(List<Integer> m) {
        // Builds the artillery tree with tiers 0 to 9 as in magic. Its only fixed nodes are 10, 11
        // and 20, so ids 12 to 19 are unused here. Tiers 0 to 3 pass 1 as the fourth addTier
        // argument, where magic passes 2 for tiers 0, 2 and 3.
        List<SkillTreeNode> nodes = new ArrayList<>();
        // t and CombatTarget.ARTILLERY are the same value, so the explicit XP targets match the
        // other tier rewards.
        CombatTarget t = CombatTarget.ARTILLERY;

        addTier(nodes, m, 0, 1, List.of(
                new SkillReward("arty_xp_1", SkillRewardType.BONUS_XP, 0.03, null, null, CombatTarget.ARTILLERY),
                new SkillReward("arty_dmg_1", SkillRewardType.FLAT_DAMAGE, 1.0, null, null, t)
        ));
        addTier(nodes, m, 1, 1, List.of(
                new SkillReward("arty_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.03, null, null, t),
                new SkillReward("arty_health_1", SkillRewardType.STAT_HEALTH, 4.0, null, null)
        ));
        addTier(nodes, m, 2, 1, List.of(
                new SkillReward("arty_dmg_2", SkillRewardType.FLAT_DAMAGE, 2.0, null, null, t),
                new SkillReward("arty_crit_2", SkillRewardType.CRITICAL_CHANCE, 0.08, null, null, t),
                new SkillReward("arty_health_2", SkillRewardType.STAT_HEALTH, 6.0, null, null)
        ));
        addTier(nodes, m, 3, 1, List.of(
                new SkillReward("arty_dmg_3", SkillRewardType.FLAT_DAMAGE, 3.0, null, null, t),
                new SkillReward("arty_crit_3", SkillRewardType.CRITICAL_CHANCE, 0.10, null, null, t),
                new SkillReward("arty_stamina_1", SkillRewardType.STAT_STAMINA, 1.0, null, null)
        ));
        addTier(nodes, m, 4, 2, List.of(
                new SkillReward("arty_xp_2", SkillRewardType.BONUS_XP, 0.10, null, null, CombatTarget.ARTILLERY),
                new SkillReward("arty_dmg_4", SkillRewardType.FLAT_DAMAGE, 4.0, null, null, t),
                new SkillReward("arty_crit_4", SkillRewardType.CRITICAL_CHANCE, 0.12, null, null, t),
                new SkillReward("arty_health_3", SkillRewardType.STAT_HEALTH, 8.0, null, null)
        ));
        addTier(nodes, m, 5, 2, List.of(
                new SkillReward("arty_dmg_5", SkillRewardType.FLAT_DAMAGE, 5.0, null, null, t),
                new SkillReward("arty_crit_5", SkillRewardType.CRITICAL_CHANCE, 0.14, null, null, t),
                new SkillReward("arty_health_4", SkillRewardType.STAT_HEALTH, 10.0, null, null),
                new SkillReward("arty_stamina_2", SkillRewardType.STAT_STAMINA, 2.0, null, null)
        ));
        addTier(nodes, m, 6, 2, List.of(
                new SkillReward("arty_dmg_6", SkillRewardType.FLAT_DAMAGE, 6.0, null, null, t),
                new SkillReward("arty_crit_6", SkillRewardType.CRITICAL_CHANCE, 0.16, null, null, t),
                new SkillReward("arty_health_5", SkillRewardType.STAT_HEALTH, 12.0, null, null),
                new SkillReward("arty_lifesteal_1", SkillRewardType.FLAT_LIFESTEAL, 1.0, null, null, t),
                new SkillReward("arty_mana_1", SkillRewardType.STAT_MANA, 5.0, null, null)
        ));
        addTier(nodes, m, 7, 2, List.of(
                new SkillReward("arty_dmg_7", SkillRewardType.FLAT_DAMAGE, 7.0, null, null, t),
                new SkillReward("arty_crit_7", SkillRewardType.CRITICAL_CHANCE, 0.18, null, null, t),
                new SkillReward("arty_health_6", SkillRewardType.STAT_HEALTH, 14.0, null, null),
                new SkillReward("arty_lifesteal_2", SkillRewardType.FLAT_LIFESTEAL, 2.0, null, null, t),
                new SkillReward("arty_stamina_3", SkillRewardType.STAT_STAMINA, 3.0, null, null)
        ));
        // The CombatTarget.ALL rewards in tiers 8 and 9 reach past artillery, as do the ALL
        // rewards in the magic tree.
        addTier(nodes, m, 8, 3, List.of(
                new SkillReward("arty_xp_3", SkillRewardType.BONUS_XP, 0.15, null, null, CombatTarget.ARTILLERY),
                new SkillReward("arty_dmg_8", SkillRewardType.STAT_DAMAGE, 0.08, null, null, t),
                new SkillReward("arty_crit_8", SkillRewardType.CRITICAL_CHANCE, 0.20, null, null, t),
                new SkillReward("arty_health_7", SkillRewardType.STAT_HEALTH, 16.0, null, null),
                new SkillReward("arty_lifesteal_3", SkillRewardType.LIFESTEAL, 0.04, null, null, t),
                new SkillReward("arty_all_dmg_1", SkillRewardType.STAT_DAMAGE, 0.02, null, null, CombatTarget.ALL)
        ));
        addTier(nodes, m, 9, 3, List.of(
                new SkillReward("arty_xp_4", SkillRewardType.BONUS_XP, 0.20, null, null, CombatTarget.ARTILLERY),
                new SkillReward("arty_dmg_9", SkillRewardType.STAT_DAMAGE, 0.10, null, null, t),
                new SkillReward("arty_crit_9", SkillRewardType.CRITICAL_CHANCE, 0.22, null, null, t),
                new SkillReward("arty_health_8", SkillRewardType.STAT_HEALTH, 20.0, null, null),
                new SkillReward("arty_lifesteal_4", SkillRewardType.LIFESTEAL, 0.05, null, null, t),
                new SkillReward("arty_all_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.04, null, null, CombatTarget.ALL),
                new SkillReward("arty_all_lifesteal_1", SkillRewardType.LIFESTEAL, 0.02, null, null, CombatTarget.ALL)
        ));

        // Passive and capstone nodes
        nodes.add(new SkillTreeNode(10, 13, 1, List.of(
                new SkillReward("arty_passive_blast_radius", SkillRewardType.FLAT_DAMAGE, 3.0,
                        null, null, CombatTarget.ARTILLERY),
                SkillReward.forFullHp("arty_passive_precision_load", SkillRewardType.FLAT_DAMAGE, 5.0,
                        null, null, CombatTarget.ARTILLERY, null, 1.0)
        )));

        // The heavy ordinance value (14.0) is more than any single artillery tier's FLAT_DAMAGE,
        // which stops at 7.0.
        nodes.add(new SkillTreeNode(11, 57, 1, List.of(
                new SkillReward("arty_passive_heavy_ordinance", SkillRewardType.FLAT_DAMAGE, 14.0,
                        null, null, CombatTarget.ARTILLERY),
                new SkillReward("arty_passive_sniper", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        // The capstone uses the same first argument (20) and second argument (100) as the magic
        // capstone.
        nodes.add(new SkillTreeNode(20, 100, 1, List.of(
                new SkillReward("arty_capstone_cascading_ordnance", SkillRewardType.ABILITY_UNLOCK, 0.0),
                new SkillReward("arty_capstone_lock_on", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        return nodes;
    }

    /**
     * Holds the built-in reward layout for the unarmed and defense trees. Each builder returns tiers 0
     * to 9 in order, then special nodes, then the capstone.
     */

    // ===== UNARMED =====

    private static List<SkillTreeNode> getUnarmedDefaults(List<Integer> m) {
        // This list is returned directly and is a mutable ArrayList, so the caller can add to it.
        List<SkillTreeNode> nodes = new ArrayList<>();
        // Only a local alias. The BONUS_XP rewards spell out CombatTarget.UNARMED, so changing t
        // alone leaves them on UNARMED.
        CombatTarget t = CombatTarget.UNARMED;

        // The last argument bands by tier: 1 for tiers 0 to 3, 2 for tiers 4 to 7, 3 for tiers 8
        // and 9. The defense tree uses the same banding.
        addTier(nodes, m, 0, 1, List.of(
            new SkillReward("unarmed_xp_1", SkillRewardType.BONUS_XP, 0.03,
                null, null, CombatTarget.UNARMED),
            new SkillReward("unarmed_dmg_1", SkillRewardType.FLAT_DAMAGE, 1.0,
                null, null, t)
        ));

        // Crit chance climbs 0.03, 0.08, 0.10, then rises by 0.02 per tier to 0.22 at tier 9.
        addTier(nodes, m, 1, 1, List.of(
            new SkillReward("unarmed_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.03,
                null, null, t),
            new SkillReward("unarmed_stamina_1", SkillRewardType.STAT_STAMINA, 1.0, null, null)
        ));

        // Fall reduction rises by 0.10 per step: 0.15, 0.25, 0.35, 0.45, 0.55 at tiers 2, 4, 6, 8
        // and 9.
        addTier(nodes, m, 2, 1, List.of(
            new SkillReward("unarmed_dmg_2", SkillRewardType.FLAT_DAMAGE, 2.0,
                null, null, t),
            new SkillReward("unarmed_crit_2", SkillRewardType.CRITICAL_CHANCE, 0.08,
                null, null, t),
            new SkillReward("unarmed_fall_1", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.15,
                null, null),
            new SkillReward("unarmed_combo_1", SkillRewardType.FLAT_COMBO_DAMAGE, 3.0,
                null, null, t)
        ));

        addTier(nodes, m, 3, 1, List.of(
            new SkillReward("unarmed_dmg_3", SkillRewardType.FLAT_DAMAGE, 3.0,
                null, null, t),
            new SkillReward("unarmed_crit_3", SkillRewardType.CRITICAL_CHANCE, 0.10,
                null, null, t),
            new SkillReward("unarmed_stamina_2", SkillRewardType.STAT_STAMINA, 2.0,
                null, null)
        ));

        addTier(nodes, m, 4, 2, List.of(
            new SkillReward("unarmed_xp_2", SkillRewardType.BONUS_XP, 0.10,
                null, null, CombatTarget.UNARMED),
            new SkillReward("unarmed_dmg_4", SkillRewardType.FLAT_DAMAGE, 4.0,
                null, null, t),
            new SkillReward("unarmed_crit_4", SkillRewardType.CRITICAL_CHANCE, 0.12,
                null, null, t),
            new SkillReward("unarmed_fall_2", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.25,
                null, null),
            new SkillReward("unarmed_combo_2", SkillRewardType.FLAT_COMBO_DAMAGE, 5.0,
                null, null, t)
        ));

        // Tier 5: parry counterattack is only offered when the parry mod is active
        List<SkillReward> unarmedT5 = new ArrayList<>(List.of(
            new SkillReward("unarmed_dmg_5", SkillRewardType.FLAT_DAMAGE, 5.0,
                null, null, t),
            new SkillReward("unarmed_crit_5", SkillRewardType.CRITICAL_CHANCE, 0.14,
                null, null, t),
            new SkillReward("unarmed_stamina_3", SkillRewardType.STAT_STAMINA, 3.0,
                null, null),
            // Fist lifesteal
            new SkillReward("unarmed_lifesteal_1", SkillRewardType.FLAT_LIFESTEAL, 1.0,
                null, null, t)
        ));
        // Tiers that can grow are built with new ArrayList because List.of is immutable and add()
        // on it would throw UnsupportedOperationException. Parry rewards always go after the base
        // ones, so with the mod off the tier holds only the base list.
        if (isParryModActive()) {
            unarmedT5.add(new SkillReward("unarmed_parry_counter_1", SkillRewardType.PARRY_COUNTERATTACK,
                0.20, null, null, t));
        }
        // Tiers 0 to 4 pass List.of directly because nothing is appended to them.
        addTier(nodes, m, 5, 2, unarmedT5);

        // Tier 6: parry stun damage
        List<SkillReward> unarmedT6 = new ArrayList<>(List.of(
            new SkillReward("unarmed_dmg_6", SkillRewardType.FLAT_DAMAGE, 6.0,
                null, null, t),
            new SkillReward("unarmed_crit_6", SkillRewardType.CRITICAL_CHANCE, 0.16,
                null, null, t),
            new SkillReward("unarmed_fall_3", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.35,
                null, null),
            new SkillReward("unarmed_lifesteal_2", SkillRewardType.FLAT_LIFESTEAL, 2.0,
                null, null, t),
            new SkillReward("unarmed_mana_1", SkillRewardType.STAT_MANA, 15.0, null, null),
            new SkillReward("unarmed_combo_3", SkillRewardType.FLAT_COMBO_DAMAGE, 8.0,
                null, null, t)
        ));
        // Parry stun runs 0.30 here, 0.40 at tier 8 and 0.45 at tier 9.
        if (isParryModActive()) {
            unarmedT6.add(new SkillReward("unarmed_parry_stun_1", SkillRewardType.PARRY_STUN_DAMAGE,
                0.30, null, null, t));
        }
        addTier(nodes, m, 6, 2, unarmedT6);

        // Tier 7: parry counterattack upgrade
        List<SkillReward> unarmedT7 = new ArrayList<>(List.of(
            new SkillReward("unarmed_dmg_7", SkillRewardType.FLAT_DAMAGE, 7.0,
                null, null, t),
            new SkillReward("unarmed_crit_7", SkillRewardType.CRITICAL_CHANCE, 0.18,
                null, null, t),
            new SkillReward("unarmed_stamina_4", SkillRewardType.STAT_STAMINA, 4.0,
                null, null),
            new SkillReward("unarmed_lifesteal_3", SkillRewardType.FLAT_LIFESTEAL, 3.0,
                null, null, t),
            new SkillReward("unarmed_mana_2", SkillRewardType.STAT_MANA, 20.0, null, null)
        ));
        // Parry counterattack runs 0.20 at tier 5, 0.25 here and 0.30 at tier 9.
        if (isParryModActive()) {
            unarmedT7.add(new SkillReward("unarmed_parry_counter_2", SkillRewardType.PARRY_COUNTERATTACK,
                0.25, null, null, t));
        }
        addTier(nodes, m, 7, 2, unarmedT7);

        // From this tier the "dmg" series switches from FLAT_DAMAGE (1.0 to 7.0) to STAT_DAMAGE
        // with fractional values (0.08, 0.10). Values of different types are not on one scale. The
        // same holds for combo_4 (COMBO_DAMAGE 0.18 after flat 3, 5, 8) and lifesteal_4 (LIFESTEAL
        // 0.05 after flat 1, 2, 3).
        List<SkillReward> unarmedT8 = new ArrayList<>(List.of(
            new SkillReward("unarmed_xp_3", SkillRewardType.BONUS_XP, 0.15,
                null, null, CombatTarget.UNARMED),
            new SkillReward("unarmed_dmg_8", SkillRewardType.STAT_DAMAGE, 0.08,
                null, null, t),
            new SkillReward("unarmed_crit_8", SkillRewardType.CRITICAL_CHANCE, 0.20,
                null, null, t),
            new SkillReward("unarmed_fall_4", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.45,
                null, null),
            new SkillReward("unarmed_stamina_5", SkillRewardType.STAT_STAMINA, 5.0,
                null, null),
            // Damage bonus for all targets
            new SkillReward("unarmed_all_dmg_1", SkillRewardType.STAT_DAMAGE, 0.02,
                null, null, CombatTarget.ALL),
            new SkillReward("unarmed_combo_4", SkillRewardType.COMBO_DAMAGE, 0.18,
                null, null, t)
        ));
        if (isParryModActive()) {
            // Parry stun damage
            unarmedT8.add(new SkillReward("unarmed_parry_stun_2", SkillRewardType.PARRY_STUN_DAMAGE,
                0.40, null, null, t));
        }
        addTier(nodes, m, 8, 3, unarmedT8);

        List<SkillReward> unarmedT9 = new ArrayList<>(List.of(
            new SkillReward("unarmed_xp_4", SkillRewardType.BONUS_XP, 0.20,
                null, null, CombatTarget.UNARMED),
            new SkillReward("unarmed_dmg_9", SkillRewardType.STAT_DAMAGE, 0.10,
                null, null, t),
            new SkillReward("unarmed_crit_9", SkillRewardType.CRITICAL_CHANCE, 0.22,
                null, null, t),
            new SkillReward("unarmed_fall_5", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.55,
                null, null),
            // Signature: unarmed lifesteal
            new SkillReward("unarmed_lifesteal_4", SkillRewardType.LIFESTEAL, 0.05,
                null, null, t),
            // Crit and lifesteal for all targets
            new SkillReward("unarmed_all_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.04,
                null, null, CombatTarget.ALL),
            new SkillReward("unarmed_all_lifesteal_1", SkillRewardType.LIFESTEAL, 0.02,
                null, null, CombatTarget.ALL)
        ));
        // Both parry rewards of this tier are added together or not at all.
        if (isParryModActive()) {
            // Parry counter and stun
            unarmedT9.add(new SkillReward("unarmed_parry_counter_3", SkillRewardType.PARRY_COUNTERATTACK,
                0.30, null, null, t));
            unarmedT9.add(new SkillReward("unarmed_parry_stun_3", SkillRewardType.PARRY_STUN_DAMAGE,
                0.45, null, null, t));
        }
        // Tier 9 is the last one passed to addTier. The special nodes below use 10 and up, and the
        // capstone uses 20.
        addTier(nodes, m, 9, 3, unarmedT9);

        // Special nodes
        nodes.add(new SkillTreeNode(10, 29, 1, List.of(
            new SkillReward("unarmed_passive_drunken_master", SkillRewardType.ABILITY_UNLOCK, 0.0),
            SkillReward.forFullHp("unarmed_passive_iron_fist", SkillRewardType.FLAT_COMBO_DAMAGE, 6.0,
                null, null, CombatTarget.UNARMED, null, 1.0)
        )));
        // The trailing 0.4 given to forLowHp sits below the 1.0 passed to forFullHp in the node
        // above.
        nodes.add(new SkillTreeNode(11, 78, 1, List.of(
            new SkillReward("unarmed_passive_monk_focus", SkillRewardType.FLAT_DAMAGE, 14.0,
                null, null, CombatTarget.UNARMED),
            SkillReward.forLowHp("unarmed_passive_desperate_brawler", SkillRewardType.FLAT_DAMAGE, 18.0,
                null, null, CombatTarget.UNARMED, null, 0.4)
        )));

        // Capstone: two signature abilities
        nodes.add(new SkillTreeNode(20, 100, 1, List.of(
            new SkillReward("unarmed_capstone_endurance_strike", SkillRewardType.ABILITY_UNLOCK, 0.0),
            new SkillReward("unarmed_capstone_one_inch_punch", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        return nodes;
    }

    // ===== DEFENSE =====

    private static List<SkillTreeNode> getDefenseDefaults(List<Integer> m) {
        // Same layout as the unarmed tree. Rewards built with the five-argument constructor carry
        // no target.
        List<SkillTreeNode> nodes = new ArrayList<>();

        // Defense XP passes the string "DEFENSE" as its target, where the unarmed tree passes a
        // CombatTarget. That selects a different constructor.
        addTier(nodes, m, 0, 1, List.of(
            new SkillReward("def_xp_1", SkillRewardType.BONUS_XP, 0.03,
                null, null, "DEFENSE"),
            new SkillReward("def_defense_1", SkillRewardType.STAT_DEFENSE, 0.01, null, null)
        ));

        // Defense rises by exactly 0.01 per tier, from 0.01 at tier 0 to 0.10 at tier 9. Health
        // runs 4, 9, 10, 13, 15, 18, 20, 23, 28.
        addTier(nodes, m, 1, 1, List.of(
            new SkillReward("def_health_1", SkillRewardType.STAT_HEALTH, 4.0, null, null),
            new SkillReward("def_defense_2", SkillRewardType.STAT_DEFENSE, 0.02, null, null)
        ));

        addTier(nodes, m, 2, 1, List.of(
            new SkillReward("def_health_2", SkillRewardType.STAT_HEALTH, 9.0, null, null),
            new SkillReward("def_defense_3", SkillRewardType.STAT_DEFENSE, 0.03, null, null),
            new SkillReward("def_stamina_1", SkillRewardType.STAT_STAMINA, 1.0, null, null)
        ));

        addTier(nodes, m, 3, 1, List.of(
            new SkillReward("def_health_3", SkillRewardType.STAT_HEALTH, 10.0, null, null),
            new SkillReward("def_defense_4", SkillRewardType.STAT_DEFENSE, 0.04, null, null),
            new SkillReward("def_mana_1", SkillRewardType.STAT_MANA, 10.0, null, null)
        ));

        addTier(nodes, m, 4, 2, List.of(
            new SkillReward("def_xp_2", SkillRewardType.BONUS_XP, 0.10,
                null, null, "DEFENSE"),
            new SkillReward("def_health_4", SkillRewardType.STAT_HEALTH, 13.0, null, null),
            new SkillReward("def_defense_5", SkillRewardType.STAT_DEFENSE, 0.05, null, null),
            new SkillReward("def_mana_2", SkillRewardType.STAT_MANA, 15.0, null, null)
        ));

        // Tier 5: dodge counterattack, plus parry reflect when the parry mod is active
        List<SkillReward> defT5 = new ArrayList<>(List.of(
            new SkillReward("def_health_5", SkillRewardType.STAT_HEALTH, 15.0, null, null),
            new SkillReward("def_defense_6", SkillRewardType.STAT_DEFENSE, 0.06, null, null),
            new SkillReward("def_stamina_2", SkillRewardType.STAT_STAMINA, 2.0, null, null),
            new SkillReward("def_mana_3", SkillRewardType.STAT_MANA, 20.0, null, null),
            new SkillReward("def_dodge_counter_1", SkillRewardType.DODGE_COUNTERATTACK, 0.25, null, null)
        ));
        // Parry reflect starts at 0.09 here and reaches 0.15 at tier 9.
        if (isParryModActive()) {
            defT5.add(new SkillReward("def_parry_reflect_1", SkillRewardType.PARRY_REFLECT,
                0.09, null, null));
        }
        addTier(nodes, m, 5, 2, defT5);

        List<SkillReward> defT6 = new ArrayList<>(List.of(
            new SkillReward("def_health_6", SkillRewardType.STAT_HEALTH, 18.0, null, null),
            new SkillReward("def_defense_7", SkillRewardType.STAT_DEFENSE, 0.07, null, null),
            new SkillReward("def_mana_4", SkillRewardType.STAT_MANA, 25.0, null, null),
            new SkillReward("def_dmg_1", SkillRewardType.FLAT_DAMAGE, 4.0, null, null),
            new SkillReward("def_stamina_3", SkillRewardType.STAT_STAMINA, 3.0, null, null)
        ));
        if (isParryModActive()) {
            // Tier 6 parry perk: counterattack
            defT6.add(new SkillReward("def_parry_counter_1", SkillRewardType.PARRY_COUNTERATTACK,
                0.20, null, null));
        }
        addTier(nodes, m, 6, 2, defT6);

        // The "shield_slam" passed to forAbility matches the ABILITY_UNLOCK id in special node 10.
        // Renaming one without the other leaves them different.
        List<SkillReward> defT7 = new ArrayList<>(List.of(
            new SkillReward("def_health_7", SkillRewardType.STAT_HEALTH, 20.0, null, null),
            new SkillReward("def_defense_8", SkillRewardType.STAT_DEFENSE, 0.08, null, null),
            new SkillReward("def_mana_5", SkillRewardType.STAT_MANA, 30.0, null, null),
            new SkillReward("def_dmg_2", SkillRewardType.FLAT_DAMAGE, 6.0, null, null),
            new SkillReward("def_stamina_4", SkillRewardType.STAT_STAMINA, 4.0, null, null),
            // Health regen
            new SkillReward("def_health_regen_1", SkillRewardType.HEALTH_REGEN, 0.005, null, null),
            // Dodge counterattack with shield slam
            SkillReward.forAbility("def_dodge_counter_shield_slam", SkillRewardType.DODGE_COUNTERATTACK,
                0.50, null, null, "shield_slam")
        ));
        // Stamina drain values are the only negative numbers in this file: -0.15 here and -0.30 at
        // tier 9. Keep the sign when tuning.
        if (isParryModActive()) {
            // Parry stamina drain
            defT7.add(new SkillReward("def_parry_stamdrain_1", SkillRewardType.PARRY_STAMINA_DRAIN, -0.15,
                null, null));
        }
        addTier(nodes, m, 7, 2, defT7);

        List<SkillReward> defT8 = new ArrayList<>(List.of(
            new SkillReward("def_xp_3", SkillRewardType.BONUS_XP, 0.15,
                null, null, "DEFENSE"),
            new SkillReward("def_health_8", SkillRewardType.STAT_HEALTH, 23.0, null, null),
            new SkillReward("def_defense_9", SkillRewardType.STAT_DEFENSE, 0.09, null, null),
            new SkillReward("def_mana_6", SkillRewardType.STAT_MANA, 35.0, null, null),
            new SkillReward("def_stamina_5", SkillRewardType.STAT_STAMINA, 5.0, null, null)
        ));
        if (isParryModActive()) {
            // Parry stun damage
            defT8.add(new SkillReward("def_parry_stun_1", SkillRewardType.PARRY_STUN_DAMAGE,
                0.25, null, null));
        }
        addTier(nodes, m, 8, 3, defT8);

        List<SkillReward> defT9 = new ArrayList<>(List.of(
            new SkillReward("def_xp_4", SkillRewardType.BONUS_XP, 0.20,
                null, null, "DEFENSE"),
            new SkillReward("def_health_9", SkillRewardType.STAT_HEALTH, 28.0, null, null),
            new SkillReward("def_defense_10", SkillRewardType.STAT_DEFENSE, 0.10, null, null),
            new SkillReward("def_mana_7", SkillRewardType.STAT_MANA, 45.0, null, null),
            new SkillReward("def_dmg_3", SkillRewardType.STAT_DAMAGE, 0.08, null, null),
            new SkillReward("def_stamina_6", SkillRewardType.STAT_STAMINA, 6.0, null, null),
            new SkillReward("def_health_regen_2", SkillRewardType.HEALTH_REGEN, 0.01, null, null)
        ));
        // With the mod on, tier 9 gains four parry rewards. Counter goes from 0.20 to 0.40,
        // reflect from 0.09 to 0.15, drain from -0.15 to -0.30 and stun from 0.25 to 0.40.
        if (isParryModActive()) {
            // All parry components
            defT9.add(new SkillReward("def_parry_counter_2", SkillRewardType.PARRY_COUNTERATTACK,
                0.40, null, null));
            defT9.add(new SkillReward("def_parry_reflect_2", SkillRewardType.PARRY_REFLECT,
                0.15, null, null));
            defT9.add(new SkillReward("def_parry_stamdrain_2", SkillRewardType.PARRY_STAMINA_DRAIN, -0.30,
                null, null));
            defT9.add(new SkillReward("def_parry_stun_2", SkillRewardType.PARRY_STUN_DAMAGE, 0.40,
                null, null));
        }
        addTier(nodes, m, 9, 3, defT9);

        // Special nodes
        nodes.add(new SkillTreeNode(10, 38, 1, List.of(
            new SkillReward("shield_slam", SkillRewardType.ABILITY_UNLOCK, 0.0),
            new SkillReward("iron_bulwark", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));
        nodes.add(new SkillTreeNode(11, 17, 1, List.of(
            new SkillReward("def_passive_punishing_dodge", SkillRewardType.ABILITY_UNLOCK, 0.0),
            SkillReward.forFullHp("def_passive_full_guard", SkillRewardType.FLAT_DAMAGE, 2.0,
                null, null, CombatTarget.ALL, null, 1.0)
        )));
        // This node also refers to the "shield_slam" id unlocked in node 10.
        nodes.add(new SkillTreeNode(12, 77, 1, List.of(
            SkillReward.forAbility("def_passive_shield_slam_master", SkillRewardType.FLAT_DAMAGE, 12.0,
                null, null, "shield_slam"),
            SkillReward.forLowHp("def_passive_last_stand", SkillRewardType.FLAT_DAMAGE, 14.0,
                null, null, CombatTarget.ALL, null, 0.3)
        )));
        nodes.add(new SkillTreeNode(13, 22, 1, List.of(
            new SkillReward("shield_bash", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));
        nodes.add(new SkillTreeNode(14, 32, 1, List.of(
            new SkillReward("challenging_shout", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));
        nodes.add(new SkillTreeNode(15, 47, 1, List.of(
            new SkillReward("guardians_call", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        // Capstone: two signature abilities
        nodes.add(new SkillTreeNode(20, 100, 1, List.of(
            new SkillReward("def_capstone_last_bastion", SkillRewardType.ABILITY_UNLOCK, 0.0),
            new SkillReward("def_capstone_vengeance_aura", SkillRewardType.ABILITY_UNLOCK, 0.0)
        )));

        // Returns tiers first, then special nodes 10 to 15, then capstone 20, in the order they
        // were added.
        return nodes;
    }


    /**
     * Built-in skill tree layouts, one getter per skill. Each getter builds its list from scratch on
     * every call, so a caller that edits the returned list does not change what later calls return.
     * Every reward list passed to addTier comes from List.of, which cannot be modified and throws on a
     * null element.
     */
    // True when an integration for the parries domain is active; any lookup failure counts as inactive
    private static boolean isParryModActive() {
        // Exception is caught rather than a narrower type, so a failure inside getInstance() is
        // also reported as "not active", along with a failure in the domain lookup.
        try {
            // The registry is queried again on every call and nothing is cached, so two calls can
            // give different answers if integrations change in between.
            return IntegrationRegistry.getInstance()
                    .hasActiveIntegration(IntegrationDomain.PARRIES);
        } catch (Exception e) {
            // The exception is dropped without logging, so callers cannot tell a failed lookup
            // from a parries domain with no integration.
            return false;
        }
    }

    // ==================== ACROBATICS ====================
    private static List<SkillTreeNode> getAcrobaticsDefaults(List<Integer> m) {
        // Tiers 0 to 9 go in ascending order, and the fourth addTier argument steps
        // 1,1,1,1,2,2,2,2,3,3. Per skill, the BONUS_XP rewards carry a sixth argument naming their
        // skill, while the stat rewards omit it. The shadow_pounce reward in tier 8 is built with
        // SkillReward.forAbility, which takes the ability key as an extra last argument, unlike
        // the two plain DODGE_COUNTERATTACK rewards in tiers 4 and 6.
        List<SkillTreeNode> n = new ArrayList<>();

        // Tier 0 (1 req): Starting choice
        addTier(n, m, 0, 1, List.of(
            new SkillReward("acro_xp_1", SkillRewardType.BONUS_XP, 0.03, null, null, "ACROBATICS"),
            new SkillReward("acro_fall_1", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.08, null, null)
        ));
        // Tier 1 (1 req): 2 more choices
        addTier(n, m, 1, 1, List.of(
            new SkillReward("acro_stamina_1", SkillRewardType.STAT_STAMINA, 1, null, null),
            new SkillReward("acro_fall_2", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.10, null, null)
        ));
        // Tier 2 (1 req): 3 more choices
        addTier(n, m, 2, 1, List.of(
            new SkillReward("acro_stamina_2", SkillRewardType.STAT_STAMINA, 3, null, null),
            new SkillReward("acro_fall_3", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.25, null, null),
            new SkillReward("acro_crit_1", SkillRewardType.CRITICAL_CHANCE, 0.04, null, null)
        ));
        // Tier 3 (1 req): 3 more choices
        addTier(n, m, 3, 1, List.of(
            new SkillReward("acro_stamina_3", SkillRewardType.STAT_STAMINA, 4, null, null),
            new SkillReward("acro_fall_4", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.30, null, null),
            new SkillReward("acro_defense_1", SkillRewardType.STAT_DEFENSE, 0.02, null, null)
        ));
        // Tier 4 (2 req): 5 more choices
        addTier(n, m, 4, 2, List.of(
            new SkillReward("acro_xp_2", SkillRewardType.BONUS_XP, 0.10, null, null, "ACROBATICS"),
            new SkillReward("acro_stamina_4", SkillRewardType.STAT_STAMINA, 5, null, null),
            new SkillReward("acro_fall_5", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.35, null, null),
            new SkillReward("acro_crit_2", SkillRewardType.CRITICAL_CHANCE, 0.06, null, null),
            new SkillReward("acro_dodge_counter_1", SkillRewardType.DODGE_COUNTERATTACK, 0.25, null, null)
        ));
        // Tier 5 (2 req): 4 more choices
        addTier(n, m, 5, 2, List.of(
            new SkillReward("acro_stamina_5", SkillRewardType.STAT_STAMINA, 6, null, null),
            new SkillReward("acro_fall_6", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.40, null, null),
            new SkillReward("acro_crit_3", SkillRewardType.CRITICAL_CHANCE, 0.08, null, null),
            new SkillReward("acro_defense_2", SkillRewardType.STAT_DEFENSE, 0.03, null, null)
        ));
        // Tier 6 (2 req): 6 more choices
        addTier(n, m, 6, 2, List.of(
            new SkillReward("acro_stamina_6", SkillRewardType.STAT_STAMINA, 7, null, null),
            new SkillReward("acro_fall_7", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.45, null, null),
            new SkillReward("acro_crit_4", SkillRewardType.CRITICAL_CHANCE, 0.10, null, null),
            new SkillReward("acro_defense_3", SkillRewardType.STAT_DEFENSE, 0.04, null, null),
            new SkillReward("acro_mana_1", SkillRewardType.STAT_MANA, 15, null, null),
            new SkillReward("acro_dodge_counter_2", SkillRewardType.DODGE_COUNTERATTACK, 0.25, null, null)
        ));
        // Tier 7 (2 req): 5 more choices
        addTier(n, m, 7, 2, List.of(
            new SkillReward("acro_stamina_7", SkillRewardType.STAT_STAMINA, 8, null, null),
            new SkillReward("acro_fall_8", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.50, null, null),
            new SkillReward("acro_crit_5", SkillRewardType.CRITICAL_CHANCE, 0.12, null, null),
            new SkillReward("acro_defense_4", SkillRewardType.STAT_DEFENSE, 0.05, null, null),
            new SkillReward("acro_mana_2", SkillRewardType.STAT_MANA, 20, null, null)
        ));
        // Tier 8 (3 req): 6 more choices
        addTier(n, m, 8, 3, List.of(
            new SkillReward("acro_xp_3", SkillRewardType.BONUS_XP, 0.15, null, null, "ACROBATICS"),
            new SkillReward("acro_stamina_8", SkillRewardType.STAT_STAMINA, 9, null, null),
            new SkillReward("acro_fall_9", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.55, null, null),
            new SkillReward("acro_crit_6", SkillRewardType.CRITICAL_CHANCE, 0.14, null, null),
            new SkillReward("acro_mana_3", SkillRewardType.STAT_MANA, 25, null, null),
            SkillReward.forAbility("acro_dodge_counter_shadow_pounce", SkillRewardType.DODGE_COUNTERATTACK, 0.5, null, null, "shadow_pounce")
        ));
        // Tier 9 (3 req): 6 more choices
        addTier(n, m, 9, 3, List.of(
            new SkillReward("acro_xp_4", SkillRewardType.BONUS_XP, 0.20, null, null, "ACROBATICS"),
            new SkillReward("acro_stamina_9", SkillRewardType.STAT_STAMINA, 10, null, null),
            new SkillReward("acro_fall_10", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.60, null, null),
            new SkillReward("acro_crit_7", SkillRewardType.CRITICAL_CHANCE, 0.16, null, null),
            new SkillReward("acro_defense_5", SkillRewardType.STAT_DEFENSE, 0.06, null, null),
            new SkillReward("acro_mana_4", SkillRewardType.STAT_MANA, 35, null, null)
        ));

        // Tier 10: Dodge ability node
        n.add(new SkillTreeNode(10, 4, 1,
                List.of(new SkillReward("dodge", SkillRewardType.ABILITY_UNLOCK, 0))));
        // Ability unlock nodes: Wind Dancer at 67, Skyward Leap at 33, Backflip Disengage at 18.
        n.add(new SkillTreeNode(11, 67, 1,
            List.of(new SkillReward("wind_dancer", SkillRewardType.ABILITY_UNLOCK, 0))));
        // The first argument continues numbering after the 0 to 9 passed to addTier and the 10
        // used for the dodge node. Reusing an index from that range would leave two entries in
        // this list with the same first value.
        n.add(new SkillTreeNode(12, 33, 1,
            List.of(new SkillReward("skyward_leap", SkillRewardType.ABILITY_UNLOCK, 0))));
        // These nodes are added in the order 11, 12, 13, while their second values fall from 67 to
        // 33 to 18. Code reading this list must not assume it is sorted by the second value.
        n.add(new SkillTreeNode(13, 18, 1,
            List.of(new SkillReward("backflip_disengage", SkillRewardType.ABILITY_UNLOCK, 0))));
        // The list ends with tiers 0 to 9 from addTier, followed by the four ABILITY_UNLOCK nodes
        // in the order they were added. Each ABILITY_UNLOCK node holds a single reward with value
        // 0, built with the three-argument SkillReward constructor.
        return n;
    }
    // ==================== CRAFTING ====================
    private static List<SkillTreeNode> getCraftingSkillDefaults(List<Integer> m) {
        // Crafting is the only tree here where LUCK rewards appear. Like BONUS_XP, every LUCK
        // reward carries the "CRAFTING" skill argument, while the STAT_*, MANA_REGEN and other
        // stat rewards do not. The fourth addTier argument follows the same 1,1,1,1,2,2,2,2,3,3
        // steps as acrobatics.
        List<SkillTreeNode> n = new ArrayList<>();

        // Tier 0 (1 req): Starting choice
        addTier(n, m, 0, 1, List.of(
            new SkillReward("craft_xp_1", SkillRewardType.BONUS_XP, 0.03, null, null, "CRAFTING"),
            new SkillReward("craft_luck_1", SkillRewardType.LUCK, 0.02, null, null, "CRAFTING")
        ));
        // Tier 1 (1 req): 2 more choices
        addTier(n, m, 1, 1, List.of(
            new SkillReward("craft_luck_2", SkillRewardType.LUCK, 0.03, null, null, "CRAFTING"),
            new SkillReward("craft_mana_1", SkillRewardType.STAT_MANA, 5, null, null)
        ));
        // Tier 2 (1 req): 3 more choices
        addTier(n, m, 2, 1, List.of(
            new SkillReward("craft_xp_2", SkillRewardType.BONUS_XP, 0.09, null, null, "CRAFTING"),
            new SkillReward("craft_luck_3", SkillRewardType.LUCK, 0.06, null, null, "CRAFTING"),
            new SkillReward("craft_mana_2", SkillRewardType.STAT_MANA, 15, null, null)
        ));
        // Tier 3 (1 req): 3 more choices
        addTier(n, m, 3, 1, List.of(
            new SkillReward("craft_luck_4", SkillRewardType.LUCK, 0.08, null, null, "CRAFTING"),
            new SkillReward("craft_mana_3", SkillRewardType.STAT_MANA, 20, null, null),
            new SkillReward("craft_health_1", SkillRewardType.STAT_HEALTH, 5, null, null)
        ));
        // Tier 4 (2 req): 4 more choices
        addTier(n, m, 4, 2, List.of(
            new SkillReward("craft_xp_3", SkillRewardType.BONUS_XP, 0.12, null, null, "CRAFTING"),
            new SkillReward("craft_luck_5", SkillRewardType.LUCK, 0.10, null, null, "CRAFTING"),
            new SkillReward("craft_mana_4", SkillRewardType.STAT_MANA, 25, null, null),
            new SkillReward("craft_stamina_1", SkillRewardType.STAT_STAMINA, 1, null, null)
        ));
        // Tier 5 (2 req): 4 more choices
        addTier(n, m, 5, 2, List.of(
            new SkillReward("craft_luck_6", SkillRewardType.LUCK, 0.12, null, null, "CRAFTING"),
            new SkillReward("craft_mana_5", SkillRewardType.STAT_MANA, 30, null, null),
            new SkillReward("craft_health_2", SkillRewardType.STAT_HEALTH, 8, null, null),
            new SkillReward("craft_stamina_2", SkillRewardType.STAT_STAMINA, 2, null, null)
        ));
        // Tier 6 (2 req): 5 more choices
        addTier(n, m, 6, 2, List.of(
            new SkillReward("craft_xp_4", SkillRewardType.BONUS_XP, 0.15, null, null, "CRAFTING"),
            new SkillReward("craft_luck_7", SkillRewardType.LUCK, 0.14, null, null, "CRAFTING"),
            new SkillReward("craft_mana_6", SkillRewardType.STAT_MANA, 35, null, null),
            new SkillReward("craft_health_3", SkillRewardType.STAT_HEALTH, 10, null, null),
            new SkillReward("craft_defense_1", SkillRewardType.STAT_DEFENSE, 0.02, null, null)
        ));
        // Tier 7 (2 req): 5 more choices
        addTier(n, m, 7, 2, List.of(
            new SkillReward("craft_luck_8", SkillRewardType.LUCK, 0.16, null, null, "CRAFTING"),
            new SkillReward("craft_mana_7", SkillRewardType.STAT_MANA, 45, null, null),
            new SkillReward("craft_health_4", SkillRewardType.STAT_HEALTH, 13, null, null),
            new SkillReward("craft_defense_2", SkillRewardType.STAT_DEFENSE, 0.03, null, null),
            new SkillReward("craft_stamina_3", SkillRewardType.STAT_STAMINA, 3, null, null)
        ));
        // Tier 8 (3 req): 6 more choices
        addTier(n, m, 8, 3, List.of(
            new SkillReward("craft_xp_5", SkillRewardType.BONUS_XP, 0.18, null, null, "CRAFTING"),
            new SkillReward("craft_luck_9", SkillRewardType.LUCK, 0.18, null, null, "CRAFTING"),
            new SkillReward("craft_mana_8", SkillRewardType.STAT_MANA, 55, null, null),
            new SkillReward("craft_health_5", SkillRewardType.STAT_HEALTH, 15, null, null),
            new SkillReward("craft_defense_3", SkillRewardType.STAT_DEFENSE, 0.04, null, null),
            new SkillReward("craft_mana_regen_1", SkillRewardType.MANA_REGEN, 0.002, null, null)
        ));
        // Tier 9 (3 req): 7 more choices
        addTier(n, m, 9, 3, List.of(
            new SkillReward("craft_xp_6", SkillRewardType.BONUS_XP, 0.22, null, null, "CRAFTING"),
            new SkillReward("craft_luck_10", SkillRewardType.LUCK, 0.22, null, null, "CRAFTING"),
            new SkillReward("craft_mana_9", SkillRewardType.STAT_MANA, 70, null, null),
            new SkillReward("craft_health_6", SkillRewardType.STAT_HEALTH, 18, null, null),
            new SkillReward("craft_defense_4", SkillRewardType.STAT_DEFENSE, 0.05, null, null),
            new SkillReward("craft_stamina_4", SkillRewardType.STAT_STAMINA, 4, null, null),
            new SkillReward("craft_mana_regen_2", SkillRewardType.MANA_REGEN, 0.003, null, null)
        ));

        // This tree ends at tier 9 and adds no ABILITY_UNLOCK nodes, unlike acrobatics. Every node
        // in the returned list comes from addTier.
        return n;
    }

    // ==================== BUILDING ====================
    private static List<SkillTreeNode> getBuildingDefaults(List<Integer> m) {
        // This tree uses the same fourth-argument steps as acrobatics and crafting: four tiers at
        // 1, four at 2, then two at 3. Its per-tier values add up to 4 + 8 + 6 = 18. Only the
        // BONUS_XP rewards carry the "BUILDING" skill argument.
        List<SkillTreeNode> n = new ArrayList<>();

        // Tier 0 (1 req): Start
        addTier(n, m, 0, 1, List.of(
            new SkillReward("build_xp_1", SkillRewardType.BONUS_XP, 0.03, null, null, "BUILDING"),
            new SkillReward("build_stamina_1", SkillRewardType.STAT_STAMINA, 1, null, null)
        ));
        // Tier 1 (1 req)
        addTier(n, m, 1, 1, List.of(
            new SkillReward("build_health_1", SkillRewardType.STAT_HEALTH, 3, null, null),
            new SkillReward("build_stamina_2", SkillRewardType.STAT_STAMINA, 2, null, null)
        ));
        // Tier 2 (1 req)
        addTier(n, m, 2, 1, List.of(
            new SkillReward("build_xp_2", SkillRewardType.BONUS_XP, 0.08, null, null, "BUILDING"),
            new SkillReward("build_fall_1", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.15, null, null),
            new SkillReward("build_stamina_3", SkillRewardType.STAT_STAMINA, 4, null, null)
        ));
        // Tier 3 (1 req)
        addTier(n, m, 3, 1, List.of(
            new SkillReward("build_health_2", SkillRewardType.STAT_HEALTH, 8, null, null),
            new SkillReward("build_fall_2", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.20, null, null),
            new SkillReward("build_stamina_4", SkillRewardType.STAT_STAMINA, 5, null, null)
        ));
        // Tier 4 (2 req)
        addTier(n, m, 4, 2, List.of(
            new SkillReward("build_xp_3", SkillRewardType.BONUS_XP, 0.10, null, null, "BUILDING"),
            new SkillReward("build_health_3", SkillRewardType.STAT_HEALTH, 10, null, null),
            new SkillReward("build_fall_3", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.25, null, null),
            new SkillReward("build_stamina_5", SkillRewardType.STAT_STAMINA, 6, null, null)
        ));
        // Tier 5 (2 req)
        addTier(n, m, 5, 2, List.of(
            new SkillReward("build_health_4", SkillRewardType.STAT_HEALTH, 13, null, null),
            new SkillReward("build_fall_4", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.30, null, null),
            new SkillReward("build_stamina_6", SkillRewardType.STAT_STAMINA, 7, null, null),
            new SkillReward("build_defense_1", SkillRewardType.STAT_DEFENSE, 0.02, null, null)
        ));
        // Tier 6 (2 req)
        addTier(n, m, 6, 2, List.of(
            new SkillReward("build_xp_4", SkillRewardType.BONUS_XP, 0.12, null, null, "BUILDING"),
            new SkillReward("build_health_5", SkillRewardType.STAT_HEALTH, 15, null, null),
            new SkillReward("build_fall_5", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.35, null, null),
            new SkillReward("build_stamina_7", SkillRewardType.STAT_STAMINA, 8, null, null),
            new SkillReward("build_defense_2", SkillRewardType.STAT_DEFENSE, 0.03, null, null)
        ));
        // Tier 7 (2 req)
        addTier(n, m, 7, 2, List.of(
            new SkillReward("build_health_6", SkillRewardType.STAT_HEALTH, 18, null, null),
            new SkillReward("build_fall_6", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.40, null, null),
            new SkillReward("build_stamina_8", SkillRewardType.STAT_STAMINA, 9, null, null),
            new SkillReward("build_defense_3", SkillRewardType.STAT_DEFENSE, 0.04, null, null),
            new SkillReward("build_mana_1", SkillRewardType.STAT_MANA, 10, null, null)
        ));
        // Tier 8 (3 req)
        addTier(n, m, 8, 3, List.of(
            new SkillReward("build_xp_5", SkillRewardType.BONUS_XP, 0.15, null, null, "BUILDING"),
            new SkillReward("build_health_7", SkillRewardType.STAT_HEALTH, 20, null, null),
            new SkillReward("build_fall_7", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.45, null, null),
            new SkillReward("build_stamina_9", SkillRewardType.STAT_STAMINA, 10, null, null),
            new SkillReward("build_defense_4", SkillRewardType.STAT_DEFENSE, 0.05, null, null),
            new SkillReward("build_health_regen_1", SkillRewardType.HEALTH_REGEN, 0.002, null, null)
        ));
        // Tier 9 (3 req)
        addTier(n, m, 9, 3, List.of(
            new SkillReward("build_xp_6", SkillRewardType.BONUS_XP, 0.20, null, null, "BUILDING"),
            new SkillReward("build_health_8", SkillRewardType.STAT_HEALTH, 25, null, null),
            new SkillReward("build_fall_8", SkillRewardType.FALL_DAMAGE_REDUCTION, 0.50, null, null),
            new SkillReward("build_stamina_10", SkillRewardType.STAT_STAMINA, 12, null, null),
            new SkillReward("build_defense_5", SkillRewardType.STAT_DEFENSE, 0.06, null, null),
            new SkillReward("build_mana_2", SkillRewardType.STAT_MANA, 15, null, null),
            new SkillReward("build_health_regen_2", SkillRewardType.HEALTH_REGEN, 0.003, null, null)
        ));
        // Like crafting, this list holds only the ten addTier tiers, with no ABILITY_UNLOCK nodes
        // after them.
        return n;
    }

    // ==================== ENCHANTING ====================
    private static List<SkillTreeNode> getEnchantingDefaults(List<Integer> m) {
        // This is the only tree here that keeps 1 in the fourth addTier argument through tier 5,
        // then gives 2 for tiers 6 to 8 and 3 for tier 9. Its per-tier values therefore add up to
        // 6 + 6 + 3 = 15, against 18 in the other three trees. The reward counts per tier also
        // grow more slowly, from 2 up to 6.
        List<SkillTreeNode> n = new ArrayList<>();

        // Tier 0 (1 req): Start
        addTier(n, m, 0, 1, List.of(
            new SkillReward("ench_xp_1", SkillRewardType.BONUS_XP, 0.03, null, null, "ENCHANTING"),
            new SkillReward("ench_mana_1", SkillRewardType.STAT_MANA, 5, null, null)
        ));
        // Tier 1 (1 req)
        addTier(n, m, 1, 1, List.of(
            new SkillReward("ench_health_1", SkillRewardType.STAT_HEALTH, 2, null, null),
            new SkillReward("ench_mana_2", SkillRewardType.STAT_MANA, 5, null, null)
        ));
        // Tier 2 (1 req)
        addTier(n, m, 2, 1, List.of(
            new SkillReward("ench_xp_2", SkillRewardType.BONUS_XP, 0.06, null, null, "ENCHANTING"),
            new SkillReward("ench_mana_3", SkillRewardType.STAT_MANA, 8, null, null),
            new SkillReward("ench_health_2", SkillRewardType.STAT_HEALTH, 4, null, null)
        ));
        // Tier 3 (1 req)
        addTier(n, m, 3, 1, List.of(
            new SkillReward("ench_mana_4", SkillRewardType.STAT_MANA, 10, null, null),
            new SkillReward("ench_health_3", SkillRewardType.STAT_HEALTH, 5, null, null),
            new SkillReward("ench_defense_1", SkillRewardType.STAT_DEFENSE, 0.01, null, null)
        ));
        // Tier 4 (1 req)
        addTier(n, m, 4, 1, List.of(
            new SkillReward("ench_xp_3", SkillRewardType.BONUS_XP, 0.08, null, null, "ENCHANTING"),
            new SkillReward("ench_mana_5", SkillRewardType.STAT_MANA, 12, null, null),
            new SkillReward("ench_health_4", SkillRewardType.STAT_HEALTH, 6, null, null)
        ));
        // Tier 5 (1 req)
        addTier(n, m, 5, 1, List.of(
            new SkillReward("ench_mana_6", SkillRewardType.STAT_MANA, 15, null, null),
            new SkillReward("ench_health_5", SkillRewardType.STAT_HEALTH, 7, null, null),
            new SkillReward("ench_defense_2", SkillRewardType.STAT_DEFENSE, 0.02, null, null)
        ));
        // Tier 6 (2 req)
        addTier(n, m, 6, 2, List.of(
            new SkillReward("ench_xp_4", SkillRewardType.BONUS_XP, 0.10, null, null, "ENCHANTING"),
            new SkillReward("ench_mana_7", SkillRewardType.STAT_MANA, 18, null, null),
            new SkillReward("ench_health_6", SkillRewardType.STAT_HEALTH, 8, null, null),
            new SkillReward("ench_defense_3", SkillRewardType.STAT_DEFENSE, 0.03, null, null)
        ));
        // Tier 7 (2 req)
        addTier(n, m, 7, 2, List.of(
            new SkillReward("ench_xp_5", SkillRewardType.BONUS_XP, 0.12, null, null, "ENCHANTING"),
            new SkillReward("ench_mana_8", SkillRewardType.STAT_MANA, 20, null, null),
            new SkillReward("ench_health_7", SkillRewardType.STAT_HEALTH, 10, null, null),
            new SkillReward("ench_health_regen_1", SkillRewardType.HEALTH_REGEN, 0.002, null, null)
        ));
        // Tier 8 (2 req)
        addTier(n, m, 8, 2, List.of(
            new SkillReward("ench_xp_6", SkillRewardType.BONUS_XP, 0.15, null, null, "ENCHANTING"),
            new SkillReward("ench_mana_9", SkillRewardType.STAT_MANA, 25, null, null),
            new SkillReward("ench_health_8", SkillRewardType.STAT_HEALTH, 12, null, null),
            new SkillReward("ench_defense_4", SkillRewardType.STAT_DEFENSE, 0.04, null, null),
            new SkillReward("ench_health_regen_2", SkillRewardType.HEALTH_REGEN, 0.003, null, null)
        ));
        // Tier 9 (3 req)
        addTier(n, m, 9, 3, List.of(
            new SkillReward("ench_xp_7", SkillRewardType.BONUS_XP, 0.18, null, null, "ENCHANTING"),
            new SkillReward("ench_mana_10", SkillRewardType.STAT_MANA, 30, null, null),
            new SkillReward("ench_health_9", SkillRewardType.STAT_HEALTH, 15, null, null),
            new SkillReward("ench_stamina_1", SkillRewardType.STAT_STAMINA, 3, null, null),
            new SkillReward("ench_defense_5", SkillRewardType.STAT_DEFENSE, 0.05, null, null),
            new SkillReward("ench_health_regen_3", SkillRewardType.HEALTH_REGEN, 0.004, null, null)
        ));
        // Only the ten addTier tiers are returned, with no ABILITY_UNLOCK nodes. STAT_STAMINA
        // appears only once in this tree, in tier 9.
        return n;
    }

}
