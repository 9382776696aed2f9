/*
 * Holds one layer's grants (the base class or one advancement) in unmodifiable, insertion-ordered
 * collections, and combines two layers into a new one. The builder normalizes keys as they arrive:
 * skill ids are upper-cased, ability and mastery keys are lower-cased, and other ids are kept as
 * given. Starting item counts are accumulated in the builder, and build copies every collection.
 * mergedWith lays another layer over this one through a fresh builder, and the argument wins on XP
 * multipliers, so the order of merging matters.
 */
package com.eltavan.mmoskilltree.classes;

import com.eltavan.mmoskilltree.skilltree.SkillReward;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Everything a layer (the base class or one of its advancements) can grant a player.
 *
 * <p>All collections are immutable after construction. Use {@link #builder()} to assemble one.
 */
public final class ClassGrants {

    /**
     * Built from a fresh builder, so every collection is empty and isEmpty is true. mergedWith
     * therefore returns the other operand unchanged when either side is EMPTY.
     */
    public static final ClassGrants EMPTY = builder().build();

    /** Per-skill XP gain multiplier, keyed by upper-cased skill id (e.g. {@code "UNARMED"}). */
    @Nonnull private final Map<String, Double> xpMultipliers;

    /** Allowed ability ids (lowercase). */
    @Nonnull private final Set<String> abilityAllow;
    /** Denied ability ids (lowercase). */
    @Nonnull private final Set<String> abilityDeny;

    /** Allowed mastery keys (lowercase). */
    @Nonnull private final Set<String> masteryAllow;
    /** Denied mastery keys (lowercase). */
    @Nonnull private final Set<String> masteryDeny;

    /** Allowed skill-tree reward ids. */
    @Nonnull private final Set<String> skillRewardAllow;
    /** Denied skill-tree reward ids. */
    @Nonnull private final Set<String> skillRewardDeny;

    /** Passive rewards of this layer. */
    @Nonnull private final List<SkillReward> passiveRewards;

    /** Starting items: item id -> quantity. */
    @Nonnull private final Map<String, Integer> startingItems;

    /** Skill-tree node references granted by this layer. */
    @Nonnull private final List<String> startingMasteryNodes;

    /** Class-quest ids of this layer. */
    @Nonnull private final List<String> classQuests;

    /**
     * Copying each builder collection means later calls on the same builder do not change an
     * instance already built. The LinkedHashMap, LinkedHashSet and ArrayList copies keep insertion
     * order.
     */
    private ClassGrants(@Nonnull Builder b) {
        this.xpMultipliers = Collections.unmodifiableMap(new LinkedHashMap<>(b.xpMultipliers));
        this.abilityAllow = Collections.unmodifiableSet(new LinkedHashSet<>(b.abilityAllow));
        this.abilityDeny = Collections.unmodifiableSet(new LinkedHashSet<>(b.abilityDeny));
        this.masteryAllow = Collections.unmodifiableSet(new LinkedHashSet<>(b.masteryAllow));
        this.masteryDeny = Collections.unmodifiableSet(new LinkedHashSet<>(b.masteryDeny));
        this.skillRewardAllow = Collections.unmodifiableSet(new LinkedHashSet<>(b.skillRewardAllow));
        this.skillRewardDeny = Collections.unmodifiableSet(new LinkedHashSet<>(b.skillRewardDeny));
        this.passiveRewards = Collections.unmodifiableList(new ArrayList<>(b.passiveRewards));
        this.startingItems = Collections.unmodifiableMap(new LinkedHashMap<>(b.startingItems));
        this.startingMasteryNodes = Collections.unmodifiableList(new ArrayList<>(b.startingMasteryNodes));
        this.classQuests = Collections.unmodifiableList(new ArrayList<>(b.classQuests));
    }

    /**
     * Each getter returns an unmodifiable view, so mutating calls on it throw
     * UnsupportedOperationException.
     */
    @Nonnull public Map<String, Double> getXpMultipliers() { return xpMultipliers; }
    @Nonnull public Set<String> getAbilityAllow() { return abilityAllow; }
    @Nonnull public Set<String> getAbilityDeny() { return abilityDeny; }
    @Nonnull public Set<String> getMasteryAllow() { return masteryAllow; }
    @Nonnull public Set<String> getMasteryDeny() { return masteryDeny; }
    @Nonnull public Set<String> getSkillRewardAllow() { return skillRewardAllow; }
    @Nonnull public Set<String> getSkillRewardDeny() { return skillRewardDeny; }
    @Nonnull public List<SkillReward> getPassiveRewards() { return passiveRewards; }
    @Nonnull public Map<String, Integer> getStartingItems() { return startingItems; }
    @Nonnull public List<String> getStartingMasteryNodes() { return startingMasteryNodes; }
    @Nonnull public List<String> getClassQuests() { return classQuests; }

    /**
     * True only when all eleven collections are empty.
     */
    public boolean isEmpty() {
        return xpMultipliers.isEmpty() && abilityAllow.isEmpty() && abilityDeny.isEmpty()
            && masteryAllow.isEmpty() && masteryDeny.isEmpty() && skillRewardAllow.isEmpty()
            && skillRewardDeny.isEmpty() && passiveRewards.isEmpty() && startingItems.isEmpty()
            && startingMasteryNodes.isEmpty() && classQuests.isEmpty();
    }

    /**
     * Returns the combination of this layer's grants with {@code other}.
     *
     * <p>Rules:
     * <ul>
     *   <li>{@link #xpMultipliers}: per-key, {@code other} wins on a shared key.</li>
     *   <li>allow-sets and deny-sets: union.</li>
     *   <li>{@link #passiveRewards}: concatenated, deduped by {@link SkillReward#getId()}, this
     *       layer first.</li>
     *   <li>{@link #startingItems}: summed by item key.</li>
     *   <li>{@link #startingMasteryNodes}: union by node id; {@link #classQuests}: union by id.</li>
     * </ul>
     */
    @Nonnull
    public ClassGrants mergedWith(@Nonnull ClassGrants other) {
        // Returns an existing instance instead of a copy. Because instances cannot change after
        // construction, sharing one between layers has no effect on either layer.
        if (other.isEmpty()) return this;
        if (this.isEmpty()) return other;
        Builder b = builder();
        b.xpMultipliers.putAll(this.xpMultipliers);
        // The second putAll overwrites shared keys, so multipliers are replaced, not multiplied.
        // For example, this has UNARMED=1.5 and other has UNARMED=2.0, and the result holds 2.0.
        b.xpMultipliers.putAll(other.xpMultipliers);
        // The builder fields are written directly rather than through allowAbility and the other
        // methods. The values are not re-normalized, because they were already normalized when
        // each source layer was built.
        b.abilityAllow.addAll(this.abilityAllow);
        b.abilityAllow.addAll(other.abilityAllow);
        b.abilityDeny.addAll(this.abilityDeny);
        b.abilityDeny.addAll(other.abilityDeny);
        b.masteryAllow.addAll(this.masteryAllow);
        b.masteryAllow.addAll(other.masteryAllow);
        b.masteryDeny.addAll(this.masteryDeny);
        b.masteryDeny.addAll(other.masteryDeny);
        b.skillRewardAllow.addAll(this.skillRewardAllow);
        b.skillRewardAllow.addAll(other.skillRewardAllow);
        b.skillRewardDeny.addAll(this.skillRewardDeny);
        b.skillRewardDeny.addAll(other.skillRewardDeny);
        // Passives: dedupe by id, this layer first.
        Set<String> rewardIds = new LinkedHashSet<>();
        // LinkedHashSet.add returns false for an id already seen, so the first reward with each id
        // wins. For example, this has a and b, and other has b and c; the result is a, b, c,
        // keeping this layer's b.
        for (SkillReward r : this.passiveRewards) {
            if (rewardIds.add(r.getId())) b.passiveRewards.add(r);
        }
        for (SkillReward r : other.passiveRewards) {
            if (rewardIds.add(r.getId())) b.passiveRewards.add(r);
        }
        // This layer's counts are copied first, and other's counts are then added per item. For
        // example, 3 of an item here plus 2 in other gives 5.
        b.startingItems.putAll(this.startingItems);
        for (Map.Entry<String, Integer> e : other.startingItems.entrySet()) {
            b.startingItems.merge(e.getKey(), e.getValue(), Integer::sum);
        }
        // The set is seeded with this layer's nodes so that only nodes new to other are appended.
        // This layer's list is copied whole, so any repeats within it stay as they are. Class
        // quests follow the same pattern below.
        Set<String> nodeIds = new LinkedHashSet<>(startingMasteryNodes);
        b.startingMasteryNodes.addAll(startingMasteryNodes);
        for (String n : other.startingMasteryNodes) if (nodeIds.add(n)) b.startingMasteryNodes.add(n);
        Set<String> questIds = new LinkedHashSet<>(classQuests);
        b.classQuests.addAll(classQuests);
        for (String q : other.classQuests) if (questIds.add(q)) b.classQuests.add(q);
        return b.build();
    }

    @Nonnull
    public static Builder builder() { return new Builder(); }

    /** Fluent builder for {@link ClassGrants}. */
    public static final class Builder {
        private final Map<String, Double> xpMultipliers = new LinkedHashMap<>();
        private final Set<String> abilityAllow = new LinkedHashSet<>();
        private final Set<String> abilityDeny = new LinkedHashSet<>();
        private final Set<String> masteryAllow = new LinkedHashSet<>();
        private final Set<String> masteryDeny = new LinkedHashSet<>();
        private final Set<String> skillRewardAllow = new LinkedHashSet<>();
        private final Set<String> skillRewardDeny = new LinkedHashSet<>();
        private final List<SkillReward> passiveRewards = new ArrayList<>();
        private final Map<String, Integer> startingItems = new LinkedHashMap<>();
        private final List<String> startingMasteryNodes = new ArrayList<>();
        private final List<String> classQuests = new ArrayList<>();

        /**
         * Upper-casing with Locale.ROOT makes "unarmed" and "Unarmed" share one key. A repeated
         * call for the same skill replaces the earlier multiplier.
         */
        public Builder xpMultiplier(@Nonnull String skillId, double mult) {
            xpMultipliers.put(skillId.toUpperCase(Locale.ROOT), mult);
            return this;
        }

        public Builder allowAbility(@Nonnull String abilityId) {
            abilityAllow.add(abilityId.toLowerCase(Locale.ROOT));
            return this;
        }

        public Builder denyAbility(@Nonnull String abilityId) {
            abilityDeny.add(abilityId.toLowerCase(Locale.ROOT));
            return this;
        }

        public Builder allowMastery(@Nonnull String key) {
            masteryAllow.add(key.toLowerCase(Locale.ROOT));
            return this;
        }

        public Builder denyMastery(@Nonnull String key) {
            masteryDeny.add(key.toLowerCase(Locale.ROOT));
            return this;
        }

        /**
         * Reward ids are stored exactly as given, unlike ability and mastery keys, so matching on
         * them stays case-sensitive.
         */
        public Builder allowSkillReward(@Nonnull String rewardId) {
            skillRewardAllow.add(rewardId);
            return this;
        }

        public Builder denySkillReward(@Nonnull String rewardId) {
            skillRewardDeny.add(rewardId);
            return this;
        }

        /**
         * Duplicates are kept here. Deduplication by reward id only happens in mergedWith.
         */
        public Builder passive(@Nonnull SkillReward reward) {
            passiveRewards.add(reward);
            return this;
        }

        /**
         * Repeated calls for the same item add their counts. For example, startingItem("bread", 2)
         * followed by startingItem("bread", 3) stores 5.
         */
        public Builder startingItem(@Nonnull String itemId, int count) {
            startingItems.merge(itemId, count, Integer::sum);
            return this;
        }

        /** Adds a mastery node reference. */
        public Builder startingMasteryNode(@Nonnull String nodeRef) {
            // Kept in call order with duplicates. Duplicates are only filtered for entries coming
            // from the other layer in mergedWith.
            startingMasteryNodes.add(nodeRef);
            return this;
        }

        public Builder classQuest(@Nonnull String questId) {
            classQuests.add(questId);
            return this;
        }

        /**
         * Can be called more than once, and each call copies the builder's current contents into a
         * new instance.
         */
        @Nonnull
        public ClassGrants build() {
            return new ClassGrants(this);
        }
    }
}
