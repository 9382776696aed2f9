package com.eltavan.mmoskilltree.skilltree;

import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.eltavan.common.validation.Finding;
import com.eltavan.mmoskilltree.ability.damage.DamageSchools;
import com.eltavan.mmoskilltree.config.SkillTreeConfig;
import com.eltavan.mmoskilltree.skill.SkillRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Content validation for the {@link SkillRewardType#SCHOOL_RESIST} (Damage Schools) reward catalog:
 *
 * <ul>
 *   <li><b>{@code SCHOOL_RESIST} target resolves to a roster school</b> — the reward's target must
 *       canonicalize ({@link DamageSchools#canonicalSchool}) to one of the roster schools. (WARN.)
 *   <li><b>The school's cause resolves</b> — the backing {@code DamageCause} must be in the store. (WARN.)
 *   <li><b>Value range</b> — each reward value must lie in {@code (0,1]}. (WARN.)
 *   <li><b>No cumulative resist reaches the cap</b> — a school whose summed resistance reaches
 *       {@link SchoolResistStats#maxPercent()} floors damage at 0. (WARN.)
 *   <li><b>No ancestor-school overlap</b> — resisting both a cause and one of its {@code Inherits}
 *       ancestors. (WARN.)
 * </ul>
 *
 * <p>An empty list is the green signal (zero schools configured passes trivially).
 */
public final class DamageSchoolValidator {

    /** The findings domain the checks are namespaced under. */
    private static final String DOMAIN = "damage_school";

    private DamageSchoolValidator() {}

    /**
     * Validate the configured {@link SkillRewardType#SCHOOL_RESIST} catalog against the live store.
     *
     * @return findings — empty when every configured school resolves and no range/cap/ancestor edge is
     *         present; never null
     */
    @Nonnull
    public static List<Finding> validate() {
        List<Finding> out = new ArrayList<>();
        int capPercent = SchoolResistStats.maxPercent();

        Map<String, SkillReward> byId = collectSchoolResistRewards();
        if (byId.isEmpty()) {
            // Returning early skips every check, including the cap read above; the result is an
            // empty, mutable list.
            return out; // no schools configured — trivially OK
        }

        // Per-school summed resistance, and the list of targeted schools for the ancestor check.
        Map<String, Double> perSchoolAggregate = new LinkedHashMap<>();
        List<String> targetCauses = new ArrayList<>();

        for (SkillReward r : byId.values()) {
            String label = "SCHOOL_RESIST reward '" + r.getId() + "'";
            String target = r.getTargetString();

            // SCHOOL_RESIST_UNKNOWN_SCHOOL — must canonicalize to a roster school.
            String school = DamageSchools.canonicalSchool(target);
            if (school == null) {
                out.add(Finding.warning(DOMAIN, "SCHOOL_RESIST_UNKNOWN_SCHOOL",
                        label + " targets '" + target + "', which is not one of the damage schools ("
                                + String.join("/", DamageSchools.ROSTER) + ") - its resist effect cannot be synthesized",
                        r.getId()));
            } else {
                // The school is recorded once per reward, so the same school can appear several
                // times; the pair loop skips equal names.
                targetCauses.add(school);
                perSchoolAggregate.merge(school, r.getValue(), Double::sum);

                // SCHOOL_RESIST_CAUSE_UNRESOLVED — the canonical school's cause must exist in the store.
                Boolean resolved = resolveCause(school);
                // A null result means the lookup threw, and no finding is raised for it.
                if (Boolean.FALSE.equals(resolved)) {
                    out.add(Finding.warning(DOMAIN, "SCHOOL_RESIST_CAUSE_UNRESOLVED",
                            label + "'s school cause '" + school + "' does not resolve in the DamageCause store",
                            r.getId()));
                }
            }

            // SCHOOL_RESIST_VALUE_RANGE — the value is a fraction; anything outside (0,1] is flagged.
            double v = r.getValue();
            // The range check runs even when the school is unknown, so one reward can raise two
            // findings.
            if (v <= 0.0 || v > 1.0) {
                out.add(Finding.warning(DOMAIN, "SCHOOL_RESIST_VALUE_RANGE",
                        label + " has value " + v + " outside (0,1] - a resist fraction must be a positive fraction (e.g. 0.05 = 5%)",
                        r.getId()));
            }
        }

        // SCHOOL_RESIST_OVERCAP — summed resistance reaches the ceiling.
        for (Map.Entry<String, Double> e : perSchoolAggregate.entrySet()) {
            // Sums are fractions compared to a whole-number percent: 0.6 + 0.45 = 1.05 gives 105 ≥
            // 100. Out-of-range values are included in the sum.
            if (e.getValue() * 100.0 >= capPercent) {
                out.add(Finding.warning(DOMAIN, "SCHOOL_RESIST_OVERCAP",
                        "Max-achievable " + e.getKey() + " resistance across all SCHOOL_RESIST nodes is "
                                + Math.round(e.getValue() * 100.0) + "% (>= " + capPercent + "%) - unclamped percent "
                                + "sums floor damage at 0 (full immunity)", e.getKey()));
            }
        }

        // SCHOOL_RESIST_ANCESTOR_OVERLAP — resisting both a cause and its Inherits-ancestor.
        for (int i = 0; i < targetCauses.size(); i++) {
            for (int j = i + 1; j < targetCauses.size(); j++) {
                String a = targetCauses.get(i);
                String b = targetCauses.get(j);
                // Pairs differing only in case count as the same school and are not checked for
                // overlap.
                if (a.equalsIgnoreCase(b)) continue;
                if (inheritsFrom(a, b) || inheritsFrom(b, a)) {
                    out.add(Finding.warning(DOMAIN, "SCHOOL_RESIST_ANCESTOR_OVERLAP",
                            "SCHOOL_RESIST content resists both '" + a + "' and '" + b + "', one an Inherits-ancestor "
                                    + "of the other - the native armor path re-computes from the ancestor entry "
                                    + "(REPLACE, not stack), a confusing overlap", a));
                }
            }
        }
        return out;
    }

    /**
     * Whether {@code childCause}'s {@code Inherits} chain (looked up in the {@link DamageCause} store,
     * up to 8 links) reaches {@code ancestorCause}. Returns {@code false} on any throwable.
     */
    private static boolean inheritsFrom(@Nonnull String childCause, @Nonnull String ancestorCause) {
        try {
            String current = childCause;
            // The depth is capped at 8 links, so an Inherits cycle ends here with false instead of
            // looping forever.
            for (int depth = 0; depth < 8; depth++) {
                DamageCause cause = DamageCause.getAssetMap().getAsset(current);
                if (cause == null) {
                    return false;
                }
                String parent = cause.getInherits();
                if (parent == null || parent.isEmpty()) {
                    return false;
                }
                // A cause is never counted as its own ancestor; only its parent links are
                // compared, ignoring case.
                if (parent.equalsIgnoreCase(ancestorCause)) {
                    return true;
                }
                current = parent;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Whether {@code causeId} resolves in the live store. {@code true}/{@code false} once determined;
     * {@code null} (skip the check) if the lookup throws.
     */
    @Nullable
    private static Boolean resolveCause(@Nonnull String causeId) {
        try {
            return DamageCause.getAssetMap().getAsset(causeId) != null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** All configured {@link SkillRewardType#SCHOOL_RESIST} rewards across every skill's tree, keyed by id. */
    @Nonnull
    private static Map<String, SkillReward> collectSchoolResistRewards() {
        Map<String, SkillReward> byId = new LinkedHashMap<>();
        SkillTreeConfig config = SkillTreeConfig.getInstance();
        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            for (SkillTreeNode node : config.getSkillTreeByName(skillId)) {
                if (node != null && node.getChoices() != null) {
                    for (SkillReward r : node.getChoices()) {
                        if (r != null && r.getType() == SkillRewardType.SCHOOL_RESIST) {
                            // putIfAbsent keeps the first reward seen for an id, so a duplicate id
                            // elsewhere in the trees is neither summed nor checked.
                            byId.putIfAbsent(r.getId(), r);
                        }
                    }
                }
            }
        }
        return byId;
    }
}
