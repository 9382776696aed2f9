package com.eltavan.mmoskilltree.mastery;

import com.eltavan.common.cost.CostScaling;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifier;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Immutable pure-data spec for one mastery-tree node. {@link #cost} is the uniform node cost
 * (currencies + items + the optional {@link MasteryStatSacrifice}); {@link #modifiers} are the
 * node's ability modifiers.
 */
public final class MasteryNode {

    @Nonnull
    public final String id;
    public final int tier;
    @Nullable
    public final String titleKey;
    @Nullable
    public final String descriptionKey;
    @Nullable
    public final String icon;
    /**
     * The group id this node belongs to; an empty id is stored as {@code null}.
     */
    @Nullable
    public final String choiceGroup;
    /**
     * Ids of this node's prerequisite nodes.
     */
    @Nonnull
    public final List<String> prerequisites;
    @Nullable
    public final GateSpec requirements;
    @Nonnull
    public final MasteryCost cost;
    @Nonnull
    public final List<AbilityModifier> modifiers;
    @Nullable
    public final Integer refundPercent;
    /**
     * Per-node purchase cap. {@code null} or {@code 1} = a one-shot node; {@code N>1} =
     * repeatable up to N; any negative value = unlimited.
     */
    @Nullable
    public final Integer maxPurchases;
    /**
     * Per-purchase cost curve for repeatable nodes; {@code null} = flat every time.
     */
    @Nullable
    public final CostScaling costScaling;

    private MasteryNode(@Nonnull Builder b) {
        this.id = b.id;
        this.tier = b.tier;
        this.titleKey = b.titleKey;
        this.descriptionKey = b.descriptionKey;
        this.icon = b.icon;
        // Empty and null both end up as null, so callers only need to test for null.
        this.choiceGroup = (b.choiceGroup == null || b.choiceGroup.isEmpty()) ? null : b.choiceGroup;
        // The wrapper is a view over the builder's list and not a copy, so a caller that changes
        // the list it passed in changes this node.
        this.prerequisites = Collections.unmodifiableList(b.prerequisites);
        this.requirements = b.requirements;
        // A node without a cost defaults to MasteryCost.FREE, so cost is never null.
        this.cost = b.cost != null ? b.cost : MasteryCost.FREE;
        this.modifiers = Collections.unmodifiableList(b.modifiers);
        this.refundPercent = b.refundPercent;
        this.maxPurchases = b.maxPurchases;
        this.costScaling = b.costScaling;
    }

    /** True when a cap other than {@code 1} is declared. */
    public boolean isRepeatable() {
        // Zero and negative caps count as repeatable here, but effectiveCap returns 0 for a cap of
        // 0.
        return maxPurchases != null && maxPurchases != 1;
    }

    /**
     * The effective purchase ceiling: {@code 1} for a one-shot / undeclared node,
     * {@link Integer#MAX_VALUE} for a negative (unlimited) cap, else the declared cap.
     */
    public int effectiveCap() {
        if (maxPurchases == null || maxPurchases == 1) return 1;
        // Any negative value means unlimited, for example -1 gives Integer.MAX_VALUE.
        if (maxPurchases < 0) return Integer.MAX_VALUE;
        return maxPurchases;
    }

    @Nonnull
    public static Builder builder(@Nonnull String id) {
        return new Builder(id);
    }

    public static final class Builder {
        @Nonnull
        private final String id;
        private int tier;
        @Nullable
        private String titleKey;
        @Nullable
        private String descriptionKey;
        @Nullable
        private String icon;
        @Nullable
        private String choiceGroup;
        @Nonnull
        private List<String> prerequisites = Collections.emptyList();
        @Nullable
        private GateSpec requirements;
        @Nullable
        private MasteryCost cost;
        @Nonnull
        private List<AbilityModifier> modifiers = Collections.emptyList();
        @Nullable
        private Integer refundPercent;
        @Nullable
        private Integer maxPurchases;
        @Nullable
        private CostScaling costScaling;

        private Builder(@Nonnull String id) {
            this.id = id;
        }

        public Builder tier(int v) { this.tier = v; return this; }
        public Builder titleKey(String v) { this.titleKey = v; return this; }
        public Builder descriptionKey(String v) { this.descriptionKey = v; return this; }
        public Builder icon(String v) { this.icon = v; return this; }
        public Builder choiceGroup(String v) { this.choiceGroup = v; return this; }
        public Builder prerequisites(@Nonnull List<String> v) { this.prerequisites = v; return this; }
        public Builder requirements(GateSpec v) { this.requirements = v; return this; }
        public Builder cost(MasteryCost v) { this.cost = v; return this; }
        public Builder modifiers(@Nonnull List<AbilityModifier> v) { this.modifiers = v; return this; }
        public Builder refundPercent(Integer v) { this.refundPercent = v; return this; }
        public Builder maxPurchases(Integer v) { this.maxPurchases = v; return this; }
        public Builder costScaling(CostScaling v) { this.costScaling = v; return this; }

        @Nonnull
        public MasteryNode build() {
            return new MasteryNode(this);
        }
    }
}
