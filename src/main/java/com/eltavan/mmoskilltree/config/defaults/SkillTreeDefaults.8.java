package com.eltavan.mmoskilltree.config.defaults;

import com.eltavan.mmoskilltree.integration.IntegrationDomain;
import com.eltavan.mmoskilltree.integration.IntegrationRegistry;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Built-in skill tree layouts, one getter per skill. Each getter builds its list from scratch on
 * every call, so a caller that edits the returned list does not change what later calls return.
 * Every reward list passed to addTier comes from List.of, which cannot be modified and throws on a
 * null element.
 */
public class SkillTreeDefaults {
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
