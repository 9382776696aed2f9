package com.eltavan.mmoskilltree.config.defaults;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Default skill tree layouts, built in code. Each builder returns a new ArrayList per call, so a
 * caller can add or remove nodes without changing what later calls return.
 */
public class SkillTreeDefaults {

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
}
