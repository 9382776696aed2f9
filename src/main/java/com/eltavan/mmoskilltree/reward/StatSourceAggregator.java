package com.eltavan.mmoskilltree.reward;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.util.MessageUtil;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifier;
import com.eltavan.mmoskilltree.ability.modifier.ModifierCondition;
import com.eltavan.mmoskilltree.ability.modifier.ParamClampTable;
import com.eltavan.mmoskilltree.ability.modifier.ParamKeys;
import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.config.SkillTreeConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.mastery.MasteryNode;
import com.eltavan.mmoskilltree.mastery.MasteryService;
import com.eltavan.mmoskilltree.mastery.MasteryTrack;
import com.eltavan.mmoskilltree.pages.render.MasteryTextUtil;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects the individual claimed skill-tree rewards and purchased mastery
 * nodes that contribute to a stat, so a breakdown view can list them as rows
 * and compute their total.
 */
public final class StatSourceAggregator {
    private static final String DAMAGE_PARAM_KEY = "damage";

    private StatSourceAggregator() {
    }

    /** Which config system contributed a row. */
    public enum Origin {
        SKILL_TREE,
        MASTERY
    }

    /**
     * One contributor row.
     *
     * @param origin     which system contributed (see {@link Origin})
     * @param sourceId   a reward id, or {@code trackId:nodeId} for mastery
     * @param label      display name (skill, tier and reward name, or the
     *                   mastery node title)
     * @param value      the contribution (already multiplied by owned count)
     * @param context    optional extra description: condition, ability
     *                   filter, scope and/or track
     */
    public record StatSource(
            @Nonnull Origin origin,
            @Nonnull String sourceId,
            @Nonnull String label,
            double value,
            @Nullable String context) {
    }

    /** One entry per stat the breakdown view can drill into. */
    public enum StatKey {
        DAMAGE_PCT,
        CRIT_PCT,
        LIFESTEAL_PCT,
        COMBO_PCT,
        BLOCK_PCT,
        FALL_PCT,
        LUCK_PCT,
        XP_BOOST_PCT,
        FLAT_DAMAGE,
        FLAT_LIFESTEAL,
        FLAT_COMBO,
        STAT_HEALTH,
        STAT_MANA,
        STAT_STAMINA,
        HEALTH_REGEN,
        MANA_REGEN;

        /** {@code true} when values of this key are shown as percentages. */
        public boolean isPercent() {
            return switch (this) {
                case FLAT_DAMAGE, FLAT_LIFESTEAL, FLAT_COMBO,
                        STAT_HEALTH, STAT_MANA, STAT_STAMINA -> false;
                default -> true;
            };
        }

        /** {@code true} when this key's rewards are scoped to combat skills
         *  and therefore filtered by the viewed skill. */
        public boolean isPerSkill() {
            // The switch lists every constant without a default, so adding a constant makes this
            // fail to compile until it is classified.
            return switch (this) {
                case DAMAGE_PCT, CRIT_PCT, LIFESTEAL_PCT, COMBO_PCT, LUCK_PCT,
                        FLAT_DAMAGE, FLAT_LIFESTEAL, FLAT_COMBO,
                        STAT_HEALTH, STAT_MANA, STAT_STAMINA, HEALTH_REGEN, MANA_REGEN -> true;
                case BLOCK_PCT, FALL_PCT, XP_BOOST_PCT -> false;
            };
        }

        /** Localization key for the human-readable label. */
        @Nonnull
        public String labelKey() {
            // Uses the ROOT locale so the key is stable regardless of the server's default locale.
            return "ui.statsource.stat." + name().toLowerCase(java.util.Locale.ROOT);
        }

        /** The tree reward types that contribute to this key. */
        @Nonnull
        public SkillRewardType[] rewardTypes() {
            // Each key maps to exactly one reward type today; the array form lets the tree walk
            // accept several.
            return switch (this) {
                case DAMAGE_PCT -> new SkillRewardType[]{SkillRewardType.STAT_DAMAGE};
                case CRIT_PCT -> new SkillRewardType[]{SkillRewardType.CRITICAL_CHANCE};
                case LIFESTEAL_PCT -> new SkillRewardType[]{SkillRewardType.LIFESTEAL};
                case COMBO_PCT -> new SkillRewardType[]{SkillRewardType.COMBO_DAMAGE};
                case BLOCK_PCT -> new SkillRewardType[]{SkillRewardType.STAT_DEFENSE};
                case FALL_PCT -> new SkillRewardType[]{SkillRewardType.FALL_DAMAGE_REDUCTION};
                case LUCK_PCT -> new SkillRewardType[]{SkillRewardType.LUCK};
                case XP_BOOST_PCT -> new SkillRewardType[]{SkillRewardType.BONUS_XP};
                case FLAT_DAMAGE -> new SkillRewardType[]{SkillRewardType.FLAT_DAMAGE};
                case FLAT_LIFESTEAL -> new SkillRewardType[]{SkillRewardType.FLAT_LIFESTEAL};
                case FLAT_COMBO -> new SkillRewardType[]{SkillRewardType.FLAT_COMBO_DAMAGE};
                case STAT_HEALTH -> new SkillRewardType[]{SkillRewardType.STAT_HEALTH};
                case STAT_MANA -> new SkillRewardType[]{SkillRewardType.STAT_MANA};
                case STAT_STAMINA -> new SkillRewardType[]{SkillRewardType.STAT_STAMINA};
                case HEALTH_REGEN -> new SkillRewardType[]{SkillRewardType.HEALTH_REGEN};
                case MANA_REGEN -> new SkillRewardType[]{SkillRewardType.MANA_REGEN};
            };
        }

        /** The mastery {@code paramKey} contributing to this stat, or
         *  {@code null} when mastery has no descriptor for it. */
        @Nullable
        public String masteryParamKey() {
            return switch (this) {
                // DAMAGE_PCT and FLAT_DAMAGE share the damage param and are told apart by
                // masteryShape.
                case DAMAGE_PCT, FLAT_DAMAGE -> DAMAGE_PARAM_KEY;
                case FLAT_LIFESTEAL -> "lifesteal";
                case FLAT_COMBO -> "comboFinisherBonus";
                case STAT_HEALTH -> "health";
                case STAT_MANA -> "mana";
                case STAT_STAMINA -> "stamina";
                case HEALTH_REGEN -> "healthRegen";
                case MANA_REGEN -> "manaRegen";
                default -> null;
            };
        }

        /** The mastery modifier shape contributing to this stat, or
         *  {@code null} when mastery has no descriptor for it. */
        @Nullable
        public AbilityModifier.Shape masteryShape() {
            return switch (this) {
                case DAMAGE_PCT, HEALTH_REGEN, MANA_REGEN -> AbilityModifier.Shape.PERCENT;
                case FLAT_DAMAGE, FLAT_LIFESTEAL, FLAT_COMBO,
                        STAT_HEALTH, STAT_MANA, STAT_STAMINA -> AbilityModifier.Shape.FLAT;
                default -> null;
            };
        }

        /** Parses a key name, falling back to {@link #DAMAGE_PCT} for null,
         *  empty or unknown input. */
        @Nonnull
        public static StatKey fromString(@Nullable String s) {
            // Null, empty and unknown names all fall back to DAMAGE_PCT; matching is
            // case-sensitive because valueOf is, so "damage_pct" also falls back.
            if (s == null || s.isEmpty()) {
                return DAMAGE_PCT;
            }
            try {
                return valueOf(s);
            } catch (IllegalArgumentException ignored) {
                return DAMAGE_PCT;
            }
        }
    }

    /** Receives one claimed tree reward that passed the type and scope filters. */
    @FunctionalInterface
    private interface ClaimedRewardVisitor {
        void visit(@Nonnull SkillReward reward, @Nonnull String owningSkill, int tier);
    }

    /**
     * Every tree and mastery source contributing to {@code key}, sorted by
     * absolute value, largest first.
     *
     * @param skills  the player's skill component
     * @param key     which stat to break down
     * @param skillId the combat skill to filter by, or {@code null} for
     *                all-skills mode (only universally scoped per-skill rows)
     */
    @Nonnull
    public static List<StatSource> collect(@Nonnull SkillComponent skills,
                                           @Nonnull StatKey key,
                                           @Nullable String skillId) {
        List<StatSource> out = new ArrayList<>();
        // Tree rows are added first with allScopes false, so the per-skill scope filter applies
        // here.
        collectTreeSources(skills, key, skillId, false, out);
        AbilityModifier.Shape wantShape = key.masteryShape();
        String wantParam = key.masteryParamKey();
        // Mastery is consulted only when the key has both a shape and a param descriptor and the
        // mastery config reports itself available; keys like CRIT_PCT therefore list tree rows
        // only.
        if (wantShape != null && wantParam != null && MasteryConfig.getInstance().isAvailable()) {
            collectMasterySources(skills, MasteryConfig.getInstance().getTracks(), skillId, wantShape, wantParam, out);
        }
        // Rows are ordered by magnitude, so a large negative contribution sorts above a small
        // positive one; equal magnitudes keep no guaranteed relative order beyond what List.sort's
        // stable merge gives.
        out.sort(Comparator.comparingDouble((StatSource s) -> Math.abs(s.value())).reversed());
        return out;
    }

    /**
     * Total of the rows {@link #collect} returns: the tree rows plus the
     * mastery rows, the latter clamped for non-ability params.
     */
    public static double sum(@Nonnull SkillComponent skills,
                             @Nonnull StatKey key,
                             @Nullable String skillId) {
        double tree = 0.0;
        double mastery = 0.0;
        for (StatSource s : collect(skills, key, skillId)) {
            if (s.origin() == Origin.MASTERY) {
                mastery += s.value();
            } else {
                tree += s.value();
            }
        }
        String masteryParam = key.masteryParamKey();
        // Only the mastery portion is clamped, and only as a total; a single mastery row may
        // exceed the clamp shown in the breakdown while the returned sum does not, and tree rows
        // are never clamped.
        if (masteryParam != null && ParamKeys.namesOf(ParamKeys.Kind.NON_ABILITY).contains(masteryParam)) {
            // Clamping happens after summing, so for example three mastery rows of 20 each give 60
            // before the clamp is applied once to that total.
            mastery = ParamClampTable.getInstance().clampValue(masteryParam, mastery);
        }
        return tree + mastery;
    }

    /**
     * Sum of every matching claimed tree reward for {@code key}, without the
     * skill-scope filter and without mastery.
     */
    public static double sumAllScopesTreeOnly(@Nonnull SkillComponent skills, @Nonnull StatKey key) {
        // A one-element array lets the lambda accumulate, since captured locals must be
        // effectively final.
        final double[] total = new double[1];
        // Passing allScopes true with a null skill id disables the scope filter entirely, so
        // rewards scoped to any single combat skill are counted here too.
        forEachClaimedTreeReward(skills, key, null, true,
                (reward, owningSkill, tier) -> total[0] += reward.getValue());
        return total[0];
    }

    /** Adds a row for every matching claimed tree reward. */
    private static void collectTreeSources(@Nonnull SkillComponent skills,
                                           @Nonnull StatKey key,
                                           @Nullable String skillId,
                                           boolean allScopes,
                                           @Nonnull List<StatSource> out) {
        forEachClaimedTreeReward(skills, key, skillId, allScopes,
                (r, owningSkill, tier) -> out.add(toSkillTreeSource(r, owningSkill, tier, skillId == null, key.isPerSkill())));
    }

    /**
     * Walks every skill's tree and visits each claimed reward of the key's
     * types whose ability filter is unlocked and which passes the scope filter.
     */
    private static void forEachClaimedTreeReward(@Nonnull SkillComponent skills,
                                                 @Nonnull StatKey key,
                                                 @Nullable String skillId,
                                                 boolean allScopes,
                                                 @Nonnull ClaimedRewardVisitor visitor) {
        // An EnumSet gives constant-time membership checks inside the per-reward loop.
        Set<SkillRewardType> wantedTypes = EnumSet.noneOf(SkillRewardType.class);
        for (SkillRewardType t : key.rewardTypes()) {
            wantedTypes.add(t);
        }

        SkillTreeConfig treeConfig = SkillTreeConfig.getInstance();
        SkillRegistry registry = SkillRegistry.getInstance();
        for (String owningSkill : registry.allSkillIds()) {
            List<SkillTreeNode> nodes = treeConfig.getSkillTreeByName(owningSkill);
            if (nodes == null || nodes.isEmpty()) {
                continue;
            }
            for (SkillTreeNode node : nodes) {
                if (node == null) {
                    continue;
                }
                int tier = node.getTier();
                // Claims are looked up per owning skill and tier, so a reward id claimed at one
                // tier never matches a node at another tier.
                List<String> claimedIds = skills.getClaimedRewardIdsByName(owningSkill, tier);
                if (claimedIds.isEmpty()) {
                    continue;
                }
                for (String rewardId : claimedIds) {
                    // Claimed ids that no longer resolve to a choice on this node are skipped
                    // rather than failing the whole breakdown.
                    SkillReward reward = node.getChoiceById(rewardId);
                    if (reward == null || !wantedTypes.contains(reward.getType())) {
                        continue;
                    }
                    // Rewards tied to an ability count only once that ability is unlocked, so a
                    // claimed but inactive reward contributes no row.
                    if (reward.hasAbilityIdFilter()
                            && !skills.hasUnlockedAbility(reward.getAbilityIdFilter())) {
                        continue;
                    }
                    // Per-skill keys keep only rewards routing to the viewed
                    // skill, or universally scoped ones in all-skills mode;
                    // all-scopes mode skips this filter.
                    if (key.isPerSkill() && !allScopes) {
                        boolean inScope = (skillId != null)
                                ? reward.appliesToCombatSkillByName(skillId)
                                : isUniversalScope(reward);
                        if (!inScope) {
                            continue;
                        }
                    }

                    visitor.visit(reward, owningSkill, tier);
                }
            }
        }
    }

    /**
     * Adds a row for every modifier of the player's purchased mastery nodes
     * that matches {@code wantShape} and {@code wantParam} and routes to
     * {@code skillId} (or is universally scoped when {@code skillId} is
     * {@code null}). Damage modifiers are routed through
     * {@link MasteryService#damageValueCoversHit}; others through
     * {@link AbilityModifier#appliesToSwing}.
     */
    static void collectMasterySources(@Nonnull SkillComponent skills,
                                      @Nonnull Collection<MasteryTrack> tracks,
                                      @Nullable String skillId,
                                      @Nonnull AbilityModifier.Shape wantShape,
                                      @Nonnull String wantParam,
                                      @Nonnull List<StatSource> out) {
        ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> ownedByTrack = skills.getPurchasedMasteryNodes();
        // No purchased nodes means no mastery rows, so the track walk is skipped.
        if (ownedByTrack.isEmpty()) {
            return;
        }
        // Only the damage param uses MasteryService's channel routing; every other param is routed
        // by swing or by universal scope.
        boolean channelScoped = DAMAGE_PARAM_KEY.equals(wantParam);
        // Single-skill mode only: a synthetic swing for the routing predicates.
        CombatWeaponUtil.CombatSkillResult swingProbe = (skillId != null)
                ? CombatWeaponUtil.CombatSkillResult.of(skillId) : null;

        for (MasteryTrack track : tracks) {
            ConcurrentHashMap<String, Long> owned = ownedByTrack.get(track.id);
            if (owned == null || owned.isEmpty()) {
                continue;
            }
            for (String nodeId : owned.keySet()) {
                MasteryNode node = track.nodesById.get(nodeId);
                // Purchases of nodes removed from config are ignored rather than counted.
                if (node == null) {
                    // Node no longer present in the config.
                    continue;
                }
                for (AbilityModifier mod : node.modifiers) {
                    // Damage modifiers are routed through damageValueCoversHit, which receives a
                    // null probe in all-skills mode; other params use the synthetic swing when one
                    // exists, else require universal scope.
                    if (channelScoped
                            ? !MasteryService.damageValueCoversHit(track, mod, swingProbe, null)
                            : (swingProbe != null
                                    ? !mod.appliesToSwing(swingProbe)
                                    : !isUniversalScope(mod))) {
                        continue;
                    }
                    // The shape and param check runs after the routing check, so routing is
                    // evaluated even for modifiers that are then discarded.
                    AbilityModifier leaf = mod;
                    String condCtx = (mod.condition != null) ? describeCondition(mod.condition) : null;
                    // A modifier must match both the wanted shape and param key; a PERCENT
                    // "damage" modifier feeds DAMAGE_PCT and a FLAT one feeds FLAT_DAMAGE.
                    if (leaf.shape != wantShape || !wantParam.equals(leaf.paramKey)) {
                        continue;
                    }
                    String abilityCtx = null;
                    if (mod.targetAbilityId != null) {
                        abilityCtx = "filter: " + prettifyId(mod.targetAbilityId);
                    }
                    // In all-skills mode, name where the modifier applies.
                    String scopeCtx = null;
                    if (swingProbe == null) {
                        scopeCtx = channelScoped ? describeRouteScope(track, mod) : describeScope(mod);
                    }
                    // Name the track so rows from different tracks can be told apart.
                    String ctx = mergeContext("track: " + plain(MasteryTextUtil.trackTitleMsg(track)),
                            mergeContext(mergeContext(condCtx, abilityCtx), scopeCtx));
                    // The fallback of 1 and the floor of 1 mean an owned node always counts at
                    // least once, even if its stored count is zero or negative.
                    long count = owned.getOrDefault(nodeId, 1L);
                    // Value scales with owned count, for example a modifier of 5 on a node owned 3
                    // times yields a row of 15.
                    double value = leaf.numberValue * Math.max(1L, count);
                    // The source id joins track and node ids with a colon, keeping nodes with the
                    // same id in different tracks distinct.
                    out.add(new StatSource(Origin.MASTERY,
                            track.id + ":" + node.id,
                            plain(MasteryTextUtil.nodeTitleMsg(track, node)),
                            value,
                            ctx));
                }
            }
        }
    }

    /** {@code true} when the reward applies to all combat skills. */
    private static boolean isUniversalScope(@Nonnull SkillReward r) {
        // A reward counts as universal only when it has no custom target and targets ALL; a custom
        // target overrides an ALL combat target.
        return !r.hasCustomCombatTarget()
                && r.getCombatTarget() == com.eltavan.mmoskilltree.skill.CombatTarget.ALL;
    }

    /** Mastery-modifier twin of {@link #isUniversalScope(SkillReward)}. */
    private static boolean isUniversalScope(@Nonnull AbilityModifier mod) {
        return mod.customCombatTargetId == null && mod.combatTarget == CombatTarget.ALL;
    }

    /**
     * Where a mastery damage modifier routes: its target ability, else its
     * target skills, else all combat.
     */
    @Nullable
    private static String describeRouteScope(@Nonnull MasteryTrack track, @Nonnull AbilityModifier mod) {
        String abilityId = MasteryService.damageValueAbilityId(track, mod);
        if (abilityId != null) {
            return "scope: " + prettifyId(abilityId);
        }
        List<String> skillIds = MasteryService.damageValueSkillIds(track, mod);
        if (skillIds != null && !skillIds.isEmpty()) {
            StringBuilder sb = new StringBuilder("scope: ");
            for (int i = 0; i < skillIds.size(); i++) {
                if (i > 0) {
                    sb.append("/");
                }
                sb.append(skillDisplayName(skillIds.get(i)));
            }
            return sb.toString();
        }
        // The all-combat label is always read in English, unlike skill names which go through the
        // localized message lookup.
        return "scope: " + Messages.getForLang("en", "ui.statsource.scope.all_combat");
    }

    /** Localized skill name, falling back to the prettified id. */
    @Nonnull
    private static String skillDisplayName(@Nonnull String skillId) {
        String name = plain(Messages.skillNameMsg(skillId));
        // An empty localized name falls back to the prettified id so the scope text is never
        // blank.
        return name.isEmpty() ? prettifyId(skillId) : name;
    }

    /**
     * The custom combat target or combat target a non-damage modifier is
     * scoped to, or {@code null} when it has neither.
     */
    @Nullable
    private static String describeScope(@Nonnull AbilityModifier mod) {
        if (mod.customCombatTargetId != null) {
            return "scope: " + prettifyId(mod.customCombatTargetId);
        }
        if (mod.combatTarget != null) {
            return "scope: " + mod.combatTarget.getDisplayName();
        }
        return null;
    }

    @Nonnull
    private static StatSource toSkillTreeSource(@Nonnull SkillReward reward, @Nonnull String owningSkill, int tier,
            boolean isAllSkillMode, boolean keyIsPerSkill) {
        // Label: skill name, display tier (1-based) and reward name.
        String skillName = plain(Messages.skillNameMsg(owningSkill));
        // Stored tiers are 0-based, so tier 0 is displayed as T1.
        String displayTier = "T" + (tier + 1);
        String label = skillName + " " + displayTier + " - " + safeName(reward);

        String ctx = null;
        if (reward.hasHpConstraint()) {
            ctx = formatHpConstraint(reward);
        }
        if (reward.hasAbilityIdFilter()) {
            ctx = mergeContext(ctx, "filter: " + reward.getAbilityFilterDisplayName());
        }
        // In all-skills mode, per-skill rows name their scope.
        if (isAllSkillMode && keyIsPerSkill) {
            String scopeLabel = isUniversalScope(reward)
                    ? Messages.getForLang("en", "ui.statsource.scope.all_combat")
                    : reward.getTargetDisplayName();
            ctx = mergeContext(ctx, "scope: " + scopeLabel);
        }

        return new StatSource(Origin.SKILL_TREE, reward.getId(), label, reward.getValue(), ctx);
    }

    @Nonnull
    private static String safeName(@Nonnull SkillReward reward) {
        String n = plain(reward.resolveNameMsg());
        // An empty resolved name falls back to the reward id so every label has text.
        return n.isEmpty() ? reward.getId() : n;
    }

    /**
     * Human-readable HP constraint on the reward — vs-target ("vs &lt;N%
     * HP" / "vs &gt;N% HP") and/or self-HP ("at full HP" / "HP &lt;N%" /
     * "HP N-M%"). Returns {@code null} when no bound is set.
     */
    @Nullable
    private static String formatHpConstraint(@Nonnull SkillReward r) {
        StringBuilder sb = new StringBuilder();
        // Vs-target side.
        if (r.getTargetHpRangeMax() < 1.0) {
            // The cast truncates, so 0.255 displays as 25 rather than 26.
            sb.append("vs <").append((int) (r.getTargetHpRangeMax() * 100)).append("% HP");
        } else if (r.getTargetHpRangeMin() > 0.0) {
            sb.append("vs >").append((int) (r.getTargetHpRangeMin() * 100)).append("% HP");
        }
        // Self-HP side.
        double selfMin = r.getSelfHpRangeMin();
        double selfMax = r.getSelfHpRangeMax();
        // Self-HP text appears only when the range is narrower than the full 0.0 to 1.0 span.
        if (selfMin > 0.0 || selfMax < 1.0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // A minimum of 1.0 or more is read as full HP regardless of the maximum, and a maximum
            // of 0.0 or less as zero HP.
            if (selfMin >= 1.0) {
                sb.append("at full HP");
            } else if (selfMax <= 0.0) {
                sb.append("at 0 HP");
            } else if (selfMin > 0.0 && selfMax < 1.0) {
                sb.append("HP ").append((int) (selfMin * 100)).append("-").append((int) (selfMax * 100)).append("%");
            } else if (selfMin > 0.0) {
                sb.append("HP >").append((int) (selfMin * 100)).append("%");
            } else {
                sb.append("HP <").append((int) (selfMax * 100)).append("%");
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Compact description of a mastery {@link ModifierCondition}, or
     * {@code null} when the condition is absent, unconditional or describes
     * nothing.
     */
    @Nullable
    private static String describeCondition(@Nullable ModifierCondition c) {
        // The UNCONDITIONAL instance is compared by identity, so an equal but distinct condition
        // object is still described field by field.
        if (c == null || c == ModifierCondition.UNCONDITIONAL) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Formatting mirrors formatHpConstraint so tree and mastery rows read alike; the same
        // truncation and precedence rules apply.
        if (c.targetHpMax < 1.0) {
            sb.append("vs <").append((int) (c.targetHpMax * 100)).append("% HP");
        } else if (c.targetHpMin > 0.0) {
            sb.append("vs >").append((int) (c.targetHpMin * 100)).append("% HP");
        }
        if (c.selfHpMin > 0.0 || c.selfHpMax < 1.0) {
            if (sb.length() > 0) sb.append(", ");
            if (c.selfHpMin >= 1.0) {
                sb.append("at full HP");
            } else if (c.selfHpMax <= 0.0) {
                sb.append("at 0 HP");
            } else if (c.selfHpMin > 0.0 && c.selfHpMax < 1.0) {
                sb.append("HP ").append((int) (c.selfHpMin * 100)).append("-")
                        .append((int) (c.selfHpMax * 100)).append("%");
            } else if (c.selfHpMin > 0.0) {
                sb.append("HP >").append((int) (c.selfHpMin * 100)).append("%");
            } else {
                sb.append("HP <").append((int) (c.selfHpMax * 100)).append("%");
            }
        }
        if (c.onCritOnly) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("on crit");
        }
        if (c.hostileOnly) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("vs hostile");
        }
        if (c.filter != null) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("filter: ").append(prettifyId(c.filter));
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** Prettify an enum-shaped id ("SOME_ID" → "Some Id"): '_' and '-'
     *  become spaces, each word is capitalized and the rest lower-cased. */
    @Nonnull
    private static String prettifyId(@Nonnull String id) {
        StringBuilder sb = new StringBuilder(id.length());
        boolean upper = true;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            // Both underscore and hyphen become spaces and reset capitalization, so
            // "fire-ball_hit" becomes "Fire Ball Hit"; consecutive separators leave consecutive
            // spaces.
            if (c == '_' || c == '-') {
                sb.append(' ');
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
                upper = false;
            }
        }
        return sb.toString();
    }

    @Nullable
    private static String mergeContext(@Nullable String a, @Nullable String b) {
        // Null and empty parts are dropped, so merging never yields a leading or trailing comma.
        if (a == null || a.isEmpty()) return b;
        if (b == null || b.isEmpty()) return a;
        return a + ", " + b;
    }

    @Nonnull
    private static String plain(@Nullable Message msg) {
        // A null message yields an empty string, which callers treat as a signal to fall back to
        // an id.
        return msg == null ? "" : MessageUtil.formatMessageToPlainString(msg.getFormattedMessage());
    }
}
