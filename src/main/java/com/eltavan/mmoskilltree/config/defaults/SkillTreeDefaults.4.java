package com.eltavan.mmoskilltree.config.defaults;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Built-in default skill trees, one builder method per weapon type. Each builder returns a new
 * mutable list on every call.
 */
public class SkillTreeDefaults {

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
}
