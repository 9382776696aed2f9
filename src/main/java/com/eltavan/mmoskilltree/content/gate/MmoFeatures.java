package com.eltavan.mmoskilltree.content.gate;

import com.eltavan.common.board.asset.BoardConfig;
import com.eltavan.common.currency.asset.CurrencyConfig;
import com.eltavan.common.factor.FactorContext;
import com.eltavan.common.factor.FactorContributions;
import com.eltavan.common.factor.FactorProvider;
import com.eltavan.common.factor.FeatureFlags;
import com.eltavan.common.npc.placement.asset.NpcPlacementConfig;
import com.eltavan.common.registry.RegistryLedger;
import com.eltavan.common.shop.asset.ShopConfig;
import com.eltavan.mmoskilltree.config.AbilitySettingsConfig;
import com.eltavan.mmoskilltree.config.ActionRequirementsConfig;
import com.eltavan.mmoskilltree.config.CommandRewardsConfig;
import com.eltavan.mmoskilltree.config.ItemRequirementsConfig;
import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.config.XpTokenConfig;
import com.eltavan.mmoskilltree.integration.IntegrationDomain;
import com.eltavan.mmoskilltree.integration.IntegrationRegistry;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Feature-flag declarations and availability reads for the {@value #NAMESPACE} feature namespace. Every
 * domain flag is declared in {@link #declare}, each backed by a live predicate on its owning config, so the
 * flag names authored in {@code requiresFeatures} are pinned by this list.
 * <p>
 * A feature id shaped {@code "<Group>:<Name>"} is treated as a mod id and answered by mod presence; any other
 * id is looked up among the declared flags.
 */
public final class MmoFeatures {

	/** The factor id of a feature requirement. */
	public static final String FACTOR_ID = "mmoskilltree:feature";

	/** The pack's feature namespace. */
	public static final String NAMESPACE = "mmoskilltree";

	// ---- Canonical names ----------------------------------------------------------------------

	public static final String MASTERY = "Mastery";

	public static final String ABILITIES = "Abilities";

	public static final String CURRENCY = "Currency";

	public static final String XP_TOKENS = "Xp_Tokens";

	public static final String COMMAND_REWARDS = "Command_Rewards";

	public static final String BOUNTY = "Bounty";

	public static final String SHOP = "Shop";

	public static final String ITEM_REQUIREMENTS = "Item_Requirements";

	public static final String ACTION_REQUIREMENTS = "Action_Requirements";

	public static final String TAMING = "Taming";

	public static final String NPC_PLACEMENTS = "Npc_Placements";

	/** Available only while a provider registered via {@link #registerAvailabilityProvider} says so. */
	public static final String STATIONS = "Stations";

	/** Normalized unknown ids already warned about, so each is logged once. */
	private static final Set<String> WARNED_UNKNOWN = ConcurrentHashMap.newKeySet();

	/** Live availability providers by normalized feature id. */
	private static final Map<String, FeatureAvailabilityProvider> AVAILABILITY_PROVIDERS =
		new ConcurrentHashMap<>();

	/** Optional live availability answer for a feature id. */
	public interface FeatureAvailabilityProvider {

		boolean isAvailable();

	}

	private MmoFeatures() {
	}

	/** Declare every domain flag, with its alias ids. */
	public static void declare() {
		// The suppliers run on every read, so a config reloaded later changes the answer without
		// declaring again.
		feature(() -> MasteryConfig.getInstance().isAvailable(), MASTERY);
		feature(() -> AbilitySettingsConfig.getInstance().isEnabled(), ABILITIES, "Active_Abilities");
		feature(() -> !CurrencyConfig.getInstance().enabled().isEmpty(), CURRENCY, "Currencies");
		feature(() -> XpTokenConfig.getInstance().isEnabled(), XP_TOKENS, "Tokens");
		feature(() -> CommandRewardsConfig.getInstance().isEnabled(), COMMAND_REWARDS);
		feature(() -> !BoardConfig.getInstance().listed().isEmpty(), BOUNTY, "Bounties");
		feature(() -> !ShopConfig.getInstance().listed().isEmpty(), SHOP, "Tokenshop", "Token_Shop");

		feature(() -> ItemRequirementsConfig.getInstance().isEnabled(), ITEM_REQUIREMENTS);
		feature(() -> ActionRequirementsConfig.getInstance().isEnabled(), ACTION_REQUIREMENTS);
		// Taming is available while a taming integration is active.
		feature(() -> IntegrationRegistry.getInstance().hasActiveIntegration(IntegrationDomain.TAMING),
			TAMING, "Tamework");

		feature(() -> !NpcPlacementConfig.getInstance().all().isEmpty(),
			NPC_PLACEMENTS, "Spawn_Hub", "Hubnpc", "Hub_Npc", "Questgivers", "Quest_Givers");

		// Until a Stations provider is registered, this flag and its aliases read unavailable.
		feature(() -> isAvailableViaProvider(STATIONS), STATIONS, "Station", "Workstations");
	}

	/** Register one predicate under each of the given ids. */
	private static void feature(@Nonnull final BooleanSupplier enabled, @Nonnull final String... ids) {
		for (final String id : ids) {
			// Each alias is its own registration sharing the same supplier, so "Tokens" and
			// "Xp_Tokens" always read alike.
			FeatureFlags.register(NAMESPACE, id, "MMOSkillTree", enabled);
		}
	}

	/** Register the live availability provider for one feature id. */
	public static void registerAvailabilityProvider(@Nonnull final String featureId,
			@Nonnull final FeatureAvailabilityProvider provider) {
		// The id is normalized, so a provider registered under "stations" is found by the
		// "Stations" read; a second registration replaces the first.
		AVAILABILITY_PROVIDERS.put(RegistryLedger.normalize(featureId), provider);
	}

	private static boolean isAvailableViaProvider(@Nonnull final String canonicalFeatureId) {
		final FeatureAvailabilityProvider provider =
			AVAILABILITY_PROVIDERS.get(RegistryLedger.normalize(canonicalFeatureId));
		return provider != null && provider.isAvailable();
	}

	/**
	 * Whether {@code featureId} is a recognized feature id: a mod-id-shaped id, or a flag declared in the
	 * {@value #NAMESPACE} namespace. A null or blank id counts as known.
	 */
	public static boolean known(@Nullable final String featureId) {
		if (featureId == null || featureId.isBlank()) {
			return true;
		}
		final String trimmed = featureId.trim();
		// A mod-id-shaped id is reported known without checking that the mod exists.
		return isModIdShaped(trimmed) || FeatureFlags.isKnown(NAMESPACE, trimmed);
	}

	/**
	 * Whether the content behind {@code featureId} is available. A mod-id-shaped id ({@code "<Group>:<Name>"})
	 * is answered by mod presence; any other id by its declared flag reading at least 1. An undeclared id is
	 * unavailable and warned about once. A null or blank id is available.
	 */
	public static boolean available(@Nullable final String featureId) {
		if (featureId == null) {
			return true;
		}
		final String trimmed = featureId.trim();
		if (trimmed.isEmpty()) {
			return true;
		}
		if (isModIdShaped(trimmed)) {
			// A mod-id-shaped id never reaches the flag registry, so a flag named with one colon
			// can't be read here.
			return isModInstalled(trimmed);
		}
		// The warning is keyed by the normalized id, so case or spacing variants of one unknown id
		// log only once.
		if (!FeatureFlags.isKnown(NAMESPACE, trimmed) && WARNED_UNKNOWN.add(RegistryLedger.normalize(trimmed))) {
			SafeLog.warn("Unknown feature id '" + featureId + "' in requiresFeatures - entry hidden");
		}
		final Double reading = FeatureFlags.read(NAMESPACE, trimmed);
		// A flag must read at least 1.0; a fractional reading such as 0.5 counts as unavailable.
		return reading != null && reading >= 1.0d;
	}

	/** All entries available - the {@code requiresFeatures} conjunction. Empty/null is vacuously true. */
	public static boolean allAvailable(@Nullable final List<String> featureIds) {
		if (featureIds == null || featureIds.isEmpty()) {
			return true;
		}
		for (final String id : featureIds) {
			// Stops at the first unavailable id, so later unknown ids are not warned about on this
			// call.
			if (!available(id)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether content is visible: its own {@code enabled} toggle AND every {@code requiresFeatures} entry
	 * ({@link #allAvailable}).
	 *
	 * @param enabled          the content's config toggle
	 * @param requiresFeatures feature ids, AND-ed
	 * @return whether the content is visible
	 */
	public static boolean contentAvailable(final boolean enabled, @Nullable final List<String> requiresFeatures) {
		return enabled && allAvailable(requiresFeatures);
	}

	/** Whether an id is mod-id-shaped: exactly one colon, with text on both sides. */
	private static boolean isModIdShaped(@Nonnull final String trimmed) {
		final int colon = trimmed.indexOf(':');
		// "a:b" passes; ":b", "a:", and "a:b:c" do not.
		return colon > 0 && colon == trimmed.lastIndexOf(':') && colon < trimmed.length() - 1;
	}

	/**
	 * Whether a mod with this id is installed, via the {@code hytale:mod_installed} factor provider. No
	 * provider, a null or below-1 answer, or a failing provider all mean not installed.
	 */
	private static boolean isModInstalled(@Nonnull final String groupColonName) {
		final FactorProvider provider = FactorContributions.provider("hytale:mod_installed");
		if (provider == null) {
			return false;
		}
		try {
			// The context carries only the param, so the provider has no subject to resolve
			// against.
			final Double value = provider.resolve(FactorContext.builder().param(groupColonName).build());
			return value != null && value >= 1.0d;
		} catch (final Throwable t) {
			// A throwing provider reads as not installed, hiding content that requires the mod.
			return false;
		}
	}

}
