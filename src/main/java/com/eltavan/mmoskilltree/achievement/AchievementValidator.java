package com.eltavan.mmoskilltree.achievement;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.eltavan.common.currency.asset.CurrencyConfig;
import com.eltavan.common.validation.Finding;
import com.eltavan.mmoskilltree.config.AchievementConfig;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.validation.ValidationChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Load-time content validation for achievements.
 */
public final class AchievementValidator {

	/** Finding domain. */
	static final String DOMAIN = "achievement";

	private AchievementValidator() {}

	/**
	 * Validate the live parsed achievements ({@link AchievementConfig#getAllAchievements()}) --
	 * reward specs, objective specs, icon ids against the live item registry -- plus the shared
	 * pool audit. Never throws; a failure is logged and yields an empty list.
	 *
	 * @return every finding (warnings + errors); empty = clean
	 */
	@Nonnull
	public static List<Finding> validate() {
		// The currency config and registry are read on each call, so the result reflects whatever
		// is loaded at that moment.
		try {
			CurrencyConfig currencies = CurrencyConfig.getInstance();
			List<Finding> out = validate(
					AchievementConfig.getInstance().getAllAchievements().values(),
					currencies::isSpendable, liveItemKnown());
			// plus the shared pool findings, raised to the mod's error level
			out.addAll(ValidationChecks.fold(DOMAIN,
					CommonAchievementFold.poolFindings(), ValidationChecks.RAISE_TO_ERROR));
			return out;
		} catch (Throwable t) {
			// a validator fault must never crash the caller
			SafeLog.warn("Achievement validation aborted: " + t.getMessage());
			return new ArrayList<>();
		}
	}

	/** Checks an item id against the live item registry. */
	@Nonnull
	private static Predicate<String> liveItemKnown() {
		return id -> {
			try {
				// An icon counts as known only when the live item asset map returns an asset for
				// the id.
				return Item.getAssetMap().getAsset(id) != null;
			} catch (Throwable t) {
				// item registry unavailable in this context -- don't false-Warn every icon
				return true;
			}
		};
	}

	/**
	 * Validate a set of achievement definitions, treating every icon id as a known item.
	 *
	 * @param achievements  the achievements to check
	 * @param currencyHas   {@code true} iff the id is a declared, spendable currency
	 */
	@Nonnull
	static List<Finding> validate(@Nonnull Collection<AchievementDefinition> achievements,
			@Nonnull Predicate<String> currencyHas) {
		// Tests use this overload so an icon never raises ICON_UNKNOWN_ITEM without a live item
		// registry.
		return validate(achievements, currencyHas, id -> true);
	}

	/**
	 * Full validation with an item-id check ({@code itemKnown}) for the icons.
	 */
	@Nonnull
	static List<Finding> validate(@Nonnull Collection<AchievementDefinition> achievements,
			@Nonnull Predicate<String> currencyHas,
			@Nonnull Predicate<String> itemKnown) {
		List<Finding> out = new ArrayList<>();
		for (AchievementDefinition def : achievements) {
			// The label and source id both come from the achievement id, so findings group per
			// achievement.
			ValidationChecks.checkRewards(out, DOMAIN, "Achievement '" + def.getId() + "'", def.getId(),
					def.getAllRewards(), currencyHas);
			// a meta achievement has no criteria to grammar-check
			if (!def.isMeta()) {
				ValidationChecks.checkObjectiveSpecs(out, DOMAIN, "Achievement '" + def.getId() + "'",
						def.getId(), def.getCriteria().stream()
								.map(AchievementCriterion::spec).toList());
			}
			String icon = def.getIcon();
			// A null icon or the "__DISABLED__" marker means no icon was asked for, so neither
			// icon check runs.
			if (icon != null && !"__DISABLED__".equals(icon)) {
				// The malformed check goes first so a spaced id gets ICON_MALFORMED instead of
				// also being looked up as an unknown item.
				if (ValidationChecks.isMalformedIcon(icon)) {
					out.add(Finding.warning(DOMAIN, "ICON_MALFORMED", "Achievement '" + def.getId()
							+ "' has a malformed icon id '" + icon + "' (item ids have no spaces)", def.getId()));
				} else if (!itemKnown.test(icon)) {
					out.add(Finding.warning(DOMAIN, "ICON_UNKNOWN_ITEM", "Achievement '" + def.getId()
							+ "' icon '" + icon + "' is not a known item id", def.getId()));
				}
			}
		}
		return out;
	}
}
