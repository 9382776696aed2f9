package com.eltavan.mmoskilltree.config.defaults;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the built-in reward layout for the unarmed and defense trees. Each builder returns tiers 0
 * to 9 in order, then special nodes, then the capstone.
 */
public class SkillTreeDefaults {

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

}
