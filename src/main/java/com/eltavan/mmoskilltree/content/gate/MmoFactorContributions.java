package com.eltavan.mmoskilltree.content.gate;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.factor.FactorContext;
import com.eltavan.common.factor.FactorContributions;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The MMO pack's contributions to the shared {@link FactorContributions} registry: providers for
 * {@code mmoskilltree:class} (class matching), {@code mmoskilltree:mastery_node} (mastery-node ownership)
 * and {@link #FACTOR_MOMENT_SKILL_LUCK} (the luck of the skill named by a {@link MomentSkill} payload).
 * Every provider answers null ("no opinion") when it cannot resolve the context.
 */
public final class MmoFactorContributions {

	/** Factor id of the luck of the skill carried by a {@link MomentSkill} payload. */
	public static final String FACTOR_MOMENT_SKILL_LUCK = "mmoskilltree:moment_skill_luck";

	/** Scale from the luck-chance fraction returned by {@code resolveLuckChance} to points. */
	private static final double POINTS_PER_FRACTION = 100.0d;

	private MmoFactorContributions() {
	}

	/** Install the pack's factor providers; a failure is logged, not thrown. */
	public static void register() {
		try {
			// All three share one try, so a failure on an earlier id skips the ones after it.
			FactorContributions.register("mmoskilltree:class", "MMOSkillTree",
				MmoFactorContributions::resolveClass);
			FactorContributions.register("mmoskilltree:mastery_node", "MMOSkillTree",
				MmoFactorContributions::resolveMasteryNode);
			FactorContributions.register(FACTOR_MOMENT_SKILL_LUCK, "MMOSkillTree",
				MmoFactorContributions::resolveMomentSkillLuck);
		} catch (final Throwable t) {
			SafeLog.severe("Failed to contribute the MMO factor ids: " + t.getMessage());
		}
	}

	/**
	 * 1.0 when the param names the player's CURRENT class, else 0.0. Null when the param is blank, the
	 * context has no live subject, or the player's skills cannot be read.
	 */
	@Nullable
	static Double resolveClass(@Nonnull final FactorContext ctx) {
		final String param = ctx.param();
		// Checked before the skills lookup, so a blank param never touches the store.
		if (param == null || param.isBlank() || !ctx.hasLiveSubject()) {
			return null;
		}
		final SkillComponent skills = skillsOf(ctx.store(), ctx.subject());
		if (skills == null) {
			return null;
		}
		// A class id differing only in case or padding still matches; a null current class gives
		// 0.0.
		return param.trim().equalsIgnoreCase(skills.getCurrentClassId()) ? 1.0d : 0.0d;
	}

	/**
	 * The answer of {@link GateFactors#ownsMasteryNode} for the player's skills and the param. Null when the
	 * context carries no live subject.
	 */
	@Nullable
	static Double resolveMasteryNode(@Nonnull final FactorContext ctx) {
		if (!ctx.hasLiveSubject()) {
			return null;
		}
		// The skills may be null here, and the param is passed unchecked; both cases are left to
		// ownsMasteryNode.
		return GateFactors.ownsMasteryNode(skillsOf(ctx.store(), ctx.subject()), ctx.param());
	}

	/**
	 * {@value #FACTOR_MOMENT_SKILL_LUCK}: the player's luck chance for the moment's skill, with no items,
	 * in points ({@link SkillTreeService#resolveLuckChance} times {@link #POINTS_PER_FRACTION}). Null when
	 * the context carries no moment payload or no live subject.
	 */
	@Nullable
	static Double resolveMomentSkillLuck(@Nonnull final FactorContext ctx) {
		final String skillId = momentSkillOf(ctx);
		if (skillId == null || !ctx.hasLiveSubject()) {
			return null;
		}
		// A resolveLuckChance of 0.25 reads as 25.0 points; null is passed in the items slot.
		return POINTS_PER_FRACTION * SkillTreeService.resolveLuckChance(ctx.store(), ctx.subject(),
			null, skillId);
	}

	/** The {@link MomentSkill} payload's skill id on the context, or null if the context carries no moment skill. */
	@Nullable
	static String momentSkillOf(@Nonnull final FactorContext ctx) {
		final MomentSkill moment = ctx.payload(MomentSkill.class);
		return moment == null ? null : moment.skillId();
	}

	@Nullable
	private static SkillComponent skillsOf(@Nullable final Store<EntityStore> store,
			@Nullable final Ref<EntityStore> ref) {
		if (store == null || ref == null) {
			return null;
		}
		try {
			// Any failure reading the component, like a missing store or ref, answers null so the
			// provider gives no opinion.
			return MMOSkillTreePlugin.getInstance().players().peekComponent(store, ref,
				SkillComponent.TYPE);
		} catch (final Throwable t) {
			return null;
		}
	}

}
