package com.eltavan.mmoskilltree.config.defaults;

import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Built-in skill tree layouts for the dagger and polearm sub-skills. Each builder makes a new list
 * on every call, so a caller can change the result without touching later calls.
 */
public class SkillTreeDefaults {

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

}
