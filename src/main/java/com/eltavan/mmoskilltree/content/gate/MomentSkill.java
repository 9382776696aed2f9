package com.eltavan.mmoskilltree.content.gate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The payload that tells the factor context WHICH skill a moment is about, read by the moment-skill luck
 * provider ({@link MmoFactorContributions#resolveMomentSkillLuck}). A
 * {@link com.eltavan.common.factor.FactorContext FactorContext} without a {@code MomentSkill} is a normal
 * state, not a failure.
 */
public record MomentSkill(@Nonnull String skillId) {

	/** Wrap a trimmed skill id, or {@code null} when it is null or blank. */
	@Nullable
	public static MomentSkill of(@Nullable final String skillId) {
		// The trimmed id is stored, so providers can compare the skillId directly; blank input
		// gives no payload, which providers read as "no moment".
		return skillId == null || skillId.isBlank() ? null : new MomentSkill(skillId.trim());
	}

}
