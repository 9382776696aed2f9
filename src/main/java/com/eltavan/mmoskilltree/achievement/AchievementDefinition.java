package com.eltavan.mmoskilltree.achievement;

import com.eltavan.common.achievement.Achievement;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.progress.ContentText;
import com.eltavan.common.progress.ObjectiveComposer;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.ObjectiveKindRegistry;
import com.eltavan.common.progress.asset.ContentListingAsset;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.mmoskilltree.content.gate.GateFactors;
import com.eltavan.mmoskilltree.content.gate.GateSpecs;
import com.eltavan.mmoskilltree.content.gate.MmoFeatures;
import com.eltavan.mmoskilltree.content.objective.MatchMode;
import com.eltavan.mmoskilltree.content.objective.ObjectiveSpec;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.i18n.TemplateArgs;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * In-memory definition of a single custom achievement.
 *
 * <h3>Single-criterion (simple) achievement</h3>
 * <p>Set {@code trigger}, {@code target}, {@code amount} (and optional
 * {@code qualifier}, {@code matchMode}, {@code qualifierMatchMode},
 * {@code targets}) at the top level. The builder auto-wraps these into a
 * one-element {@code criteria} list.
 *
 * <h3>Multi-criterion (compound) achievement</h3>
 * <p>Set {@code criteria} to a list of {@link AchievementCriterion}s. The
 * top-level trigger fields are then not used to build a criterion.</p>
 *
 * <h3>Meta-achievement</h3>
 * <p>Set {@code metaChildren} to a list of achievement IDs this achievement
 * depends on.</p>
 */
public class AchievementDefinition {

    /**
     * Never null in practice; every definition is built through Builder, which requires an id.
     */
    private final String id;
    /**
     * Defaults to the id; getAuthoredDisplayName() compares against the id to tell an authored
     * name from the default.
     */
    private final String displayName;
    /**
     * Optional translation key for the achievement's display name. When
     * absent the title falls back to the raw {@link #displayName} string.
     */
    @Nullable private final String titleKey;
    /**
     * Defaults to the empty string, which getAuthoredDescription() reports as null.
     */
    private final String description;
    /**
     * Optional translation key for the achievement's description. When
     * absent the literal {@link #description} string is used.
     */
    @Nullable private final String descriptionKey;
    /**
     * Optional positional substitution args for {@link #titleKey}, expanded
     * against {@code amount} / {@code target}.
     */
    private final List<String> titleArgs;
    /**
     * Optional positional substitution args for {@link #descriptionKey},
     * expanded the same way as {@link #titleArgs}.
     */
    private final List<String> descriptionArgs;
    /**
     * Defaults to "misc". Empty is sent to the runtime as null and is left out of the runtime
     * tags.
     */
    private final String category;
    /**
     * Defaults to empty. Empty is sent to the runtime as null and is left out of the runtime tags.
     */
    private final String subcategory;
    private final boolean enabled;
    /** Content-gate feature tags; see {@link #isAvailable()}. */
    private final List<String> requiresFeatures;
    /**
     * Passed through to the runtime as is; defaults to 0.
     */
    private final int sortOrder;
    /**
     * Defaults to 10 points.
     */
    private final int points;
    /**
     * Raw authored flag; read it through isHidden(), which also folds in featOfStrength.
     */
    private final boolean hidden;
    /** When true, prerequisites must be satisfied before this achievement fires. */
    private final boolean requirePrerequisites;

    // ── Single-criterion convenience fields (used when criteria/metaChildren empty) ──
    private final ObjectiveType triggerType;
    /**
     * For a meta-achievement this is the empty placeholder from metaBuilder(), so it cannot be
     * relied on.
     */
    private final String target;
    private final MatchMode matchMode;
    @Nullable private final String qualifier;
    private final MatchMode qualifierMatchMode;
    /**
     * The builder stores this without checking it; a zero or negative value reaches the
     * synthesized criterion unchanged.
     */
    private final long requiredAmount;

    // ── Compound (multi-criterion) and meta-achievement support ──
    private final List<AchievementCriterion> criteria;
    /**
     * Non-empty means isMeta(). When it is set, build() synthesizes no criterion from the trigger
     * fields.
     */
    private final List<String> metaChildren;

    // ── Custom tags ──
    /** When true, this is a server first; tagged {@link #TAG_SERVER_FIRST} at runtime. */
    private final boolean serverFirst;
    /**
     * When true, this is a feat of strength. Implies
     * {@link #isHidden() hidden == true} regardless of the {@code hidden} flag.
     */
    private final boolean featOfStrength;
    /** When true (default), this achievement counts toward the total achievements stat. */
    private final boolean countsTowardTotal;

    // ── Rewards ──
    /** Auto-grant rewards. */
    private final List<RewardSpec> autoClaimRewards;
    /** Manual-claim rewards. */
    private final List<RewardSpec> manualClaimRewards;

    // ── Presentation ──

    /** Per-achievement announcement override, or {@code null} for none. */
    @Nullable private final Announcement announcement;

    // ── Chains (multi-chain with tier) ──

    /**
     * Optional default chain id this achievement participates in; used for
     * runtime chain membership when no explicit {@link #chains} are set.
     * {@code null}/empty means standalone.
     */
    @Nullable private final String chainId;
    /** Default tier within the default chain. */
    private final int tier;
    /** Explicit chain memberships; take precedence over {@link #chainId}/{@link #tier}. */
    @Nonnull private final List<ChainRung> chains;

    /**
     * Class required for this achievement, or {@code null} for none. Folded
     * into the {@link #requires} group by {@link #effectiveRequires}.
     */
    @Nullable private final String classRequired;

    /**
     * Optional authored icon item id. {@link #ICON_DISABLED} means no icon;
     * when null, {@link AchievementIconResolver} picks a fallback.
     */
    @Nullable private final String icon;

    /** Optional version label marking the release this achievement first shipped in. */
    @Nullable private final String legacySince;

    /** The day this achievement's claim window opens, or {@code null} for no restriction. */
    @Nullable private final LocalDate claimAddedOn;

    /**
     * The effective gate group: the authored group plus any
     * {@code classRequired} factor (see {@link #effectiveRequires}). Never null.
     */
    @Nonnull private final GateSpec requires;

    /** Authored icon value that disables the icon entirely. */
    public static final String ICON_DISABLED = "__DISABLED__";

    // Runtime arg names for the announcement moment.
    public static final String ANNOUNCE_TITLE_KEY_ARG = "announceTitleKey";
    /**
     * These names are the keys of the announcementArgs() map; renderers look the values up by
     * these strings.
     */
    public static final String ANNOUNCE_BODY_KEY_ARG = "announceBodyKey";
    public static final String ANNOUNCE_SKILL_ARG = "announceSkill";
    public static final String ANNOUNCE_AMOUNT_ARG = "announceAmount";

    /**
     * Every list was already copied by the Builder, so wrapping it as unmodifiable keeps later
     * Builder calls from reaching this object. The exception is addCriterion after build(),
     * because build() hands over the builder's own criteria list.
     */
    private AchievementDefinition(Builder b) {
        this.id = b.id;
        this.displayName = b.displayName;
        this.titleKey = b.titleKey;
        this.description = b.description;
        this.descriptionKey = b.descriptionKey;
        this.titleArgs = Collections.unmodifiableList(b.titleArgs);
        this.descriptionArgs = Collections.unmodifiableList(b.descriptionArgs);
        this.category = b.category;
        this.subcategory = b.subcategory;
        this.enabled = b.enabled;
        this.requiresFeatures = Collections.unmodifiableList(b.requiresFeatures);
        this.sortOrder = b.sortOrder;
        this.points = b.points;
        this.hidden = b.hidden;
        this.requirePrerequisites = b.requirePrerequisites;

        this.triggerType = b.triggerType;
        this.target = b.target;
        this.matchMode = b.matchMode;
        this.qualifier = b.qualifier;
        this.qualifierMatchMode = b.qualifierMatchMode;
        this.requiredAmount = b.requiredAmount;

        // For simple achievements this holds the one criterion that build() synthesized, so it is
        // never empty unless metaChildren is set.
        this.criteria = Collections.unmodifiableList(b.criteria);
        this.metaChildren = Collections.unmodifiableList(b.metaChildren);

        this.serverFirst = b.serverFirst;
        this.featOfStrength = b.featOfStrength;
        this.countsTowardTotal = b.countsTowardTotal;

        this.autoClaimRewards = Collections.unmodifiableList(b.autoClaimRewards);
        this.manualClaimRewards = Collections.unmodifiableList(b.manualClaimRewards);

        this.announcement = b.announcement;

        this.chainId = b.chainId;
        this.tier = b.tier;
        this.classRequired = b.classRequired;
        this.icon = b.icon;
        this.legacySince = b.legacySince;
        this.claimAddedOn = b.claimAddedOn;
        // The authored requires group plus any classRequired factor (see {@link #effectiveRequires}).
        this.requires = effectiveRequires(b.requires, b.classRequired);
        // Explicit rungs; when this is non-empty, runtimeChains() ignores chainId and tier.
        this.chains = Collections.unmodifiableList(b.chains);
    }

    // ── Display ──

    @Nonnull public String getId() { return id; }
    @Nonnull public String getDisplayName() { return displayName; }

    /** Translation key for the display name, or {@code null} when none is authored. */
    @Nullable public String getTitleKey() { return titleKey; }
    @Nonnull public String getDescription() { return description; }

    /**
     * The explicitly authored display name (differs from the id fallback),
     * else {@code null}.
     */
    @Nullable
    public String getAuthoredDisplayName() {
        // Compares by value, so an author who writes a name equal to the id is treated as having
        // no authored name.
        return displayName.equals(id) ? null : displayName;
    }
    /** The authored description when non-empty, else {@code null}. */
    @Nullable
    public String getAuthoredDescription() {
        return description.isEmpty() ? null : description;
    }

    /** Translation key for the description, or {@code null} when none is authored. */
    @Nullable public String getDescriptionKey() { return descriptionKey; }
    /** Positional substitution args for {@link #getTitleKey()}. */
    @Nonnull public List<String> getTitleArgs() { return titleArgs; }
    /** Positional substitution args for {@link #getDescriptionKey()}. */
    @Nonnull public List<String> getDescriptionArgs() { return descriptionArgs; }
    @Nonnull public String getCategory() { return category; }
    @Nonnull public String getSubcategory() { return subcategory; }
    public boolean isEnabled() { return enabled; }

    /** Feature tags gating this achievement's content. */
    @Nonnull public List<String> getRequiresFeatures() { return requiresFeatures; }

    /** True when the achievement is enabled and every gating feature is available. */
    public boolean isAvailable() {
        // Evaluated on every call rather than cached; toRuntime() hands over this method reference
        // so availability stays live.
        return MmoFeatures.contentAvailable(enabled, requiresFeatures);
    }

    public int getSortOrder() { return sortOrder; }
    public int getPoints() { return points; }
    /**
     * A feat of strength is always hidden, even when the hidden flag is false.
     */
    public boolean isHidden() { return hidden || featOfStrength; }
    public boolean isRequirePrerequisites() { return requirePrerequisites; }

    @Nonnull public ObjectiveType getTriggerType() { return triggerType; }
    @Nonnull public String getTarget() { return target; }
    @Nonnull public MatchMode getMatchMode() { return matchMode; }
    @Nullable public String getQualifier() { return qualifier; }
    @Nonnull public MatchMode getQualifierMatchMode() { return qualifierMatchMode; }
    /**
     * Only the single-criterion convenience value; compound achievements keep their amounts in
     * each criterion.
     */
    public long getRequiredAmount() { return requiredAmount; }

    @Nonnull public List<AchievementCriterion> getCriteria() { return criteria; }

    @Nonnull public List<String> getMetaChildren() { return metaChildren; }
    /** Whether this is a meta-achievement (has meta children). */
    public boolean isMeta() { return !metaChildren.isEmpty(); }

    public boolean isServerFirst() { return serverFirst; }
    public boolean isFeatOfStrength() { return featOfStrength; }
    public boolean isCountsTowardTotal() { return countsTowardTotal; }

    /** Raw {@code hidden} flag, without {@link #isHidden()}'s folded-in {@link #isFeatOfStrength()}. */
    public boolean isHiddenFlagRaw() { return hidden; }

    @Nonnull public List<RewardSpec> getAutoClaimRewards() { return autoClaimRewards; }
    @Nonnull public List<RewardSpec> getManualClaimRewards() { return manualClaimRewards; }

    /** All rewards, auto first then manual. */
    @Nonnull
    public List<RewardSpec> getAllRewards() {
        // Presized to the exact total, so the two addAll calls never resize the list.
        List<RewardSpec> all = new ArrayList<>(autoClaimRewards.size() + manualClaimRewards.size());
        all.addAll(autoClaimRewards);
        all.addAll(manualClaimRewards);
        return Collections.unmodifiableList(all);
    }

    /** Per-achievement announcement override, or {@code null}. */
    @Nullable public Announcement getAnnouncement() { return announcement; }

    /**
     * A per-achievement announcement: title and body translation keys plus an
     * optional skill id and amount passed as runtime args.
     */
    public record Announcement(
            @Nonnull String titleKey,
            @Nonnull String bodyKey,
            @Nullable String skillId,
            long amount) {}

    /** @return default chain id (may be {@code null}). */
    @Nullable public String getChainId() { return chainId; }
    /** @return default tier within the default chain. */
    public int getTier() { return tier; }
    /** @return true when a default chain id is set. */
    public boolean isInChain() { return chainId != null && !chainId.isEmpty(); }

    /**
     * Never null; the builder defaults it to an empty list.
     */
    @Nonnull public List<ChainRung> getChains() { return chains; }

    /** @return the class gate, or {@code null} for class-agnostic content. */
    @Nullable public String getClassRequired() { return classRequired; }

    /**
     * Combines the authored {@code requires} group and the
     * {@code classRequired} shorthand into one group.
     */
    @Nonnull
    private static GateSpec effectiveRequires(@Nullable GateSpec authored, @Nullable String classRequired) {
        // A null authored group becomes OPEN, so the result is never null.
        GateSpec base = authored == null ? GateSpec.OPEN : authored;
        // An empty class string adds no factor. For example, classRequired "" with a null authored
        // group gives just OPEN.
        if (classRequired == null || classRequired.isEmpty()) return base;
        // Adds the class factor on top of the authored factors instead of replacing them.
        return GateSpecs.withFactors(base, List.of(GateFactors.classRequired(classRequired)));
    }

    /** Authored icon, or {@code null} when none is authored. See {@link #icon}. */
    @Nullable public String getIcon() { return icon; }

    /** Legacy-since label, or {@code null}. See {@link #legacySince}. */
    @Nullable public String getLegacySince() { return legacySince; }

    /** The day this achievement's claim window opens, or {@code null}. See {@link #claimAddedOn}. */
    @Nullable public LocalDate getClaimAddedOn() { return claimAddedOn; }

    /** The effective gate group — never null. See {@link #requires}. */
    @Nonnull
    public GateSpec getRequires() { return requires; }

    /** Resolves the icon; any failure during resolution yields no icon. */
    @Nullable
    private String resolvedIcon() {
        // Icon lookup reads global config and reward previews. Catching Throwable here keeps a bad
        // icon from failing the whole runtime build.
        try {
            return AchievementIconResolver.resolve(this);
        } catch (Throwable t) {
            return null;
        }
    }

    // ── Runtime bridge ──────────────────
    //
    // {@link #runtime()} lazily builds the common-engine {@link Achievement} once
    // (double-checked locking under the definition's monitor) and caches it.

    /** The cached runtime achievement; null until first {@link #runtime()} call, cleared by {@link #invalidateRuntime()}. */
    @Nullable private volatile Achievement runtime;

    /**
     * Returns the runtime {@link Achievement} for this definition, building and caching it on first
     * call.
     */
    @Nonnull
    public Achievement runtime() {
        // Reads the volatile field once into a local, so the fast path costs a single read and
        // always returns a fully built instance.
        Achievement local = runtime;
        if (local == null) {
            synchronized (this) {
                // Checked again under the lock, because another thread may have built the runtime
                // between the first check and entering the lock.
                local = runtime;
                if (local == null) {
                    local = toRuntime();
                    // Published only after toRuntime() has finished; a failed build leaves the
                    // cache null, and the next call tries again.
                    runtime = local;
                }
            }
        }
        return local;
    }

    /** Drops the cached runtime so the next {@link #runtime()} call rebuilds it. */
    public void invalidateRuntime() {
        synchronized (this) {
            // Holding the same monitor as runtime() means the clear cannot interleave with a
            // rebuild in progress.
            runtime = null;
        }
    }

    /** Builds the common-framework runtime {@link Achievement} for this definition. */
    @Nonnull
    private Achievement toRuntime() {
        // Captures display text, icon, chains and tags at build time. Changes to the config they
        // depend on show only after invalidateRuntime().
        Achievement.Builder builder = Achievement.builder(id)
                .metaChildren(metaChildren)
                .autoRewards(autoClaimRewards)
                .claimRewards(manualClaimRewards)
                .points(points)
                .available(this::isAvailable)
                .hidden(isHidden())
                .requirePrerequisites(requirePrerequisites)
                .serverFirst(serverFirst)
                .requires(requires)
                .text(textOf())
                .countsTowardTotal(countsTowardTotal)
                .icon(resolvedIcon())
                // Empty category/subcategory are passed as null.
                .category(category.isEmpty() ? null : category)
                .subcategory(subcategory.isEmpty() ? null : subcategory)
                .sortOrder(sortOrder)
                .chains(runtimeChains())
                .featOfStrength(featOfStrength)
                .legacySince(legacySince)
                .claimAddedOn(claimAddedOn)
                .tags(runtimeTags())
                .momentArgs(announcementArgs());
        // Criteria keep their authored order. A meta-achievement with no explicit criteria adds
        // none.
        for (AchievementCriterion c : criteria) {
            builder.criterion(toRuntime(c));
        }
        return builder.build();
    }

    /** The announcement args for the completion moment; empty when no announcement is set. */
    @Nonnull
    private Map<String, Object> announcementArgs() {
        Announcement spec = announcement;
        // Map.of() is immutable; callers must not write into the returned map.
        if (spec == null) return Map.of();
        // LinkedHashMap keeps the insertion order of the four announcement args.
        Map<String, Object> args = new LinkedHashMap<>();
        args.put(ANNOUNCE_TITLE_KEY_ARG, spec.titleKey());
        args.put(ANNOUNCE_BODY_KEY_ARG, spec.bodyKey());
        // The skill id becomes the localized skill name; no skill renders as empty.
        args.put(ANNOUNCE_SKILL_ARG, spec.skillId() == null ? Msg.raw("") : Messages.skillNameMsg(spec.skillId()));
        // Boxed as a Long value.
        args.put(ANNOUNCE_AMOUNT_ARG, spec.amount());
        return args;
    }

    /**
     * The {@link ContentText} this definition renders: title and flavor keys
     * with their convention-key fallbacks and expanded args, plus a key and a
     * composed line per criterion.
     */
    @Nonnull
    private ContentText textOf() {
        // Args are expanded against the single-criterion amount and target even for compound
        // achievements.
        Object[] titleArgs = TemplateArgs.expandMsg(this.titleArgs, requiredAmount, target);
        Object[] descArgs = TemplateArgs.expandMsg(descriptionArgs, requiredAmount, target);
        ContentText.Builder text = ContentText.builder()
                .titleKey(titleKey)
                .titleConventionKey(com.eltavan.common.progress.ConventionKeys.achievementTitle(id))
                .displayName(displayName)
                .titleArgs(titleArgs)
                .flavorKey(descriptionKey)
                .flavorConventionKey(com.eltavan.common.progress.ConventionKeys.achievementDescription(id))
                .description(getAuthoredDescription())
                .flavorArgs(descArgs);
        for (AchievementCriterion c : criteria) {
            // The progress key names both the objective key and the objective line, so it should
            // be unique within one achievement.
            String criterionId = c.progressKey();
            text.objectiveKey(criterionId, c.getTextKey());
            // Passed as a supplier, so the ObjectiveDef is built and the alias looked up only when
            // the line is rendered.
            text.objectiveLine(criterionId, () -> ObjectiveComposer.line(toRuntime(c), c.getTextKey()));
        }
        return text.build();
    }

    /**
     * Converts an authored {@link AchievementCriterion} into the common-framework {@link ObjectiveDef}.
     * When a kind alias is registered for the trigger, the kind and every target are rewritten through it.
     */
    @Nonnull
    private static ObjectiveDef toRuntime(@Nonnull AchievementCriterion c) {
        ObjectiveType type = c.getTriggerType();
        // A null target is treated as the empty string before the alias rewrite.
        String authoredTarget = c.getTarget() == null ? "" : c.getTarget();
        // The alias is looked up by the enum constant name. Because it is resolved each time this
        // runs, registrations made after the definition loads still apply.
        ObjectiveKindRegistry.Alias alias = ProgressionRuntime.objectiveKinds().alias(type.name());
        String kind = alias == null ? type.name() : alias.runsAs();
        String target = alias == null ? authoredTarget : alias.rewriteTarget(authoredTarget);
        // Rewritten one by one, so the alias applies the same way to the primary target and to
        // every entry in the list.
        java.util.List<String> authoredTargets = c.spec().targets();
        java.util.List<String> targets = new java.util.ArrayList<>(authoredTargets.size());
        for (String t : authoredTargets) {
            targets.add(alias == null ? t : alias.rewriteTarget(t));
        }
        return ObjectiveDef.builder(c.progressKey(), kind)
                .target(target)
                .targets(targets)
                // The authored trigger and targets, kept alongside the rewritten ones.
                .authored(type.name(), authoredTarget, authoredTargets)
                .matchMode(c.getMatchMode().toEngine())
                .qualifier(c.getQualifier())
                .qualifiers(c.spec().qualifiers())
                .qualifierMatchMode(c.getQualifierMatchMode().toEngine())
                .amount(c.getRequiredAmount())
                .zone(c.spec().zone())
                .build();
    }

    /**
     * Runtime chain memberships: the explicit {@link #chains} rungs when set,
     * else the single {@link #chainId}/{@link #tier}, else none.
     */
    @Nonnull
    private List<ContentListingAsset.ChainMembership> runtimeChains() {
        // Explicit rungs win outright; chainId and tier are then ignored, even when they are set.
        if (!chains.isEmpty()) {
            List<ContentListingAsset.ChainMembership> out = new ArrayList<>(chains.size());
            for (ChainRung rung : chains) {
                out.add(ContentListingAsset.ChainMembership.of(rung.id(), rung.tier()));
            }
            return out;
        }
        // An empty chainId counts as standalone, the same test isInChain() uses.
        if (chainId != null && !chainId.isEmpty()) {
            return List.of(ContentListingAsset.ChainMembership.of(chainId, tier));
        }
        return List.of();
    }

    /**
     * The runtime tag list: category and subcategory when set, plus
     * {@link #TAG_SERVER_FIRST} and {@link #TAG_FEAT_OF_STRENGTH} when flagged.
     */
    @Nonnull
    private List<String> runtimeTags() {
        // Sized for at most four tags: category, subcategory and the two flags.
        List<String> tags = new ArrayList<>(4);
        if (!category.isEmpty()) tags.add(category);
        if (!subcategory.isEmpty()) tags.add(subcategory);
        if (serverFirst) tags.add(TAG_SERVER_FIRST);
        if (featOfStrength) tags.add(TAG_FEAT_OF_STRENGTH);
        return tags;
    }

    /** Tag carried by every server-first achievement. */
    public static final String TAG_SERVER_FIRST = "server_first";

    /** Tag carried by every feat-of-strength achievement. */
    public static final String TAG_FEAT_OF_STRENGTH = "feat_of_strength";

    /** One chain membership: chain id and tier within that chain. */
    public record ChainRung(@Nonnull String id, int tier) {}

    /**
     * Builds a single-criterion achievement. Multi-criterion or meta-
     * achievements should use {@link #builder(String, ObjectiveType, String, long)}
     * with {@link Builder#addCriterion(AchievementCriterion)} or
     * {@link Builder#metaChildren(List)} call.
     */
    public static Builder builder(@Nonnull String id,
                                   @Nonnull ObjectiveType triggerType,
                                   @Nonnull String target,
                                   long requiredAmount) {
        // The trigger fields become a criterion only if build() finds no criteria and no meta
        // children.
        return new Builder(id, triggerType, target, requiredAmount);
    }

    /**
     * Builds a meta-achievement. The caller should add
     * {@link Builder#metaChildren(List)} entries.
     */
    public static Builder metaBuilder(@Nonnull String id) {
        // Placeholder trigger values; build() synthesizes no criterion from
        // them when meta children are present.
        return new Builder(id, ObjectiveType.KILL_ENTITY, "", 1L);
    }

    public static class Builder {
        private final String id;
        private String displayName;
        @Nullable private String titleKey;
        /**
         * Empty means no authored description; getAuthoredDescription() turns it into null.
         */
        private String description = "";
        @Nullable private String descriptionKey;
        private List<String> titleArgs = new ArrayList<>();
        private List<String> descriptionArgs = new ArrayList<>();
        private String category = "misc";
        private String subcategory = "";
        private boolean enabled = true;
        private List<String> requiresFeatures = new ArrayList<>();
        private int sortOrder = 0;
        private int points = 10;
        private boolean hidden = false;
        private boolean requirePrerequisites = false;

        // Single-criterion convenience
        private final ObjectiveType triggerType;
        private final String target;
        private List<String> targets = new ArrayList<>();
        private MatchMode matchMode = MatchMode.EXACT;
        private String qualifier = null;
        private List<String> qualifiers = new ArrayList<>();
        private MatchMode qualifierMatchMode = MatchMode.EXACT;
        /** Per-criterion zone ({@code zone}); {@code null} = unscoped. See {@link ObjectiveSpec#zone()}. */
        @Nullable private String zone = null;
        private final long requiredAmount;

        // Compound + meta
        private List<AchievementCriterion> criteria = new ArrayList<>();
        private List<String> metaChildren = new ArrayList<>();

        // Custom tags
        private boolean serverFirst = false;
        private boolean featOfStrength = false;
        private boolean countsTowardTotal = true;

        // Rewards
        private List<RewardSpec> autoClaimRewards = new ArrayList<>();
        private List<RewardSpec> manualClaimRewards = new ArrayList<>();

        @Nullable private Announcement announcement = null;

        // Chains (multi-chain support)
        private String chainId = null;
        private int tier = 0;

        @Nullable private String classRequired = null;
        @Nullable private String icon = null;
        @Nullable private String legacySince = null;
        @Nullable private LocalDate claimAddedOn = null;
        /** The authored {@code requires} gate group ({@code null} = ungated). */
        @Nullable private GateSpec requires = null;
        private List<ChainRung> chains = new ArrayList<>();

        private Builder(@Nonnull String id, @Nonnull ObjectiveType triggerType,
                        @Nonnull String target, long requiredAmount) {
            this.id = id;
            // The display name defaults to the id until displayName() is called.
            this.displayName = id;
            this.triggerType = triggerType;
            this.target = target;
            this.requiredAmount = requiredAmount;
        }

        public Builder displayName(@Nonnull String v) { this.displayName = v; return this; }
        /** Optional translation key for the display name. */
        public Builder titleKey(@Nullable String v) { this.titleKey = v; return this; }
        public Builder description(@Nonnull String v) { this.description = v; return this; }
        /** Optional translation key for the description. */
        public Builder descriptionKey(@Nullable String v) { this.descriptionKey = v; return this; }
        /** Positional substitution args for {@link #titleKey} (expanded against amount/target). */
        public Builder titleArgs(@Nonnull List<String> v) { this.titleArgs = new ArrayList<>(v); return this; }
        /** Positional substitution args for {@link #descriptionKey} (expanded against amount/target). */
        public Builder descriptionArgs(@Nonnull List<String> v) { this.descriptionArgs = new ArrayList<>(v); return this; }
        public Builder category(@Nonnull String v) { this.category = v; return this; }
        public Builder subcategory(@Nonnull String v) { this.subcategory = v; return this; }
        public Builder enabled(boolean v) { this.enabled = v; return this; }
        /** Content-gate feature tags; see {@link AchievementDefinition#getRequiresFeatures()}. */
        public Builder requiresFeatures(@Nonnull List<String> v) {
            this.requiresFeatures = new ArrayList<>(v); return this;
        }
        public Builder sortOrder(int v) { this.sortOrder = v; return this; }
        public Builder points(int v) { this.points = v; return this; }
        public Builder hidden(boolean v) { this.hidden = v; return this; }
        public Builder requirePrerequisites(boolean v) { this.requirePrerequisites = v; return this; }

        // Single-criterion shortcuts
        public Builder targets(@Nonnull List<String> v) { this.targets = new ArrayList<>(v); return this; }
        public Builder matchMode(@Nonnull MatchMode v) { this.matchMode = v; return this; }
        public Builder qualifier(@Nullable String v) { this.qualifier = v; return this; }
        public Builder qualifiers(@Nonnull List<String> v) { this.qualifiers = new ArrayList<>(v); return this; }
        public Builder qualifierMatchMode(@Nonnull MatchMode v) {
            this.qualifierMatchMode = v; return this;
        }
        /** Per-criterion zone ({@code zone}). */
        public Builder zone(@Nullable String v) { this.zone = v; return this; }

        public Builder autoClaimRewards(@Nonnull List<RewardSpec> v) {
            this.autoClaimRewards = new ArrayList<>(v); return this;
        }
        public Builder manualClaimRewards(@Nonnull List<RewardSpec> v) {
            this.manualClaimRewards = new ArrayList<>(v); return this;
        }

        public Builder announcement(@Nullable Announcement v) { this.announcement = v; return this; }

        // Compound + meta
        public Builder criteria(@Nonnull List<AchievementCriterion> v) {
            this.criteria = new ArrayList<>(v); return this;
        }
        public Builder addCriterion(@Nonnull AchievementCriterion v) {
            // Appends to the current list. A later criteria(...) call replaces everything added
            // here.
            this.criteria.add(v); return this;
        }
        public Builder metaChildren(@Nonnull List<String> v) {
            this.metaChildren = new ArrayList<>(v); return this;
        }

        public Builder serverFirst(boolean v) { this.serverFirst = v; return this; }
        public Builder featOfStrength(boolean v) { this.featOfStrength = v; return this; }
        public Builder countsTowardTotal(boolean v) { this.countsTowardTotal = v; return this; }

        public Builder chainId(@Nullable String v) { this.chainId = v; return this; }
        public Builder tier(int v) { this.tier = v; return this; }
        /** Class gate (empty → none). See {@link #getClassRequired()}. */
        public Builder classRequired(@Nullable String v) {
            // An empty string becomes null, so the definition only ever holds null or a non-empty
            // class.
            this.classRequired = (v == null || v.isEmpty()) ? null : v; return this;
        }
        /** Authored icon, trimmed; blank/null means none. See {@link #icon}. */
        public Builder icon(@Nullable String v) {
            // Blank is stored as null, which sends the resolver down its fallback ladder; only
            // ICON_DISABLED turns the icon off.
            this.icon = (v == null || v.isBlank()) ? null : v.trim(); return this;
        }
        /** Legacy-since label, trimmed; blank/null = none. See {@link #legacySince}. */
        public Builder legacySince(@Nullable String v) {
            this.legacySince = (v == null || v.isBlank()) ? null : v.trim(); return this;
        }
        /** Claim-window start date; null = no restriction. See {@link #claimAddedOn}. */
        public Builder claimAddedOn(@Nullable LocalDate v) {
            this.claimAddedOn = v; return this;
        }
        /** The authored {@code requires} gate group (null or empty → ungated). */
        public Builder requires(@Nullable GateSpec v) {
            // An empty group becomes null, which the constructor then turns into OPEN.
            this.requires = (v == null || v.isEmpty()) ? null : v; return this;
        }
        public Builder chains(@Nonnull List<ChainRung> v) {
            this.chains = new ArrayList<>(v); return this;
        }

        public AchievementDefinition build() {
            // If no explicit criteria or meta children are set, synthesize a
            // single criterion from the convenience trigger fields.
            if (criteria.isEmpty() && metaChildren.isEmpty()) {
                ObjectiveSpec singleton = new ObjectiveSpec(
                        triggerType, target, targets, matchMode,
                        qualifier, qualifiers, qualifierMatchMode, requiredAmount, zone);
                // The synthesized criterion has a null text key, an empty string and 0 for the
                // remaining arguments.
                criteria.add(new AchievementCriterion(singleton, null, "", 0));
            }
            // The builder's criteria list is passed on and wrapped rather than copied, so the
            // builder must not be reused after build().
            return new AchievementDefinition(this);
        }
    }
}
