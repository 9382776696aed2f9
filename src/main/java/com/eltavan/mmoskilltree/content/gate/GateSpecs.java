package com.eltavan.mmoskilltree.content.gate;

import com.eltavan.common.factor.FactorCondition;
import com.eltavan.common.progress.gate.GateClause;
import com.eltavan.common.progress.gate.GateSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builders and readers for {@link GateSpec} gates. {@link GateSpec} is immutable and callers may share the
 * {@code OPEN} instance, so every "add a requirement to an existing gate" here returns a NEW spec laid over
 * the old one - the given gate is never mutated.
 */
public final class GateSpecs {

	private GateSpecs() {
	}

	/**
	 * A gate that is only the quest requirements: all of these quests completed (the spec's {@code quests}
	 * field). No non-blank ids -> {@code OPEN}.
	 */
	@Nonnull
	public static GateSpec requiringQuests(@Nonnull List<String> questIds) {
		// Ids come back trimmed, so padded input still yields a clean quests array; a list of only
		// blanks or nulls yields the shared OPEN gate.
		List<String> ids = nonBlank(questIds);
		return ids.isEmpty() ? GateSpec.OPEN : GateSpec.of(null, null, ids.toArray(new String[0]), null, null, null, null);
	}

	/**
	 * The given gate plus extra factor conditions, all required - blank conditions of the base gate are dropped;
	 * no extras -> the base gate unchanged.
	 */
	@Nonnull
	public static GateSpec withFactors(@Nullable GateSpec spec, @Nonnull List<FactorCondition> extra) {
		// Returning early keeps the base instance itself, so callers comparing by identity see
		// "unchanged" when nothing is added.
		if (extra.isEmpty()) {
			return spec == null ? GateSpec.OPEN : spec;
		}
		GateSpec base = spec == null ? GateSpec.OPEN : spec;
		List<FactorCondition> factors = new ArrayList<>();
		// Only the base's blank and null factors are dropped; the extras are appended as given, in
		// order, after the surviving base factors.
		for (FactorCondition c : base.factorsOrEmpty()) {
			if (c != null && !c.isBlank()) {
				factors.add(c);
			}
		}
		factors.addAll(extra);
		// Every other field of the base is carried over as is, so only the factor array differs
		// from the base gate.
		return GateSpec.of(factors.toArray(new FactorCondition[0]), base.getPermission(), base.getQuests(),
			base.getCustom(), base.getAllOf(), base.getAnyOf(), base.getNot());
	}

	/** The given gate plus one achievement factor condition per non-blank id, all required. */
	@Nonnull
	public static GateSpec withAchievements(@Nullable GateSpec spec, @Nonnull List<String> achievementIds) {
		List<FactorCondition> extra = new ArrayList<>();
		// Ids are trimmed before wrapping; an empty or all-blank list reaches withFactors with no
		// extras and returns the base gate.
		for (String id : nonBlank(achievementIds)) {
			extra.add(GateFactors.achievement(id));
		}
		return withFactors(spec, extra);
	}

	/**
	 * The given gate plus QUEST requirements, all required - the {@link #requiringQuests} twin for gates that
	 * already exist. A quest the gate already requires (case-insensitively, see {@link #requiredQuestIds}) is
	 * not added again; nothing new -> the base gate unchanged.
	 */
	@Nonnull
	public static GateSpec withQuests(@Nullable GateSpec spec, @Nonnull List<String> questIds) {
		GateSpec base = spec == null ? GateSpec.OPEN : spec;
		Set<String> already = new LinkedHashSet<>();
		// The seed covers quests required anywhere outside NOT and ANY-OF, including quest_completed factors,
		// so a quest already required through a clause or a factor is not added again.
		for (String id : requiredQuestIds(GateSpec.of(base.getFactors(), null, base.getQuests(), null, base.getAllOf(), null, null))) {
			already.add(id.toLowerCase(Locale.ROOT));
		}
		// Existing quest entries are kept as they are, blanks included; only the new ids pass
		// through the blank filter.
		List<String> quests = new ArrayList<>(Arrays.asList(base.questsOrEmpty()));
		boolean changed = false;
		for (String id : nonBlank(questIds)) {
			// The set is lower-cased, so "Mine" after "mine" is skipped, and a duplicate inside
			// questIds is added only once.
			if (already.add(id.toLowerCase(Locale.ROOT))) {
				quests.add(id);
				changed = true;
			}
		}
		// Without a new quest the base instance itself is returned rather than an equal copy.
		return !changed ? base
			: GateSpec.of(base.getFactors(), base.getPermission(), quests.toArray(new String[0]), base.getCustom(),
				base.getAllOf(), base.getAnyOf(), base.getNot());
	}

	/**
	 * The given gate plus a permission requirement, all required. The gate's own
	 * {@link GateSpec#getPermission() permission} field is a single slot: an EMPTY slot takes the node, an
	 * OCCUPIED slot keeps its node and the new one is added as an ALL-OF clause instead. A blank permission,
	 * or the same node already in the slot, leaves the gate unchanged.
	 */
	@Nonnull
	public static GateSpec withPermission(@Nullable GateSpec spec, @Nullable String permission) {
		GateSpec base = spec == null ? GateSpec.OPEN : spec;
		if (permission == null || permission.isBlank()) {
			return base;
		}
		String node = permission.trim();
		String existing = base.getPermission();
		// Both sides are compared trimmed, so " a.b " already in the slot matches "a.b".
		if (existing != null && existing.trim().equals(node)) {
			return base;
		}
		// A blank slot counts as empty and is overwritten by the trimmed node.
		if (existing == null || existing.isBlank()) {
			return GateSpec.of(base.getFactors(), node, base.getQuests(), base.getCustom(), base.getAllOf(),
				base.getAnyOf(), base.getNot());
		}
		List<GateClause> allOf = new ArrayList<>(Arrays.asList(base.allOfOrEmpty()));
		// The clause carries only the permission, so an occupied slot plus a new node means both
		// are required.
		allOf.add(GateClause.of(null, node, null, null));
		// The existing node is passed back untrimmed, exactly as it was stored.
		return GateSpec.of(base.getFactors(), existing, base.getQuests(), base.getCustom(),
			allOf.toArray(new GateClause[0]), base.getAnyOf(), base.getNot());
	}

	/** Every quest id REQUIRED by the spec (its {@code quests} fields and {@code ziggfreedcommon:quest_completed} factor params, anywhere outside NOT). */
	@Nonnull
	public static List<String> requiredQuestIds(@Nullable GateSpec spec) {
		Set<String> out = new LinkedHashSet<>();
		for (GateClause clause : positiveClauses(spec)) {
			for (String id : clause.questsOrEmpty()) {
				if (id != null && !id.isBlank()) {
					// A LinkedHashSet dedups exactly, so ids differing only in case are both kept,
					// in first-seen order.
					out.add(id.trim());
				}
			}
			for (FactorCondition c : clause.factorsOrEmpty()) {
				String id = paramOf(c, "ziggfreedcommon:quest_completed");
				if (id != null) {
					out.add(id);
				}
			}
		}
		// The returned list is immutable.
		return List.copyOf(out);
	}

	/** Every achievement id REQUIRED by the spec (its {@code ziggfreedcommon:achievement_earned} factor params, anywhere outside NOT). */
	@Nonnull
	public static List<String> requiredAchievementIds(@Nullable GateSpec spec) {
		Set<String> out = new LinkedHashSet<>();
		for (GateClause clause : positiveClauses(spec)) {
			for (FactorCondition c : clause.factorsOrEmpty()) {
				String id = paramOf(c, "ziggfreedcommon:achievement_earned");
				if (id != null) {
					out.add(id);
				}
			}
		}
		return List.copyOf(out);
	}

	/** Every permission node REQUIRED by the spec (the gate's own permission plus clause {@code permission} fields, anywhere outside NOT). */
	@Nonnull
	public static List<String> requiredPermissions(@Nullable GateSpec spec) {
		Set<String> out = new LinkedHashSet<>();
		for (GateClause clause : positiveClauses(spec)) {
			String node = clause.getPermission();
			if (node != null && !node.isBlank()) {
				out.add(node.trim());
			}
		}
		return List.copyOf(out);
	}

	/**
	 * Every {@code mmoskilltree:feature} id the spec gates on ({@link MmoFeatures#FACTOR_ID} factor
	 * params, anywhere outside NOT).
	 */
	@Nonnull
	public static List<String> requiredFeatures(@Nullable GateSpec spec) {
		Set<String> out = new LinkedHashSet<>();
		for (GateClause clause : positiveClauses(spec)) {
			for (FactorCondition c : clause.factorsOrEmpty()) {
				String id = paramOf(c, MmoFeatures.FACTOR_ID);
				if (id != null) {
					out.add(id);
				}
			}
		}
		return List.copyOf(out);
	}

	/** The non-negated clauses of a spec: the gate itself then its ALL-OF/ANY-OF children - what a requirement scan reads. */
	@Nonnull
	public static List<GateClause> positiveClauses(@Nullable GateSpec spec) {
		List<GateClause> out = new ArrayList<>();
		if (spec == null) {
			return out;
		}
		// The spec itself is the first clause, so its own quests, factors and permission are read
		// like a child's.
		out.add(spec);
		for (GateClause clause : spec.allOfOrEmpty()) {
			if (clause != null) {
				out.add(clause);
			}
		}
		// ANY-OF children count as required here even though only one of them has to hold; NOT
		// children are never scanned.
		for (GateClause clause : spec.anyOfOrEmpty()) {
			if (clause != null) {
				out.add(clause);
			}
		}
		return out;
	}

	@Nullable
	private static String paramOf(@Nullable FactorCondition condition, @Nonnull String factorId) {
		// The factor id is compared case-insensitively; a blank or null condition yields no param.
		if (condition == null || condition.isBlank() || !factorId.equalsIgnoreCase(condition.getFactor())) {
			return null;
		}
		String param = condition.getParam();
		// A blank param counts as absent, so callers can treat null as "no id".
		return param == null || param.isBlank() ? null : param.trim();
	}

	@Nonnull
	private static List<String> nonBlank(@Nonnull List<String> ids) {
		List<String> out = new ArrayList<>();
		for (String id : ids) {
			if (id != null && !id.isBlank()) {
				out.add(id.trim());
			}
		}
		return out;
	}

}
