package com.eltavan.mmoskilltree.world;

import com.eltavan.common.validation.Finding;
import com.eltavan.common.validation.ValidationReport;
import com.eltavan.mmoskilltree.config.WorldRulesConfig;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.validation.ContentAudit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Cross-reference checks for the world rules against the {@link SkillRegistry} skill ids. A stale
 * skill id after a skill is renamed/removed would otherwise load clean and silently stand for
 * nothing. Warnings only.
 *
 * <h3>What it checks</h3>
 * <ul>
 *   <li>Every disabled and allow-listed skill id names a known skill.</li>
 *   <li>No skill is both allow-listed and disabled.</li>
 *   <li>No rule matches nothing positively — empty {@code Match} <em>and</em> empty
 *       {@code GameplayConfig} leaves no axis to match on, so the rule applies to no world.</li>
 *   <li>No two rules target the same worlds — only one wins, so the overlap is almost certainly
 *       unintended.</li>
 * </ul>
 *
 * <p>Pure: the comparison logic takes the entries plus a skill-id predicate, so it can be driven
 * with plain data. {@link #validate()} reads the loaded config.
 */
public final class WorldRulesValidator {

    static final String DOMAIN = "world_rules";

    private WorldRulesValidator() {}

    /** Validates the loaded world-rules config. Returns findings; never throws. */
    @Nonnull
    public static List<Finding> validate() {
        try {
            // The skill check reads the registry live, so validation has to run after skills are
            // registered or every id reports unknown.
            return validate(WorldRulesConfig.getInstance().getRules().values(),
                    SkillRegistry.getInstance()::isKnownSkill);
        } catch (Throwable t) {
            SafeLog.warn("World-rules validation aborted: " + t.getMessage());
            // Any failure, including a config or registry that is not ready, yields an empty list
            // instead of propagating, so startup continues.
            return new ArrayList<>();
        }
    }

    /** Pure core: validates {@code rules} against the known-skill predicate {@code skillKnown}. */
    @Nonnull
    public static List<Finding> validate(@Nonnull Collection<WorldRulesMatcher.Entry> rules,
            @Nonnull Predicate<String> skillKnown) {
        List<Finding> out = new ArrayList<>();
        Map<String, String> seenScope = new HashMap<>();

        for (WorldRulesMatcher.Entry e : rules) {
            // Blank ids are shown as "(unnamed)" in messages, but the finding still carries the
            // raw id.
            String id = e.id.isBlank() ? "(unnamed)" : e.id;
            String label = "World rule '" + id + "'";
            String scope = e.describeWhere();

            // A rule whose Where names no Match/GameplayConfig axis at all matches no world.
            if (e.where.hasNoPositiveAxis()) {
                out.add(Finding.warning(DOMAIN, "EMPTY_WHERE", label + " has no Where axis to match"
                        + " on (Match and GameplayConfig are both empty), so it applies to no world",
                        id));
            }

            // Two rules claiming the same scope: only one of them can apply.
            String prior = seenScope.putIfAbsent(scope.toLowerCase(Locale.ROOT), id);
            if (prior != null) {
                out.add(Finding.warning(DOMAIN, "DUPLICATE_WHERE", label + " targets the same worlds"
                        + " as rule '" + prior + "' (" + scope + "); only one will apply to a"
                        + " matching world", id));
            }

            // A stale skill id in this rule's disabled-skills list quietly stops its restriction.
            for (String skillId : e.rules.disabledSkillsLower()) {
                if (!skillKnown.test(skillId)) {
                    out.add(Finding.warning(DOMAIN, "UNKNOWN_DISABLED_SKILL", label + " disables unknown"
                            + " skill '" + skillId + "'", id));
                }
            }
            // Mirror of the above for the allow-list: an unknown id here means the skill it was meant
            // to permit stays unavailable.
            for (String skillId : e.rules.enabledSkillsLower()) {
                if (!skillKnown.test(skillId)) {
                    out.add(Finding.warning(DOMAIN, "UNKNOWN_ENABLED_SKILL",
                            label + " allow-lists unknown skill '" + skillId + "'", id));
                } else if (e.rules.disabledSkillsLower().contains(skillId)) {
                    out.add(Finding.warning(DOMAIN, "CONFLICTING_SKILL",
                            label + " lists skill '" + skillId
                                    + "' in both EnabledSkills and DisabledSkills (it stays disabled)", id));
                }
            }
        }
        return out;
    }

    @Nonnull
    public static String summarize(@Nonnull List<Finding> findings) {
        return ValidationReport.summarize(ContentAudit.labelOf(DOMAIN), findings);
    }

    public static int problemCount(@Nonnull List<Finding> findings) {
        return ValidationReport.problemCount(findings);
    }

    /** Startup entry point: validate world rules and log the summary. */
    public static void runAndLog() {
        ContentAudit.logDomain(DOMAIN, validate());
    }
}
