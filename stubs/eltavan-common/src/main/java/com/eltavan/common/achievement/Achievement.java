// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.achievement;

import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.progress.ContentText;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.asset.ContentListingAsset;
import com.eltavan.common.progress.gate.GateSpec;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The runtime form of one achievement: criteria (or meta children), rewards, points, gate, listing and words.
 * Immutable; built with {@link #builder}.
 */
public final class Achievement {

    private final String id;
    private final List<ObjectiveDef> criteria;
    private final List<String> metaChildren;
    private final List<RewardSpec> autoRewards;
    private final List<RewardSpec> claimRewards;
    private final int points;
    private final BooleanSupplier available;
    private final boolean hidden;
    private final boolean requirePrerequisites;
    private final boolean serverFirst;
    private final GateSpec requires;
    private final ContentText text;
    private final boolean countsTowardTotal;
    private final String icon;
    private final String category;
    private final String subcategory;
    private final int sortOrder;
    private final List<ContentListingAsset.ChainMembership> chains;
    private final boolean featOfStrength;
    private final String legacySince;
    private final LocalDate claimAddedOn;
    private final List<String> tags;
    private final Map<String, Object> momentArgs;
    private final String occurrence;

    private Achievement(@Nonnull Builder b) {
        this.id = b.id;
        this.criteria = List.copyOf(b.criteria);
        this.metaChildren = List.copyOf(b.metaChildren);
        this.autoRewards = List.copyOf(b.autoRewards);
        this.claimRewards = List.copyOf(b.claimRewards);
        this.points = b.points;
        this.available = b.available;
        this.hidden = b.hidden;
        this.requirePrerequisites = b.requirePrerequisites;
        this.serverFirst = b.serverFirst;
        this.requires = b.requires == null ? GateSpec.OPEN : b.requires;
        this.text = b.text;
        this.countsTowardTotal = b.countsTowardTotal;
        this.icon = b.icon;
        this.category = b.category;
        this.subcategory = b.subcategory;
        this.sortOrder = b.sortOrder;
        this.chains = List.copyOf(b.chains);
        this.featOfStrength = b.featOfStrength;
        this.legacySince = b.legacySince;
        this.claimAddedOn = b.claimAddedOn;
        this.tags = List.copyOf(b.tags);
        this.occurrence = b.occurrence;
        this.momentArgs = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(b.momentArgs));
    }

    @Nonnull
    public static Builder builder(@Nonnull String id) {
        return new Builder(id);
    }

    @Nonnull public String id() { return id; }
    @Nonnull public List<ObjectiveDef> criteria() { return criteria; }
    @Nonnull public List<String> metaChildren() { return metaChildren; }
    /** A meta achievement unlocks when all its children have. */
    public boolean isMeta() { return !metaChildren.isEmpty(); }
    @Nonnull public List<RewardSpec> autoRewards() { return autoRewards; }
    @Nonnull public List<RewardSpec> claimRewards() { return claimRewards; }
    public int points() { return points; }
    /** Read live: the authoring side may switch an achievement off. */
    public boolean available() { return available.getAsBoolean(); }
    public boolean hidden() { return hidden; }
    public boolean requirePrerequisites() { return requirePrerequisites; }
    public boolean serverFirst() { return serverFirst; }
    @Nonnull public GateSpec requires() { return requires; }
    @Nullable public ContentText text() { return text; }
    public boolean countsTowardTotal() { return countsTowardTotal; }
    @Nullable public String icon() { return icon; }
    @Nullable public String category() { return category; }
    @Nullable public String subcategory() { return subcategory; }
    public int sortOrder() { return sortOrder; }
    @Nonnull public List<ContentListingAsset.ChainMembership> chains() { return chains; }
    public boolean featOfStrength() { return featOfStrength; }
    @Nullable public String legacySince() { return legacySince; }
    @Nullable public LocalDate claimAddedOn() { return claimAddedOn; }
    @Nonnull public List<String> tags() { return tags; }
    @Nonnull public Map<String, Object> momentArgs() { return momentArgs; }
    /** The occurrence this achievement counts, for occurrence achievements; null otherwise. */
    @Nullable public String occurrence() { return occurrence; }

    /** A copy whose meta children are {@code children} (a meta selector resolved against the pool). */
    @Nonnull
    public Achievement withMetaChildren(@Nonnull List<String> children) {
        Builder b = new Builder(id).metaChildren(children).autoRewards(autoRewards).claimRewards(claimRewards)
                .points(points).available(available).hidden(hidden).requirePrerequisites(requirePrerequisites)
                .serverFirst(serverFirst).requires(requires).text(text).countsTowardTotal(countsTowardTotal)
                .icon(icon).category(category).subcategory(subcategory).sortOrder(sortOrder).chains(chains)
                .featOfStrength(featOfStrength).legacySince(legacySince).claimAddedOn(claimAddedOn).tags(tags)
                .momentArgs(momentArgs).occurrence(occurrence);
        for (ObjectiveDef c : criteria) b.criterion(c);
        return b.build();
    }

    @Nullable
    public ObjectiveDef criterion(@Nullable String criterionId) {
        for (ObjectiveDef c : criteria) if (c.id().equals(criterionId)) return c;
        return null;
    }

    public static final class Builder {
        private final String id;
        private final List<ObjectiveDef> criteria = new ArrayList<>();
        private List<String> metaChildren = List.of();
        private List<RewardSpec> autoRewards = List.of();
        private List<RewardSpec> claimRewards = List.of();
        private int points;
        private BooleanSupplier available = () -> true;
        private boolean hidden;
        private boolean requirePrerequisites;
        private boolean serverFirst;
        private GateSpec requires;
        private ContentText text;
        private boolean countsTowardTotal = true;
        private String icon;
        private String category;
        private String subcategory;
        private int sortOrder;
        private List<ContentListingAsset.ChainMembership> chains = List.of();
        private boolean featOfStrength;
        private String legacySince;
        private LocalDate claimAddedOn;
        private List<String> tags = List.of();
        private Map<String, Object> momentArgs = Map.of();
        private String occurrence;

        private Builder(@Nonnull String id) {
            this.id = id;
        }

        public Builder criterion(@Nonnull ObjectiveDef c) { criteria.add(c); return this; }
        public Builder metaChildren(@Nonnull List<String> v) { metaChildren = v; return this; }
        public Builder autoRewards(@Nonnull List<RewardSpec> v) { autoRewards = v; return this; }
        public Builder claimRewards(@Nonnull List<RewardSpec> v) { claimRewards = v; return this; }
        public Builder points(int v) { points = v; return this; }
        public Builder available(@Nonnull BooleanSupplier v) { available = v; return this; }
        public Builder available(boolean v) { available = () -> v; return this; }
        public Builder hidden(boolean v) { hidden = v; return this; }
        public Builder requirePrerequisites(boolean v) { requirePrerequisites = v; return this; }
        public Builder serverFirst(boolean v) { serverFirst = v; return this; }
        public Builder requires(@Nullable GateSpec v) { requires = v; return this; }
        public Builder text(@Nullable ContentText v) { text = v; return this; }
        public Builder countsTowardTotal(boolean v) { countsTowardTotal = v; return this; }
        public Builder icon(@Nullable String v) { icon = v; return this; }
        public Builder category(@Nullable String v) { category = v; return this; }
        public Builder subcategory(@Nullable String v) { subcategory = v; return this; }
        public Builder sortOrder(int v) { sortOrder = v; return this; }
        public Builder chains(@Nonnull List<ContentListingAsset.ChainMembership> v) { chains = v; return this; }
        public Builder featOfStrength(boolean v) { featOfStrength = v; return this; }
        public Builder legacySince(@Nullable String v) { legacySince = v; return this; }
        public Builder claimAddedOn(@Nullable LocalDate v) { claimAddedOn = v; return this; }
        public Builder tags(@Nonnull Collection<String> v) { tags = new ArrayList<>(v); return this; }
        public Builder momentArgs(@Nonnull Map<String, Object> v) { momentArgs = v; return this; }
        public Builder occurrence(@Nullable String v) { occurrence = v; return this; }

        @Nonnull
        public Achievement build() {
            return new Achievement(this);
        }
    }
}
