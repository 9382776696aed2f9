package com.eltavan.mmoskilltree.validation;

import com.eltavan.common.achievement.asset.AchievementAssetStore;
import com.eltavan.common.currency.asset.CurrencyConfig;
import com.eltavan.common.factor.FactorCondition;
import com.eltavan.common.loot.reward.CollectingRewardKind;
import com.eltavan.common.loot.reward.RewardKinds;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.npc.NpcIdentities;
import com.eltavan.common.progress.gate.GateClause;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.quest.asset.QuestAssetStore;
import com.eltavan.common.validation.Finding;
import com.eltavan.common.validation.Severity;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModCatalog;
import com.eltavan.mmoskilltree.boost.BoostGiveLine;
import com.eltavan.mmoskilltree.command.MmoCurrencyCommand;
import com.eltavan.mmoskilltree.content.gate.GateFactors;
import com.eltavan.mmoskilltree.content.gate.GateSpecs;
import com.eltavan.mmoskilltree.content.objective.LocationTarget;
import com.eltavan.mmoskilltree.content.objective.ObjectiveSpec;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.reward.RewardSpecs;
import com.eltavan.mmoskilltree.skill.SkillLevelChannels;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.GiveCommandParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared authoring-time validation checks.
 *
 * <p> Each method appends {@link Finding}s to {@code out}. {@link #fold} copies
 * findings into a report domain, optionally escalating selected codes to
 * {@code ERROR}.
 */
public final class ValidationChecks {

    /** Finding code for a reward kind nothing on this server pays out. */
    public static final String UNKNOWN_REWARD_KIND = "UNKNOWN_REWARD_KIND";

    /** Finding code for an XP reward whose {@code amountMax} sits below its
     *  {@code amount}, so the payout never varies. */
    public static final String INVERTED_XP_AMOUNT_RANGE = "INVERTED_XP_AMOUNT_RANGE";

    /** Finding codes that can be escalated to {@code Severity.ERROR} when
     *  folding. */
    public static final Set<String> RAISE_TO_ERROR = Set.of(
            UNKNOWN_REWARD_KIND, "PASS_ONLY_REWARD_KIND");

    private ValidationChecks() {}

    // --- fold ----------------------------------------------------------------

    /**
     * Copy a {@link Finding} into {@code domain}, keeping its severity, code,
     * message and source id.
     */
    @Nonnull
    public static Finding foldOne(@Nonnull String domain, @Nonnull Finding finding) {
        return new Finding(finding.severity(), finding.code(), finding.message(),
                finding.sourceId(), domain);
    }

    /** Batch {@link #foldOne}. */
    @Nonnull
    public static List<Finding> fold(@Nonnull String domain, @Nullable Collection<Finding> findings) {
        return fold(domain, findings, Set.of());
    }

    /**
     * Batch {@link #foldOne}, escalating any finding whose code is in
     * {@code raiseToError} to {@code ERROR}. Null findings are skipped.
     */
    @Nonnull
    public static List<Finding> fold(@Nonnull String domain, @Nullable Collection<Finding> findings,
            @Nonnull Set<String> raiseToError) {
        List<Finding> out = new ArrayList<>();
        // A null collection yields an empty mutable list, never null.
        if (findings == null) return out;
        for (Finding f : findings) {
            if (f == null) continue;
            Finding folded = foldOne(domain, f);
            // Escalation replaces the severity with ERROR and keeps everything else, including the
            // new domain. Codes not in the set keep their original severity, so a finding already
            // at ERROR stays ERROR.
            out.add(raiseToError.contains(folded.code())
                    ? new Finding(Severity.ERROR, folded.code(), folded.message(),
                            folded.sourceId(), folded.domain())
                    : folded);
        }
        return out;
    }

    /** Normalize a null subject id to the empty string every check reports
     *  against. */
    @Nonnull
    private static String orBlank(@Nullable String subjectId) {
        return subjectId == null ? "" : subjectId;
    }

    // --- malformed icon ------------------------------------------------------

    /**
     * True when an author-supplied {@code icon} string is unusable: blank or
     * containing whitespace.
     *
     * @return true iff {@code icon} is present yet blank or has
     *         whitespace.
     */
    public static boolean isMalformedIcon(@Nullable String icon) {
        // An absent icon is not malformed; only a supplied but blank or whitespace-containing icon
        // counts.
        if (icon == null) return false;
        return icon.isBlank() || icon.chars().anyMatch(Character::isWhitespace);
    }

    /**
     * A {@code questKnown} predicate that also accepts quest ids the quest asset
     * store refused through its mod gate.
     */
    @Nonnull
    public static Predicate<String> questKnownOrModGateRefused(@Nonnull Predicate<String> questKnown) {
        // The store is looked up at test time, not when the predicate is built, so the predicate
        // reflects refusals recorded later.
        return questId -> questKnown.test(questId)
                || QuestAssetStore.getInstance().modGateRefused(questId);
    }

    /**
     * The achievement analogue of {@link #questKnownOrModGateRefused}: also
     * accepts achievement ids the achievement asset store refused through its
     * mod gate.
     */
    @Nonnull
    public static Predicate<String> achievementKnownOrModGateRefused(@Nonnull Predicate<String> achievementKnown) {
        return id -> achievementKnown.test(id)
                || AchievementAssetStore.getInstance().modGateRefused(id);
    }

    /**
     * The NPC analogue of {@link #questKnownOrModGateRefused}: also accepts NPC
     * ids that {@link NpcIdentities} reports as refused by a mod gate.
     */
    @Nonnull
    public static Predicate<String> npcKnownOrModGateRefused(@Nonnull Predicate<String> npcKnown) {
        return npcId -> npcKnown.test(npcId)
                || NpcIdentities.modGateRefusedNpcId(npcId);
    }

    // --- vocabulary gate (unknown skill id / unknown feature id) -------------

    /**
     * Gate validation that treats every quest, achievement and mastery-node
     * reference as declared.
     *
     * @param domain        report domain
     * @param subjectLabel  what the gate guards ("the Oak Wood zone")
     * @param subjectId     id to attribute the finding to
     * @param spec          the gate to validate, or null (no gate, nothing to
     *                      check)
     * @param skillKnown    declaration predicate over skill ids
     * @param featureKnown  declaration predicate over feature ids
     */
    public static void checkGate(
            @Nonnull List<Finding> out,
            @Nonnull String domain,
            @Nonnull String subjectLabel,
            @Nullable String subjectId,
            @Nullable GateSpec spec,
            @Nonnull Predicate<String> skillKnown,
            @Nonnull Predicate<String> featureKnown) {
        // Passing always-true predicates for quests, achievements and mastery nodes means only
        // skill, feature and unregistered-factor problems can be reported.
        checkGate(out, domain, subjectLabel, subjectId, spec,
                skillKnown, featureKnown, id -> true, id -> true, (track, node) -> true);
    }

    /**
     * Full-vocabulary gate validation over every clause of the gate: a
     * {@code quests:} requirement naming an undeclared quest, each factor this
     * mod owns, {@code quest_completed} / {@code achievement_earned} conditions
     * naming an undeclared quest or achievement, and factor ids nothing on the
     * server answers.
     *
     * @param questHas        declaration predicate over quest ids
     * @param achievementHas  declaration predicate over achievement ids
     * @param masteryNodeHas  declaration predicate over (trackId, nodeId)
     */
    public static void checkGate(
            @Nonnull List<Finding> out,
            @Nonnull String domain,
            @Nonnull String subjectLabel,
            @Nullable String subjectId,
            @Nullable GateSpec spec,
            @Nonnull Predicate<String> skillKnown,
            @Nonnull Predicate<String> featureKnown,
            @Nonnull Predicate<String> questHas,
            @Nonnull Predicate<String> achievementHas,
            @Nonnull BiPredicate<String, String> masteryNodeHas) {
        if (spec == null) return;
        // The subject id is normalized once here so that every finding from this gate carries the
        // same non-null id.
        subjectId = orBlank(subjectId);

        for (GateClause clause : gateClauses(spec)) {
            // Plain quest-id requirements: a non-blank id no quest declares
            // can never pass.
            for (String qid : clause.questsOrEmpty()) {
                // The id is trimmed before lookup, but the message shows it untrimmed so the
                // author sees exactly what was written.
                if (qid != null && !qid.isBlank() && !questHas.test(qid.trim())) {
                    out.add(Finding.warning(
                            domain,
                            "UNKNOWN_QUEST_REF",
                            subjectLabel + " requires unknown quest '" + qid
                                    + "' (the gate can never pass - typo?)",
                            subjectId));
                }
            }
            for (FactorCondition c : clause.factorsOrEmpty()) {
                // checkCondition itself reports null or blank conditions. Unlike
                // checkOwnVocabulary, the full check does not skip them.
                checkCondition(out, domain, subjectLabel, subjectId, c,
                        skillKnown, featureKnown, questHas, achievementHas, masteryNodeHas);
            }
        }
    }

    /**
     * Own-vocabulary-only gate validation: checks only the factors this mod owns
     * (feature ids, mastery nodes and skill ids). Blank or factor-less
     * conditions are skipped.
     *
     * @param masteryNodeHas declaration predicate over (trackId, nodeId) - a
     *                       {@code mastery_node} condition naming an undeclared
     *                       track or node can never pass.
     */
    public static void checkOwnVocabulary(
            @Nonnull List<Finding> out,
            @Nonnull String domain,
            @Nonnull String subjectLabel,
            @Nullable String subjectId,
            @Nullable GateSpec spec,
            @Nonnull Predicate<String> skillKnown,
            @Nonnull Predicate<String> featureKnown,
            @Nonnull BiPredicate<String, String> masteryNodeHas) {
        if (spec == null) return;
        subjectId = orBlank(subjectId);
        for (GateClause clause : gateClauses(spec)) {
            for (FactorCondition c : clause.factorsOrEmpty()) {
                // Own-vocabulary mode silently skips empty conditions. Only the full checkGate
                // reports them as UNKNOWN_FACTOR_ID.
                if (c == null || c.isBlank() || c.getFactor() == null) continue;
                checkOwnFactor(out, domain, subjectLabel, subjectId, c, skillKnown, featureKnown, masteryNodeHas);
            }
        }
    }

    /**
     * Every clause of a gate: the positive clauses plus every non-null
     * {@code not} clause, so references on either side of a negation are
     * checked.
     */
    @Nonnull
    private static List<GateClause> gateClauses(@Nonnull GateSpec spec) {
        // The list is copied before the not clauses are appended, so the list returned by
        // GateSpecs.positiveClauses is never modified.
        List<GateClause> all = new ArrayList<>(GateSpecs.positiveClauses(spec));
        for (GateClause neg : spec.notOrEmpty()) {
            if (neg != null) all.add(neg);
        }
        return all;
    }

    /**
     * Checks one condition: first as a factor this mod owns (via
     * {@link #checkOwnFactor}), then the quest / achievement id named by an
     * {@code achievement_earned} or {@code quest_completed} factor, and
     * otherwise whether the factor id is registered at all.
     */
    private static void checkCondition(
            @Nonnull List<Finding> out,
            @Nonnull String domain,
            @Nonnull String subjectLabel,
            @Nullable String subjectId,
            @Nullable FactorCondition cond,
            @Nonnull Predicate<String> skillKnown,
            @Nonnull Predicate<String> featureKnown,
            @Nonnull Predicate<String> questHas,
            @Nonnull Predicate<String> achievementHas,
            @Nonnull BiPredicate<String, String> masteryNodeHas) {
        if (cond == null || cond.isBlank() || cond.getFactor() == null) {
            // A null or empty factor entry names nothing to enforce.
            out.add(Finding.warning(
                    domain,
                    "UNKNOWN_FACTOR_ID",
                    subjectLabel + " has a factor requirement naming no factor,"
                            + " which is skipped rather than enforced",
                    subjectId));
            return;
        }
        // Owned factors stop here even when they produced no finding, so they are never checked
        // against the registry.
        if (checkOwnFactor(out, domain, subjectLabel, subjectId, cond, skillKnown, featureKnown, masteryNodeHas)) {
            return; // a factor this mod owns - fully handled
        }

        String factor = cond.getFactor();
        String param = cond.getParam();
        // The factor id is matched case-insensitively. A null param is not flagged, so a condition
        // with no id produces no finding.
        if ("ziggfreedcommon:achievement_earned".equalsIgnoreCase(factor)) {
            if (param != null && !achievementHas.test(param)) {
                out.add(Finding.warning(
                        domain,
                        "UNKNOWN_ACHIEVEMENT_REF",
                        subjectLabel + " requires unknown achievement '" + param
                                + "' (the gate can never pass - typo?)",
                        subjectId));
            }
        } else if ("ziggfreedcommon:quest_completed".equalsIgnoreCase(factor)) {
            if (param != null && !questHas.test(param)) {
                out.add(Finding.warning(
                        domain,
                        "UNKNOWN_QUEST_REF",
                        subjectLabel + " requires unknown quest '" + param
                                + "' (the gate can never pass - typo?)",
                        subjectId));
            }
        } else if (!GateFactors.registry().isRegistered(factor)) {
            // An unregistered factor id is either a typo or its providing mod
            // is not installed; either way nothing answers it and the gate stays
            // shut.
            out.add(Finding.warning(
                    domain,
                    "UNKNOWN_FACTOR_ID",
                    subjectLabel + " requires factor '" + factor
                            + "' which nothing on this server answers, so the gate"
                            + " stays shut (a typo, or the mod that provides it is"
                            + " not installed)",
                    subjectId));
        }
        // Other registered factors are accepted.
    }

    /**
     * Checks a factor this mod owns: {@code mmoskilltree:feature} (feature id),
     * {@code mmoskilltree:mastery_node} ({@code "trackId:nodeId"}) and
     * {@code hytale:stat} (skill level channel).
     *
     * @return true iff {@code cond}'s factor is one this mod owns (so no
     *         cross-provider check should run).
     */
    private static boolean checkOwnFactor(
            @Nonnull List<Finding> out,
            @Nonnull String domain,
            @Nonnull String subjectLabel,
            @Nullable String subjectId,
            @Nonnull FactorCondition cond,
            @Nonnull Predicate<String> skillKnown,
            @Nonnull Predicate<String> featureKnown,
            @Nonnull BiPredicate<String, String> masteryNodeHas) {
        String factor = cond.getFactor();
        String param = cond.getParam();
        if ("mmoskilltree:feature".equalsIgnoreCase(factor)) {
            // A null param escapes the check; only a named but undeclared feature is an error.
            if (param != null && !featureKnown.test(param)) {
                // An unknown feature id hides the feature forever, so it is an
                // error rather than a warning.
                out.add(Finding.error(
                        domain,
                        "UNKNOWN_FEATURE",
                        subjectLabel + " requires unknown feature '" + param
                                + "' (it would be hidden forever - typo?)",
                        subjectId));
            }
            return true;
        }
        if ("mmoskilltree:mastery_node".equalsIgnoreCase(factor)) {
            // The param is a single "trackId:nodeId"; one that names no track
            // and node is itself flagged.
            String trackId = GateFactors.masteryTrackOf(param);
            String nodeId = GateFactors.masteryNodeOf(param);
            // Either half failing to parse gives the format warning. The lookup runs only when
            // both track and node are present.
            if (trackId == null || nodeId == null) {
                out.add(Finding.warning(
                        domain,
                        "UNKNOWN_MASTERY_NODE_REF",
                        subjectLabel + " gates on a mastery node written as '" + param
                                + "', which names no track and node (expected 'track:node')",
                        subjectId));
            } else if (!masteryNodeHas.test(trackId, nodeId)) {
                out.add(Finding.warning(
                        domain,
                        "UNKNOWN_MASTERY_NODE_REF",
                        subjectLabel + " requires unknown mastery node '" + trackId + "/" + nodeId
                                + "' (the gate can never pass - typo?)",
                        subjectId));
            }
            return true;
        }
        if ("hytale:stat".equalsIgnoreCase(factor)) {
            String skillId = SkillLevelChannels.skillIdOf(param);
            // A param from which SkillLevelChannels extracts no skill id is accepted without a
            // finding, for example a stat channel that is not a skill level.
            if (skillId != null && !skillKnown.test(skillId)) {
                out.add(Finding.warning(
                        domain,
                        "UNKNOWN_SKILL_ID",
                        subjectLabel + " requires unknown skill '" + skillId
                                + "' (the gate can never pass - typo?)",
                        subjectId));
            }
            return true;
        }
        // Returning false tells checkCondition to go on to the quest, achievement and registry
        // checks.
        return false; // a cross-provider factor
    }

    // --- objective spec ------------------------------------------------------

    /**
     * Validate a list of {@link ObjectiveSpec}s without the quest-only checks: a
     * REACH_LOCATION target that does not parse is an error.
     */
    public static void checkObjectiveSpecs(
            @Nonnull List<Finding> out,
            @Nonnull String domain,
            @Nonnull String subjectLabel,
            @Nullable String subjectId,
            @Nonnull List<ObjectiveSpec> specs) {
        checkObjectiveSpecs(out, domain, subjectLabel, subjectId, specs, false);
    }

    /**
     * Validate a list of {@link ObjectiveSpec}s. With {@code questSurface} the
     * objectives are quest objectives: a type with no quest producer can never
     * progress, and an amount beyond int range truncates.
     *
     * @param questSurface true when these objectives become quest objectives -
     *        enables the NO_QUEST_PRODUCER error and the amount-overflow warning
     */
    public static void checkObjectiveSpecs(
            @Nonnull List<Finding> out,
            @Nonnull String domain,
            @Nonnull String subjectLabel,
            @Nullable String subjectId,
            @Nonnull List<ObjectiveSpec> specs,
            boolean questSurface) {
        subjectId = orBlank(subjectId);
        for (ObjectiveSpec o : specs) {
            if (o == null) continue;
            // LocationTarget.parse returning null is the only signal used for an unparseable
            // target. A non-REACH_LOCATION objective's target is never parsed here.
            if (o.type() == ObjectiveType.REACH_LOCATION && LocationTarget.parse(o.target()) == null) {
                out.add(Finding.error(
                        domain,
                        "BAD_LOCATION_TARGET",
                        subjectLabel + " has an unparseable REACH_LOCATION target '" + o.target()
                                + "' (expected x,y,z[,radius] or world:x,y,z[,radius])",
                        subjectId));
            }
            // Only quest surfaces need a quest producer. The same type may be fine where the
            // caller is not a quest, so the error is gated on questSurface.
            if (questSurface && !o.type().isQuestProducible()) {
                out.add(Finding.error(
                        domain,
                        "NO_QUEST_PRODUCER",
                        subjectLabel + " has an objective of type " + o.type().name()
                                + " which has no quest producer; it will never progress",
                        subjectId));
            }
            // ObjectiveSpec.amount() can hold values past Integer.MAX_VALUE, but quest progress is
            // int-bounded. This is only a warning because the objective still exists; it just
            // truncates. Outside a quest surface the amount is not range-checked.
            if (questSurface && o.amount() > Integer.MAX_VALUE) {
                out.add(Finding.warning(
                        domain,
                        "OBJECTIVE_AMOUNT_OVERFLOW",
                        subjectLabel + " has an objective of type " + o.type().name() + " whose amount ("
                                + o.amount() + ") exceeds the int-bounded quest progress range;"
                                + " it will truncate",
                        subjectId));
            }
        }
    }

    // --- limits --------------------------------------------------------------

    /**
     * Validate purchase / grant limits: negative limits, and limitPerDay
     * exceeding a finite limitTotal.
     */
    public static void checkLimits(
            @Nonnull List<Finding> out,
            @Nonnull String domain,
            @Nonnull String subjectLabel,
            @Nullable String subjectId,
            int limitPerDay,
            int limitTotal) {
        subjectId = orBlank(subjectId);
        // Either limit being negative produces a single LIMIT_SANITY warning, not one per field.
        if (limitPerDay < 0 || limitTotal < 0) {
            out.add(Finding.warning(domain, "LIMIT_SANITY", subjectLabel + " has a negative purchase limit", subjectId));
        }
        // A limitTotal of 0 is treated as unlimited and skips this comparison. For example,
        // limitPerDay 5 with limitTotal 3 is flagged, but 5 with 0 is not. Negative values were
        // already reported above and may report twice.
        if (limitTotal > 0 && limitPerDay > limitTotal) {
            out.add(Finding.warning(
                    domain,
                    "LIMIT_SANITY",
                    subjectLabel + " has limitPerDay (" + limitPerDay + ") above limitTotal (" + limitTotal + ")",
                    subjectId));
        }
    }

    // --- rewards -------------------------------------------------------------

    /** A {@code displayName} that bakes in an amount/quantity ({@code "+25 XP"},
     *  {@code "+1 Millstone"}, {@code "2.0x Potions"}) the renderer also appends,
     *  so the line double-renders and is English-only. */
    private static final Pattern BAKED_AMOUNT_DISPLAY =
            Pattern.compile("^(\\+\\d|\\d+(\\.\\d+)?x \\S|\\d+ \\S)");

    /**
     * Validate a list of {@link RewardSpec} reward grants: kinds nothing pays
     * out, Currency rewards naming a missing currency, malformed Skill Lamp
     * rewards, unresolved ability mods, opaque or positional {@code Command}
     * rewards, XP rewards to non-active skills or with an inverted amount range,
     * and any {@code displayName} that bakes in an amount.
     *
     * @param currencyHas declaration predicate over currency ids, used to warn
     *        when a Currency reward names a currency that does not exist
     */
    public static void checkRewards(
            @Nonnull List<Finding> out,
            @Nonnull String domain,
            @Nonnull String subjectLabel,
            @Nullable String subjectId,
            @Nonnull List<RewardSpec> rewards,
            @Nonnull Predicate<String> currencyHas) {
        subjectId = orBlank(subjectId);
        for (RewardSpec r : rewards) {
            String kind = RewardSpecs.kindOf(r);
            // This check runs for every reward, including ones whose kind later matches a specific
            // branch below. An unpayable kind can therefore also collect kind-specific findings.
            if (!RewardSpecs.isPayable(kind)) {
                // Prefer the shared registry's site warning; fall back to
                // UNKNOWN_REWARD_KIND when it has none.
                Finding passOnly = CollectingRewardKind.siteWarning(domain, RewardKinds.shared(),
                        kind, subjectLabel + " Rewards", subjectId);
                // The site warning from the shared registry takes priority. UNKNOWN_REWARD_KIND is
                // emitted only when it returns null, so each reward gets at most one kind finding.
                out.add(passOnly != null ? passOnly : Finding.warning(
                        domain,
                        UNKNOWN_REWARD_KIND,
                        subjectLabel + " has a '" + kind + "' reward, which nothing on this server pays out"
                                + " (a typo, or the mod that provides that reward kind is not installed)",
                        subjectId));
            }
            if (RewardSpecs.isKind(r, "Currency")) {
                String cid = RewardSpecs.currencyId(r);
                // A currency counts as known if either the declaration predicate accepts it or
                // CurrencyConfig refused it through its mod gate. A mod-gate refusal is
                // deliberate, not a typo.
                if (cid != null && !cid.isBlank() && !currencyHas.test(cid)
                        && !currencyModGateRefused(cid)) {
                    out.add(Finding.warning(
                            domain,
                            "MISSING_REWARD_CURRENCY",
                            subjectLabel + " rewards currency '" + cid + "' which does not exist",
                            subjectId));
                }
            }
            if (RewardSpecs.isKind(r, "Mmo_Lamp")) {
                // A non-null refusal reason means the lamp cannot pay at all. In that case the
                // unknown-skill pool check is skipped, so a broken lamp reports one error, not an
                // error plus warnings.
                String lampError = RewardSpecs.refusalReason(r);
                if (lampError != null) {
                    out.add(Finding.error(
                            domain,
                            "MALFORMED_LAMP_REWARD",
                            subjectLabel + " has a Skill Lamp reward that cannot pay out: " + lampError,
                            subjectId));
                } else {
                    // A skill pool entry naming an unknown skill is never
                    // offered by the picker.
                    for (String bad : RewardSpecs.lampPool(r).unknownSkills()) {
                        out.add(Finding.warning(
                                domain,
                                "UNKNOWN_LAMP_SKILL",
                                subjectLabel + " has a Skill Lamp reward naming '" + bad
                                        + "', which is no skill on this server, so its picker"
                                        + " never offers it",
                                subjectId));
                    }
                }
            }

            // An ability mod grant whose id does not resolve in AbilityModCatalog
            // grants nothing.
            if (RewardSpecs.isKind(r, "Mmo_Ability_Mod")) {
                String mintId = RewardSpecs.modId(r);
                // A null mod id is reported with the same code as an unresolved one; the message
                // then prints 'null'.
                if (mintId == null
                        || AbilityModCatalog.getInstance().get(mintId) == null) {
                    out.add(Finding.error(
                            domain,
                            "MISSING_REWARD_ABILITY_MOD",
                            subjectLabel + " rewards ability mod '" + mintId
                                    + "' which does not resolve in AbilityModCatalog"
                                    + " (unregistered AbilityModAsset id, or the pack shipping it isn't loaded)",
                            subjectId));
                }
            }
            // The warning fires only when no title or name is given and none of the three
            // recognizers (give, currency-give, boost-give) accepts the command. The recognizers
            // are run in that order, so a give line short-circuits the rest.
            if (RewardSpecs.isKind(r, "Command")
                    && RewardSpecs.titleKey(r) == null
                    && RewardSpecs.displayName(r) == null
                    && !GiveCommandParser.isGiveCommand(RewardSpecs.command(r))
                    && MmoCurrencyCommand.parseGiveCommand(RewardSpecs.command(r)) == null
                    && BoostGiveLine.parse(RewardSpecs.command(r)) == null) {
                // Give, currency-give and boost-give lines are recognized; any
                // other command without a title or name shows as raw text.
                out.add(Finding.warning(
                        domain,
                        "OPAQUE_COMMAND_REWARD",
                        subjectLabel + " has a COMMAND reward with no titleKey/displayName;"
                                + " its card would show the raw command '" + RewardSpecs.command(r) + "'",
                        subjectId));
            }
            if (RewardSpecs.isKind(r, "Command")
                    && GiveCommandParser.usesPositionalQuantity(RewardSpecs.command(r))) {
                out.add(Finding.warning(
                        domain,
                        "POSITIONAL_GIVE_QUANTITY",
                        subjectLabel + " has a /give reward with a positional quantity ('"
                                + RewardSpecs.command(r) + "'); Hytale's give command only accepts"
                                + " --quantity=N. This mod rewrites the line before running it, so the"
                                + " reward still pays out, but write it as --quantity=N so it also"
                                + " means what it says anywhere else",
                        subjectId));
            }
            if (RewardSpecs.isKind(r, "Command")
                    && (usesPositionalArgs(RewardSpecs.command(r), "mmoboost", "boost")
                        || usesPositionalArgs(RewardSpecs.command(r), "mmocurrency", "currency"))) {
                // mmoboost / mmocurrency optional args bind only from the --name=value
                // form; a bare value in the arg tail matches no named arg.
                out.add(Finding.warning(
                        domain,
                        "POSITIONAL_COMMAND_ARGS",
                        subjectLabel + " has a command reward passing values positionally ('"
                                + RewardSpecs.command(r) + "'); optional args bind only as"
                                + " --name=value (e.g. --args=a|b|c), so the command would fail at dispatch",
                        subjectId));
            }

            // XP and boost token rewards must name an active skill (or "ALL").
            if (RewardSpecs.isKind(r, "Mmo_Xp") || RewardSpecs.isKind(r, "Mmo_Boost_Token")) {
                String sk = RewardSpecs.skill(r);
                // "ALL" is accepted case-insensitively as a wildcard and is never looked up. A
                // null skill is skipped rather than flagged.
                if (sk != null
                        && !sk.equalsIgnoreCase("ALL")
                        && !SkillRegistry.getInstance().isActiveSkill(sk)) {
                    out.add(Finding.warning(
                            domain,
                            "NON_ACTIVE_REWARD_SKILL",
                            subjectLabel + " grants " + kind + " XP to skill '" + sk
                                    + "' which is not an active skill; its name may resolve for"
                                    + " display but it earns no XP / is not in the tree (typo, or"
                                    + " a name-only skill like COOKING?)",
                            subjectId));
                }
            }

            // An amountMax below amount means the payout never varies.
            if (RewardSpecs.isKind(r, "Mmo_Xp")) {
                Integer max = RewardSpecs.amountMax(r);
                // amount(r) is auto-unboxed or primitive; max is a boxed Integer, so the null
                // check must come first. For example, amount 50 with amountMax 20 warns. amountMax
                // equal to amount does not warn, because that range is intentionally fixed.
                if (max != null && max < RewardSpecs.amount(r)) {
                    out.add(Finding.warning(
                            domain,
                            INVERTED_XP_AMOUNT_RANGE,
                            subjectLabel + " has an XP reward with an amountMax of " + max
                                    + " below its amount of " + RewardSpecs.amount(r)
                                    + ", so the payout never varies. Raise amountMax, or remove it.",
                            subjectId));
                }
            }

            String dn = RewardSpecs.displayName(r);
            // find() with a ^-anchored pattern only tests the start of the name. "+25 XP", "2.0x
            // Potions" and "3 Logs" match, but "Logs x3" does not. A bare number followed by
            // whitespace is enough to match the "\d+ \S" branch.
            if (dn != null && BAKED_AMOUNT_DISPLAY.matcher(dn).find()) {
                out.add(Finding.warning(
                        domain,
                        "BAKED_AMOUNT_DISPLAY",
                        subjectLabel + " reward displayName '" + dn + "' bakes in an amount/quantity;"
                                + " the renderer adds amounts itself, so the line double-renders and stays"
                                + " English-only. Drop the displayName (the line auto-renders localized) or"
                                + " use a nameKey",
                        subjectId));
            }
        }
    }

    /**
     * True when {@code id} (trimmed and lowercased) is a currency that
     * {@code CurrencyConfig} refused through its mod gate.
     */
    private static boolean currencyModGateRefused(@Nonnull String id) {
        // The id is trimmed and lowercased with Locale.ROOT before lookup. The map is therefore
        // expected to hold lowercase keys, and the lookup does not depend on the JVM locale.
        return CurrencyConfig.getInstance()
                .modGateRefused().containsKey(id.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * True when a command whose base name is one of {@code baseNames} passes an
     * argument token after its verb that does not begin with {@code --}.
     */
    private static boolean usesPositionalArgs(@Nullable String command, @Nonnull String... baseNames) {
        if (command == null) return false;
        String c = command.trim();
        if (c.startsWith("/")) c = c.substring(1);
        // Split on runs of whitespace, so "/mmoboost give  x" yields ["mmoboost", "give", "x"].
        // Index 0 is the base name and index 1 the verb; only tokens from index 2 onward are
        // judged. The leading slash was already stripped, so "/mmoboost" and "mmoboost" match
        // alike.
        String[] parts = c.split("\\s+");
        // Need a base-name plus a verb plus at least one arg token.
        if (parts.length < 3) return false;
        boolean optsIn = false;
        for (String base : baseNames) {
            if (base.equalsIgnoreCase(parts[0])) { optsIn = true; break; }
        }
        if (!optsIn) return false;
        // Tokens after "<base> <verb>": any bare value (no leading --) is a
        // positional arg.
        for (int i = 2; i < parts.length; i++) {
            // The first bare token is enough to flag the line. For example "mmocurrency give Bob
            // gold 5" is flagged at "Bob", while "mmocurrency give --args=Bob|gold|5" has no bare
            // token and passes.
            if (!parts[i].startsWith("--")) return true;
        }
        return false;
    }

}
