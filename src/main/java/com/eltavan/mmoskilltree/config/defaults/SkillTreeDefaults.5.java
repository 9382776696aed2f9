package com.eltavan.mmoskilltree.config.defaults;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the built-in skill tree layouts, one builder per combat skill. Each builder creates a new
 * list on every call, so a caller can change the result without touching later calls.
 */
public class SkillTreeDefaults {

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

}
