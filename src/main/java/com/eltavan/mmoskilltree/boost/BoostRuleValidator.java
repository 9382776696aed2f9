package com.eltavan.mmoskilltree.boost;

import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.validation.Finding;
import com.eltavan.mmoskilltree.asset.type.BoostRuleAsset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Static audit of the boost-rule set. Each enabled rule is checked for missing or unknown skill
 * entries, a multiplier that lifts nothing, and a missing condition (reported as info, since a
 * standing rule may be intended).
 */
public final class BoostRuleValidator {

    public static final String DOMAIN = "boost_rule";

    /** A rule carrying no skill entry lifts nothing. */
    public static final String NO_SKILLS      = "BOOST_RULE_NO_SKILLS";

    /** An entry naming no known skill, category or {@code all} lifts nothing. */
    public static final String UNKNOWN_SKILL  = "BOOST_RULE_UNKNOWN_SKILL";

    /** A multiplier of 1 or less lifts nothing. */
    public static final String NO_LIFT        = "BOOST_RULE_NO_LIFT";

    /** A rule with no condition runs all the time. */
    public static final String ALWAYS_ON      = "BOOST_RULE_ALWAYS_ON";

    private BoostRuleValidator() {}

    /** Entry point: audits the loaded rules against the known boost targets. */
    @Nonnull
    public static List<Finding> validate() {
        // Audits every merged rule, including ones rebuild leaves out as unusable.
        return audit(BoostRuleConfig.getInstance().all().values(),
                token -> BoostTarget.fromPermissionValue(token) != null);
    }

    /**
     * The audit proper, taking its rules and its knowledge of the target space explicitly.
     * {@code targetKnown} answers whether a skill-list token is a skill id, a category, or
     * {@code "all"} — the same tokens {@link BoostTarget#fromPermissionValue} accepts.
     */
    @Nonnull
    public static List<Finding> audit(@Nonnull Collection<BoostRuleAsset> rules,
                                      @Nonnull Predicate<String> targetKnown) {
        List<Finding> out = new ArrayList<>();
        for (BoostRuleAsset rule : rules) {
            // Null entries are skipped as well.
            if (rule == null || !rule.isEnabled()) continue; // disabled rules are not audited
            // A null id is reported as an empty name instead of failing.
            String id = rule.getId() == null ? "" : rule.getId();

            List<String> tokens = rule.skillTokens();
            if (tokens.isEmpty()) {
                out.add(Finding.error(DOMAIN, NO_SKILLS,
                        "boost rule '" + id + "' names no Skills, so it lifts nothing", id));
            }
            for (String token : tokens) {
                if (!targetKnown.test(token)) {
                    out.add(Finding.warning(DOMAIN, UNKNOWN_SKILL,
                            "boost rule '" + id + "' names '" + token
                                    + "', which is no skill, category or all on this server, so that entry lifts nothing", id));
                }
            }
            // Exactly 1.0 is flagged as well, because it multiplies XP by one.
            if (rule.multiplier() <= 1.0) {
                out.add(Finding.warning(DOMAIN, NO_LIFT,
                        "boost rule '" + id + "' has no Multiplier above 1, so it lifts nothing; 1.25 is a quarter more XP", id));
            }
            GateSpec requires = rule.getRequires();
            // Reported as info only, not a warning.
            if (requires == null || requires.isEmpty()) {
                out.add(Finding.info(DOMAIN, ALWAYS_ON,
                        "boost rule '" + id + "' has no Requires, so it runs all the time", id));
            }
        }
        return out;
    }
}
