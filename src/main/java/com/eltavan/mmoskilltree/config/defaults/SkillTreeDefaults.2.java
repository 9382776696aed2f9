package com.eltavan.mmoskilltree.config.defaults;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Built-in skill trees, one builder per skill. Each builder adds tiers 0 to 9 through addTier in
 * ascending order, then appends its ability and passive nodes in the order written below.
 */
public class SkillTreeDefaults {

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

}
