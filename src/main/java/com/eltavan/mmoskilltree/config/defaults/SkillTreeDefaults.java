package com.eltavan.mmoskilltree.config.defaults;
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

}
