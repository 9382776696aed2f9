package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.eltavan.common.asset.EditorSchema;
import com.eltavan.common.world.WorldSelector;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.world.WorldRules;
import com.eltavan.mmoskilltree.world.WorldRulesMatcher;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A file-authored {@link WorldRules}: a {@code Where} selector mapping worlds to this rule,
 * and the gameplay knobs nested under {@code Rules}. The flat top-level knobs and the flat
 * {@code Match} string are legacy spellings that warn once per rule.
 */
public final class WorldRulesAsset
				implements JsonAssetWithMap<String, DefaultAssetMap<String, WorldRulesAsset>> {

	/**
	 * One key per rules id for the retired Match string. The set is static and concurrent, so it
	 * persists across reloads, and a rule warns once per process even if it is reloaded.
	 */
	private static final Set<String> WARNED_LEGACY_MATCH = ConcurrentHashMap.newKeySet();
	/** Rules already warned for authoring the gameplay knobs FLAT rather than nested under
	 * {@link Rules}. The flat spelling still loads (see {@link #toEntry}) — this is the
	 * once-per-rule nudge toward the one spelling a future release will read. */
	private static final Set<String> WARNED_LEGACY_FLAT = ConcurrentHashMap.newKeySet();

	private String id;
	private AssetExtraInfo.Data data;
	/** World→rule selector; null = an empty default selector. */
	@Nullable
	private WorldSelector where;
	@Nullable
	private String legacyMatch;
	@Nullable
	private Boolean enabled;

	// The gameplay knobs, nested as the {@link Rules} group.
	@Nullable
	private Rules rules;

	// ── Legacy flat spelling ───────────────────────────────────────────────────
	// The six gameplay knobs authored FLAT at the top level. They still load, and
	// {@link #toEntry} folds them in wherever the nested {@link Rules} block leaves a
	// field unset.
	@Nullable
	private Double legacyXpMultiplier;
	@Nullable
	private Boolean legacyAbilitiesEnabled;
	@Nullable
	private Boolean legacyCombatBonusesEnabled;
	@Nullable
	private Boolean legacyStatBonusesEnabled;
	@Nullable
	private String[] legacyDisabledSkills;
	@Nullable
	private String[] legacyEnabledSkills;

	/**
	 * The world-rule knobs, nested — the ONE spelling a future release will read.
	 *
	 * <p>The flat top-level twins ({@code XpMultiplier}, {@code AbilitiesEnabled}, …) are a
	 * LEGACY read path only: {@link WorldRulesAsset#toEntry} folds them in wherever this
	 * block leaves a field unset. A file that authors the knobs flat warns once per rule.
	 * A field left unset everywhere defaults to abilities/combat/stat ON, 1× XP and no
	 * skill lists.
	 */
	public static final class Rules {
		@Nullable private Double xpMultiplier;
		@Nullable private Boolean abilitiesEnabled;
		@Nullable private Boolean combatBonusesEnabled;
		@Nullable private Boolean statBonusesEnabled;
		@Nullable private String[] disabledSkills;
		@Nullable private String[] enabledSkills;

		public static final BuilderCodec<Rules> CODEC =
						BuilderCodec.builder(Rules.class, Rules::new)
										.append(
														new KeyedCodec<>("XpMultiplier", Codec.DOUBLE, false), (o, v) -> o.xpMultiplier = v, o -> o.xpMultiplier)
										.add()
										.append(
														new KeyedCodec<>("AbilitiesEnabled", Codec.BOOLEAN, false), (o, v) -> o.abilitiesEnabled = v, o -> o.abilitiesEnabled)
										.add()
										.append(
														new KeyedCodec<>("CombatBonusesEnabled", Codec.BOOLEAN, false),
														(o, v) -> o.combatBonusesEnabled = v, o -> o.combatBonusesEnabled)
										.add()
										.append(
														new KeyedCodec<>("StatBonusesEnabled", Codec.BOOLEAN, false), (o, v) -> o.statBonusesEnabled = v,
														o -> o.statBonusesEnabled)
										.add()
										.append(new KeyedCodec<>("DisabledSkills", Codec.STRING_ARRAY, false), (o, v) -> o.disabledSkills = v, o -> o.disabledSkills)
										.add()
										.append(new KeyedCodec<>("EnabledSkills", Codec.STRING_ARRAY, false), (o, v) -> o.enabledSkills = v, o -> o.enabledSkills)
										.add()
										.build();
	}

	/**
	 * Name is decode-ignored, so its setter discards the value, and it encodes from the asset id.
	 * The legacy keys and Match encode as null, so re-encoding writes only the nested Rules and
	 * Where forms and drops the legacy values.
	 */
	public static final AssetBuilderCodec<String, WorldRulesAsset> CODEC =
					AssetBuilderCodec.builder(
											WorldRulesAsset.class, WorldRulesAsset::new, Codec.STRING, (a, k) -> a.id = k, a -> a.id,
											(a, d) -> a.data = d, a -> a.data)
									.append(new KeyedCodec<>("Name", Codec.STRING, false), (a, n) -> {
									}, a -> a.id)
									.add()
									.append(new KeyedCodec<>("Where", WorldSelector.CODEC, false), (a, s) -> a.where = s, a -> a.where)
									.add()
									.append(new KeyedCodec<>("Match", Codec.STRING, false), (a, m) -> a.legacyMatch = m, a -> null)
									.add()
									.append(
													new KeyedCodec<>("Enabled", Codec.BOOLEAN, false), (a, e) -> a.enabled = e, a -> a.enabled)
									.metadata(EditorSchema.defaultValue(true))
									.add()
									.append(new KeyedCodec<>("Rules", Rules.CODEC, false), (a, r) -> a.rules = r, a -> a.rules)
									.add()
									.append(new KeyedCodec<>("XpMultiplier", Codec.DOUBLE, false), (a, v) -> a.legacyXpMultiplier = v, a -> null)
									.add()
									.append(new KeyedCodec<>("AbilitiesEnabled", Codec.BOOLEAN, false), (a, v) -> a.legacyAbilitiesEnabled = v, a -> null)
									.add()
									.append(new KeyedCodec<>("CombatBonusesEnabled", Codec.BOOLEAN, false), (a, v) -> a.legacyCombatBonusesEnabled = v, a -> null)
									.add()
									.append(new KeyedCodec<>("StatBonusesEnabled", Codec.BOOLEAN, false), (a, v) -> a.legacyStatBonusesEnabled = v, a -> null)
									.add()
									.append(new KeyedCodec<>("DisabledSkills", Codec.STRING_ARRAY, false), (a, v) -> a.legacyDisabledSkills = v, a -> null)
									.add()
									.append(new KeyedCodec<>("EnabledSkills", Codec.STRING_ARRAY, false), (a, v) -> a.legacyEnabledSkills = v, a -> null)
									.add()
									.build();

	@Override
	public String getId() {
		return this.id;
	}

	/**
	 * Resolve to a {@link WorldRulesMatcher.Entry} keyed by {@code rulesId}.
	 *
	 * <p>The gameplay fields are read from the nested {@link Rules} block first, then
	 * fall back to the legacy FLAT spelling for any field the block leaves unset — so a
	 * rule authored the old way keeps its values. Knobs unset in both default to ON
	 * (abilities/bonuses on, 1× XP).
	 */
	@Nonnull
	public WorldRulesMatcher.Entry toEntry(@Nonnull String rulesId) {
		warnLegacyFlatOnce(rulesId);
		// An absent Rules block is treated as an all-null block, so every knob falls through to
		// the legacy value and then to the default.
		Rules r = rules != null ? rules : new Rules();
		// Nested beats flat beats default, checked separately for each knob. For example, a nested
		// XpMultiplier of null with a flat 2.0 gives 2.0, and both null give 1.0.
		double xpMultiplier = pick(r.xpMultiplier, legacyXpMultiplier, 1.0);
		boolean abilitiesEnabled = pick(r.abilitiesEnabled, legacyAbilitiesEnabled, true);
		boolean combatBonusesEnabled = pick(r.combatBonusesEnabled, legacyCombatBonusesEnabled, true);
		boolean statBonusesEnabled = pick(r.statBonusesEnabled, legacyStatBonusesEnabled, true);
		// Skill lists do not merge: a nested array, even an empty one, completely replaces the
		// flat array.
		String[] disabledSkills = r.disabledSkills != null ? r.disabledSkills : legacyDisabledSkills;
		String[] enabledSkills = r.enabledSkills != null ? r.enabledSkills : legacyEnabledSkills;
		WorldRules worldRules = new WorldRules(
						xpMultiplier, abilitiesEnabled, combatBonusesEnabled, statBonusesEnabled,
						toSet(disabledSkills), toSet(enabledSkills));
		// Match is not folded into the selector. A rule that still authors Match only gets a
		// warning and otherwise relies on Where or the empty default selector.
		warnLegacyMatchOnce(rulesId);
		WorldSelector selector = where != null ? where : new WorldSelector();
		// Enabled treats a missing value as true, matching the editor default of true.
		return new WorldRulesMatcher.Entry(rulesId, selector, worldRules, enabled == null || enabled);
	}

	/** The nested value when present, else the legacy flat value, else the default. */
	private static <T> T pick(@Nullable T nested, @Nullable T legacy, @Nonnull T def) {
		if (nested != null) {
			return nested;
		}
		return legacy != null ? legacy : def;
	}

	/** True when this rule authored any gameplay knob flat rather than under {@link Rules}. */
	private boolean hasLegacyFlatLeaf() {
		return legacyXpMultiplier != null || legacyAbilitiesEnabled != null
						|| legacyCombatBonusesEnabled != null || legacyStatBonusesEnabled != null
						|| legacyDisabledSkills != null || legacyEnabledSkills != null;
	}

	/** Warn once per rule that its gameplay knobs are authored flat rather than nested. */
	private void warnLegacyFlatOnce(@Nonnull String rulesId) {
		// The add call runs only when flat knobs exist, so the once-per-rule set records only
		// rules that actually warned.
		if (!hasLegacyFlatLeaf() || !WARNED_LEGACY_FLAT.add(rulesId)) {
			return;
		}
		SafeLog.warn("World rule '" + rulesId + "' authors its gameplay knobs flat at the top level "
						+ "(XpMultiplier / AbilitiesEnabled / CombatBonusesEnabled / StatBonusesEnabled / "
						+ "DisabledSkills / EnabledSkills). They still apply, but move them into the nested "
						+ "group - \"Rules\": { \"XpMultiplier\": ..., ... } - which is the one spelling a "
						+ "future release will read.");
	}

	/** Warn once per rule that still authors the retired flat {@code Match} string. */
	private void warnLegacyMatchOnce(@Nonnull String rulesId) {
		// A blank Match is treated as unauthored and gives no warning.
		if (legacyMatch == null || legacyMatch.isBlank() || !WARNED_LEGACY_MATCH.add(rulesId)) {
			return;
		}
		SafeLog.warn("World rule '" + rulesId + "' still uses the retired flat \"Match\": \""
						+ legacyMatch + "\". Replace it with a Where group - "
						+ "\"Where\": { \"Match\": [\"" + legacyMatch + "\"] } - or target the "
						+ "world's config key with \"Where\": { \"GameplayConfig\": [\"<key>\"] }. "
						+ "Until then this rule matches no world.");
	}

	/** Null/blank-tolerant array → set, skipping null and blank entries; a null or empty
	 * array gives an empty set. */
	@Nonnull
	private static Set<String> toSet(@Nullable String[] arr) {
		if (arr == null || arr.length == 0) {
			return Set.of();
		}
		// The initial capacity is twice the array length so the set does not resize. Duplicate
		// names collapse into one entry, and an array containing only blank entries gives an
		// empty, mutable set.
		Set<String> out = new HashSet<>(arr.length * 2);
		for (String s : arr) {
			if (s != null && !s.isBlank()) {
				out.add(s);
			}
		}
		return out;
	}
}
