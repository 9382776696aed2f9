package com.eltavan.mmoskilltree.i18n;

import com.eltavan.common.text.ContentTextAsset;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Expands a message template's {@code @}-prefixed sentinels ({@code "@skill"},
 * {@code "@amount"}) into argument values through the shared
 * {@link ContentTextAsset#expand} helper.
 */
public final class TemplateArgs {

	/** Sentinel for the skill's display name. */
	public static final String ARG_SKILL = "@skill";

	private TemplateArgs() {
	}

	/**
	 * Expands {@code rawArgs}: {@code @amount} becomes {@code amount};
	 * {@code @skill} becomes the skill name message from
	 * {@link Messages#skillNameMsg(String)}, or an empty raw message when
	 * {@code skillId} is null or empty. Other sentinels map to {@code null}.
	 */
	public static @Nonnull Object[] expandMsg(@Nullable List<String> rawArgs, long amount,
	                                          @Nullable String skillId) {
		// Each raw argument is resolved on its own, so a template may name the same sentinel more
		// than once or not at all.
		return ContentTextAsset.expand(rawArgs, sentinel -> switch (sentinel) {
			case "@amount" -> amount;
			// A null or empty skill id still yields a message, so the template gets an empty name
			// in place of a missing argument.
			case ARG_SKILL -> skillId != null && !skillId.isEmpty() ? Messages.skillNameMsg(skillId) : Msg.raw("");
			// An unknown sentinel maps to null and is left to the shared expand helper.
			default -> null;
		});
	}
}
