package com.eltavan.mmoskilltree.achievement;

import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.eltavan.common.achievement.Achievement;
import com.eltavan.common.achievement.asset.AchievementAsset;
import com.eltavan.common.achievement.asset.AchievementAssetStore;
import com.eltavan.common.achievement.asset.AchievementPool;
import com.eltavan.common.achievement.asset.AchievementPoolValidator;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.asset.ContentListingAsset;
import com.eltavan.common.progress.gate.FeatureLift;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.validation.Finding;
import com.eltavan.mmoskilltree.config.AchievementConfig;
import com.eltavan.mmoskilltree.content.objective.MatchMode;
import com.eltavan.mmoskilltree.content.objective.ObjectiveSpec;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Folds shared-schema achievements from {@code Server/EltavanCommon/Achievements} into this
 * mod's runtime {@link AchievementDefinition}s and hands them to
 * {@link AchievementConfig#mergeCommonAchievementLayer}.
 *
 * <p>Refolded whenever the shared achievement asset store reloads.
 */
public final class CommonAchievementFold {

	/** Substitution token replaced by the skill id. */
	private static final String TOKEN_SKILL = "{skill}";
	/** Substitution token replaced by the skill display name. */
	private static final String TOKEN_SKILL_NAME = "{skillName}";

	/** Announcement body key used when the meta names none. */
	private static final String DEFAULT_ANNOUNCE_BODY_KEY = "achievement.announce.default_body";

	/**
	 * Sort-order stride per registry position, keeping each skill's copies of a per-skill
	 * achievement grouped.
	 */
	static final int SKILL_SORT_STRIDE = 16;

	/**
	 * The last pool the shared store resolved + its load findings, read by {@link #poolFindings()}.
	 */
	private static volatile AchievementPool lastPool = AchievementPool.EMPTY;
	/**
	 * Both fields are replaced whole on each refold and read by poolFindings on another call,
	 * hence volatile and immutable copies.
	 */
	private static volatile List<Finding> lastLoadIssues = List.of();

	private CommonAchievementFold() {}

	/**
	 * Wire the fold to the shared achievement asset store via a {@link LoadedAssetsEvent} listener.
	 */
	public static void register(@Nonnull JavaPlugin plugin) {
		// Every load of AchievementAsset triggers a full refold, not an incremental update.
		plugin.getEventRegistry().register(LoadedAssetsEvent.class, AchievementAsset.class,
				event -> refold());
		SafeLog.info("[AssetPacks] Listening for shared-schema achievements at "
				+ "Server/EltavanCommon/Achievements");
	}

	/**
	 * Re-scan the shared store, rebuild the folded layer and hand it to {@link AchievementConfig}.
	 * Synchronous; failures are logged SEVERE.
	 */
	public static void refold() {
		try {
			AchievementAssetStore store = AchievementAssetStore.getInstance();
			AchievementAssetStore.Resolution resolution = store.resolve();
			List<Finding> issues = new ArrayList<>(resolution.issues());
			// Stored before folding so poolFindings audits the same pool even if the fold below
			// throws partway.
			lastPool = resolution.pool();
			Map<String, AchievementDefinition> layer = new LinkedHashMap<>();
			// fold the pool entries this mod owns, then the abstract per-skill stencils
			Collection<com.eltavan.common.achievement.asset.AchievementDefinition> pool =
					resolution.pool().definitions().values();
			// Ownership is settled before any fold, since a parent's eligibility depends on its
			// children's across the whole pool.
			Set<String> here = foldedHere(pool, selectorIds(store.assets()));
			for (com.eltavan.common.achievement.asset.AchievementDefinition src : pool) {
				// Ids are compared lowercased because foldedHere keys its set that way.
				if (here.contains(src.id().toLowerCase(Locale.ROOT))) {
					collect(fold(src), layer, issues);
				}
			}
			// Stencils fold after owned entries, so a stencil copy with a clashing id replaces the
			// owned one in collect.
			for (com.eltavan.common.achievement.asset.AchievementDefinition stencil : stencils(store)) {
				collect(fold(stencil), layer, issues);
			}
			AchievementAssetStore.logIssues(issues);
			// The copy is taken after the fold so duplicate-id errors added by collect are
			// reported too.
			lastLoadIssues = List.copyOf(issues);
			// The layer is handed over only when the whole fold succeeded; on a throw the previous
			// layer stays in place.
			AchievementConfig.getInstance().mergeCommonAchievementLayer(layer);
		} catch (Throwable t) {
			SafeLog.severe("Failed to fold the shared-schema achievements: " + t.getMessage(), t);
		}
	}

	/**
	 * The abstract shared achievements that carry a skill id pattern, in id order.
	 */
	@Nonnull
	private static List<com.eltavan.common.achievement.asset.AchievementDefinition> stencils(
			@Nonnull AchievementAssetStore store) {
		// sorted so the order is stable across refolds
		List<String> ids = new ArrayList<>(store.assets().keySet());
		// Sorting fixes the stencil order, which decides which copy survives an id clash and the
		// order of the layer.
		Collections.sort(ids);
		List<com.eltavan.common.achievement.asset.AchievementDefinition> out = new ArrayList<>();
		for (String id : ids) {
			AchievementAsset asset = store.assets().get(id);
			if (asset != null && asset.isAbstract()) {
				com.eltavan.common.achievement.asset.AchievementDefinition src = asset.toDefinition();
				MmoAchievementMeta meta = MmoAchievementMeta.of(src);
				if (meta != null && meta.skillIdPattern() != null) {
					out.add(src);
				}
			}
		}
		return out;
	}

	/**
	 * Merge folds into the layer map; an id collision replaces the earlier entry and records an
	 * error finding.
	 */
	private static void collect(@Nonnull List<AchievementDefinition> folded,
			@Nonnull Map<String, AchievementDefinition> layer, @Nonnull List<Finding> issues) {
		for (AchievementDefinition definition : folded) {
			// The later definition wins; the earlier one is dropped from the layer, not kept
			// alongside.
			AchievementDefinition clash = layer.put(definition.getId(), definition);
			if (clash != null) {
				issues.add(Finding.error("achievement", "DUPLICATE_FOLDED_ACHIEVEMENT_ID",
						"two shared-schema achievements both fold to the id '" + definition.getId()
						+ "', so only the second one exists here. Rename one of the files, or narrow "
						+ "the IdPattern that produced it",
						definition.getId()));
			}
		}
	}

	/**
	 * The shared achievement-pool findings: the load findings plus the
	 * {@link AchievementPoolValidator} audit over the live engine and gate kinds, minus
	 * {@link #withoutWaitingCapstones}.
	 */
	@Nonnull
	public static List<Finding> poolFindings() {
		// Load issues are copied in first so they are still returned when the audit below fails.
		List<Finding> out = new ArrayList<>(lastLoadIssues);
		try {
			AchievementPool pool = lastPool;
			out.addAll(withoutWaitingCapstones(AchievementPoolValidator.validate(
					pool, MmoAchievementEngine.engine(),
					ProgressionRuntime.gateKinds()), pool));
		} catch (Throwable t) {
			SafeLog.warn("Shared-schema achievement audit skipped: " + t.getMessage());
		}
		return out;
	}

	/**
	 * Drops {@code NO_CRITERIA} findings for achievements that are not in circulation; those
	 * findings stay for available achievements.
	 */
	@Nonnull
	static List<Finding> withoutWaitingCapstones(@Nonnull List<Finding> findings,
			@Nonnull AchievementPool pool) {
		List<Finding> out = new ArrayList<>(findings.size());
		for (Finding finding : findings) {
			// Example: an unavailable capstone with no criteria yet is waiting, not broken, so its
			// NO_CRITERIA is dropped.
			if ("NO_CRITERIA".equals(finding.code()) && !inCirculation(pool, finding.sourceId())) {
				continue;
			}
			out.add(finding);
		}
		return out;
	}

	/** True when the id is unknown to the pool or its achievement is available. */
	private static boolean inCirculation(
			@Nonnull AchievementPool pool, @Nonnull String id) {
		com.eltavan.common.achievement.asset.AchievementDefinition definition = pool.definition(id);
		// unknown id => no mistake to flag
		return definition == null || definition.achievement().available();
	}

	/**
	 * Which source achievements this mod folds. Occurrences and selector targets stay
	 * library-only, and so does every achievement whose meta children name a library-only id,
	 * settled until nothing moves.
	 */
	@Nonnull
	static Set<String> foldedHere(
			@Nonnull Collection<com.eltavan.common.achievement.asset.AchievementDefinition> pool,
			@Nonnull Set<String> selectorIds) {
		Map<String, Achievement> ordinary = new LinkedHashMap<>();
		Set<String> libraryOnly = new HashSet<>();
		for (com.eltavan.common.achievement.asset.AchievementDefinition src : pool) {
			String id = src.id().toLowerCase(Locale.ROOT);
			// Occurrence achievements and selector targets are never folded here.
			if (src.achievement().occurrence() != null || selectorIds.contains(id)) {
				libraryOnly.add(id);
			} else {
				ordinary.put(id, src.achievement());
			}
		}
		boolean moved = true;
		// Repeats until a pass moves nothing, so exclusion spreads up chains. Example: C is
		// library-only, B names C, A names B; pass one moves B, pass two moves A, pass three moves
		// nothing.
		while (moved) {
			moved = false;
			Iterator<Map.Entry<String, Achievement>> it = ordinary.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Achievement> entry = it.next();
				if (namesAny(entry.getValue().metaChildren(), libraryOnly)) {
					libraryOnly.add(entry.getKey()); // a parent of a library-only child moves out too
					it.remove();
					moved = true;
				}
			}
		}
		// The returned set is immutable and holds lowercased ids.
		return Set.copyOf(ordinary.keySet());
	}

	/** Lowercased ids of the assets that carry a meta selector. */
	@Nonnull
	static Set<String> selectorIds(
			@Nonnull Map<String, AchievementAsset> assets) {
		Set<String> out = new HashSet<>();
		for (Map.Entry<String, AchievementAsset> entry : assets.entrySet()) {
			if (entry.getValue() != null && entry.getValue().getMetaSelector() != null) {
				out.add(entry.getKey().toLowerCase(Locale.ROOT));
			}
		}
		return out;
	}

	private static boolean namesAny(@Nonnull List<String> children, @Nonnull Set<String> ids) {
		for (String child : children) {
			// Null children are skipped; matching is case-insensitive against the lowercased set.
			if (child != null && ids.contains(child.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	/** {@code $meta.legacySince} else the core typed field. */
	@Nullable
	private static String legacySinceOf(@Nullable MmoAchievementMeta meta, @Nonnull Achievement achievement) {
		String fromMeta = meta == null ? null : meta.getLegacySince();
		// A meta value always wins over the typed field, even when both are set.
		return fromMeta != null ? fromMeta : achievement.legacySince();
	}

	/**
	 * Fold one shared achievement into runtime definitions: one copy per listable skill when the
	 * meta has a skill id pattern, otherwise at most one.
	 */
	@Nonnull
	public static List<AchievementDefinition> fold(
			@Nonnull com.eltavan.common.achievement.asset.AchievementDefinition src) {
		MmoAchievementMeta meta = MmoAchievementMeta.of(src);
		// A pattern yields one copy per listable skill; with no listable skills the result is
		// empty.
		if (meta != null && meta.skillIdPattern() != null) {
			List<AchievementDefinition> out = new ArrayList<>();
			for (SkillSlot slot : skillSlots()) {
				AchievementDefinition copy = adapt(src, meta, slot);
				if (copy != null) {
					out.add(copy);
				}
			}
			return out;
		}
		AchievementDefinition one = adapt(src, meta, null);
		// A skipped adapt yields an empty list, never a null element.
		return one == null ? List.of() : List.of(one);
	}

	/**
	 * Listable skills in registry order, each with its registry index.
	 */
	@Nonnull
	private static List<SkillSlot> skillSlots() {
		SkillRegistry registry = SkillRegistry.getInstance();
		List<String> ids = registry.allSkillIds();
		List<SkillSlot> slots = new ArrayList<>(ids.size());
		// The index counts every registry skill, listable or not, so sort slots stay fixed when
		// listability changes.
		for (int i = 0; i < ids.size(); i++) {
			String id = ids.get(i);
			if (registry.isListableSkill(id)) {
				slots.add(new SkillSlot(id, registry.getDisplayName(id), i));
			}
		}
		return slots;
	}

	/**
	 * The skill a per-skill copy is about. {@code index} is the registry position, used for the
	 * sort stride.
	 */
	private record SkillSlot(@Nonnull String id, @Nonnull String displayName, int index) {}

	/** Adapt one shared achievement into a runtime def; {@code null} when it has nothing to do. */
	@Nullable
	private static AchievementDefinition adapt(
			@Nonnull com.eltavan.common.achievement.asset.AchievementDefinition src,
			@Nullable MmoAchievementMeta meta, @Nullable SkillSlot slot) {
		Achievement achievement = src.achievement();
		String idPattern = meta == null ? null : meta.skillIdPattern();
		boolean perSkill = idPattern != null;
		// per-skill ids are substituted from the pattern, then lowercased
		String id = perSkill
				? substitute(idPattern, slot).toLowerCase(Locale.ROOT)
				: src.id();

		// feature gate: the shared requires node lifted, plus the features named in the meta
		FeatureLift.Result gate = FeatureLift.lift(
				src.requires(), "mmoskilltree:feature", id, SafeLog::warn);
		List<String> features = new ArrayList<>(gate.features());
		for (String feature : meta == null ? List.<String>of() : meta.featureList()) {
			if (!features.contains(feature)) {
				features.add(feature);
			}
		}

		// the first chain membership is the primary one
		List<ContentListingAsset.ChainMembership> chains = src.chains();
		ContentListingAsset.ChainMembership primary = chains.isEmpty() ? null : chains.get(0);

		List<AchievementCriterion> criteria = criteriaOf(src, achievement, meta, slot, id);
		// zero criteria is only valid for a meta achievement, which completes through its children
		if (criteria.isEmpty() && !achievement.isMeta()) {
			if (achievement.available()) {
				SafeLog.warn("Achievement '" + id + "' has nothing to do, so it is skipped. "
						+ "Give it a Criteria entry, or MetaChildren, or set Enabled false.");
			}
			return null;
		}
		AchievementDefinition.Builder builder;
		if (achievement.isMeta()) {
			builder = AchievementDefinition.metaBuilder(id)
					.metaChildren(new ArrayList<>(achievement.metaChildren()));
		} else {
			// the first criterion also fills the single-criterion fields
			AchievementCriterion first = criteria.get(0);
			builder = AchievementDefinition
					.builder(id, first.getTriggerType(), first.getTarget(), first.getRequiredAmount())
					.matchMode(first.getMatchMode())
					.qualifier(first.getQualifier())
					.qualifierMatchMode(first.getQualifierMatchMode())
					.zone(first.spec().zone())
					.criteria(criteria);
		}
		String displayName = blankToNull(src.displayName());
		String category = blankToNull(src.category());
		builder
				// a blank display name falls back to the id
				.displayName(displayName == null ? id : substitute(displayName, slot))
				.description("")
				.titleKey(src.titleKey())
				.descriptionKey(src.flavorKey())
				.titleArgs(src.titleArgs())
				.descriptionArgs(src.flavorArgs())
				// a blank category falls back to "misc"
				.category(category == null ? "misc" : category)
				.subcategory(src.subcategory() == null ? "" : src.subcategory())
				.enabled(achievement.available())
				.requiresFeatures(features)
				// per-skill copies are grouped by registry position
				.sortOrder(slot == null
						? src.sortOrder() : src.sortOrder() + slot.index() * SKILL_SORT_STRIDE)
				.points(achievement.points())
				.hidden(achievement.hidden())
				.requirePrerequisites(achievement.requirePrerequisites())
				.countsTowardTotal(achievement.countsTowardTotal())
				.serverFirst(meta != null && meta.isServerFirst())
				// the typed flag or the meta feat flag
				.featOfStrength(achievement.featOfStrength() || meta != null && meta.isFeat())
				.autoClaimRewards(rewards(achievement.autoRewards(), slot))
				.manualClaimRewards(rewards(achievement.claimRewards(), slot))
				.announcement(announcementOf(meta, slot, achievement))
				.chainId(chainIdOf(primary, slot))
				.tier(primary == null ? 0 : primary.tierOrZero())
				.chains(rungs(chains, slot))
				.classRequired(meta == null ? null : meta.getClassRequired())
				.requires(gate.requires())
				.icon(src.icon())
				.legacySince(legacySinceOf(meta, achievement))
				.claimAddedOn(achievement.claimAddedOn());
		return builder.build();
	}

	/** The chain rungs of a folded achievement; chains without an id are skipped. */
	@Nonnull
	private static List<AchievementDefinition.ChainRung> rungs(
			@Nonnull List<ContentListingAsset.ChainMembership> chains,
			@Nullable SkillSlot slot) {
		List<AchievementDefinition.ChainRung> out = new ArrayList<>(chains.size());
		for (ContentListingAsset.ChainMembership chain : chains) {
			String id = chainIdOf(chain, slot);
			if (id != null) {
				out.add(new AchievementDefinition.ChainRung(id, chain.tierOrZero()));
			}
		}
		return out;
	}

	/** A chain's id, substituted and lowercased; {@code null} when there is no chain or no id. */
	@Nullable
	private static String chainIdOf(
			@Nullable ContentListingAsset.ChainMembership chain, @Nullable SkillSlot slot) {
		String chainId = chain == null ? null : chain.getId();
		// Lowercased so a substituted chain id matches however the skill id is cased.
		return chainId == null ? null : substitute(chainId, slot).toLowerCase(Locale.ROOT);
	}

	/**
	 * The runtime criteria of one folded achievement: the authored criteria converted, or -- when
	 * the meta asks for a criterion per skill -- the first authored criterion cloned for every
	 * listable skill.
	 */
	@Nonnull
	private static List<AchievementCriterion> criteriaOf(
			@Nonnull com.eltavan.common.achievement.asset.AchievementDefinition src,
			@Nonnull Achievement achievement, @Nullable MmoAchievementMeta meta,
			@Nullable SkillSlot slot, @Nonnull String id) {
		List<AchievementCriterion> out = new ArrayList<>();
		// With no authored criteria the per-skill flag is ignored and the normal loop yields
		// nothing.
		if (meta != null && meta.isCriterionPerSkill() && !achievement.criteria().isEmpty()) {
			ObjectiveDef stencil = achievement.criteria().get(0);
			for (SkillSlot each : skillSlots()) {
				// Each clone keeps the stencil's text key but gets a unique progress key. Example:
				// stencil "gather" with skill "Mining" gives "gather-mining".
				addCriterion(out, stencil, src.criterionTextKey(stencil.id()), each, id,
						stencil.id() + "-" + each.id().toLowerCase(Locale.ROOT));
			}
			return out;
		}
		for (ObjectiveDef def : achievement.criteria()) {
			addCriterion(out, def, src.criterionTextKey(def.id()), slot, id, def.id());
		}
		return out;
	}

	/** Convert one authored objective into a runtime criterion; unknown kinds are dropped with a warning. */
	private static void addCriterion(@Nonnull List<AchievementCriterion> out, @Nonnull ObjectiveDef def,
			@Nullable String textKey, @Nullable SkillSlot slot, @Nonnull String id, @Nonnull String progressKey) {
		ObjectiveType type = ObjectiveType.fromString(def.authoredKind());
		// An unknown kind drops only this criterion; if every one is dropped, adapt skips the
		// achievement.
		if (type == null) {
			SafeLog.warn("Achievement '" + id + "' asks for '" + def.authoredKind()
					+ "', which nothing here produces, so that criterion is dropped.");
			return;
		}
		List<String> targets = new ArrayList<>(def.authoredTargets().size());
		for (String target : def.authoredTargets()) {
			targets.add(substitute(target, slot));
		}
		ObjectiveSpec spec = new ObjectiveSpec(type,
				def.authoredTarget() == null ? "" : substitute(def.authoredTarget(), slot),
				targets,
				MatchMode.fromEngine(def.matchMode()),
				def.qualifier(), def.qualifiers(),
				MatchMode.fromEngine(
						def.qualifierMatchMode(),
						MatchMode.EXACT),
				def.amount(), def.zone());
		// The index is the position among kept criteria, so dropped ones leave no gaps.
		out.add(new AchievementCriterion(spec, textKey, "", out.size(), progressKey));
	}

	/** Copy the authored rewards; for a per-skill copy the skill tokens in their params are substituted. */
	@Nonnull
	private static List<RewardSpec> rewards(@Nonnull List<RewardSpec> authored, @Nullable SkillSlot slot) {
		if (slot == null || authored.isEmpty()) {
			// A fresh list is always returned, so the builder never shares the authored list.
			return new ArrayList<>(authored);
		}
		List<RewardSpec> out = new ArrayList<>(authored.size());
		for (RewardSpec spec : authored) {
			Map<String, String> params = new LinkedHashMap<>();
			spec.params().forEach((k, v) -> params.put(k, substitute(v, slot)));
			// Conditions are carried over unchanged; only param values are substituted.
			out.add(RewardSpec.of(spec.kind(), params).withConditions(spec.conditions()));
		}
		return out;
	}

	/** The announcement from the meta; {@code null} when it names no title key. The amount is the
	 *  first criterion's, or 0. */
	@Nullable
	private static AchievementDefinition.Announcement announcementOf(
			@Nullable MmoAchievementMeta meta, @Nullable SkillSlot slot, @Nonnull Achievement achievement) {
		MmoAchievementMeta.Announce announce = meta == null ? null : meta.getAnnounce();
		String titleKey = announce == null ? null : announce.getTitleKey();
		if (titleKey == null) {
			return null;
		}
		String bodyKey = announce.getBodyKey();
		// The amount comes from the authored first criterion, not from per-skill clones or dropped
		// ones.
		long amount = achievement.criteria().isEmpty() ? 0
				: achievement.criteria().get(0).amount();
		return new AchievementDefinition.Announcement(titleKey,
				bodyKey == null ? DEFAULT_ANNOUNCE_BODY_KEY : bodyKey,
				slot == null ? null : slot.id(), amount);
	}

	/** Substitute the skill tokens into a string ({@link #TOKEN_SKILL}: the skill id;
	 *  {@link #TOKEN_SKILL_NAME}: its display name); passthrough for a null slot or a token-free
	 *  text. */
	@Nonnull
	private static String substitute(@Nonnull String text, @Nullable SkillSlot slot) {
		// Skipping text with no '{' avoids two replace passes in the common case.
		if (slot == null || text.indexOf('{') < 0) {
			return text;
		}
		return text.replace(TOKEN_SKILL, slot.id()).replace(TOKEN_SKILL_NAME, slot.displayName());
	}

	@Nullable
	private static String blankToNull(@Nullable String value) {
		return value == null || value.isBlank() ? null : value.trim();
	}

}
