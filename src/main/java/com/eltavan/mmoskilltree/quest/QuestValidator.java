/*
 * Produces a list of quest-content findings. The public validate turns live registries into lookup
 * predicates and an NPC id set and runs the package-level validate, which reads nothing but its
 * parameters. It then appends shared pool-schema, indicator and dialogue-completion findings. For
 * each non-bounty quest it checks rewards, objective specs, feature lifts, the requirement gate,
 * reset targets and NPC references for the giver view, the turn-in and talk targets.
 */
package com.eltavan.mmoskilltree.quest;

import com.eltavan.common.currency.asset.CurrencyConfig;
import com.eltavan.common.npc.NpcIdentities;
import com.eltavan.common.objectives.dialogue.DialogueAudit;
import com.eltavan.common.objectives.indicator.QuestIndicatorValidator;
import com.eltavan.common.objectives.runtime.ProgressionDefaults;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.gate.FeatureLift;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.quest.asset.QuestDefinition;
import com.eltavan.common.quest.asset.QuestPool;
import com.eltavan.common.quest.asset.QuestPoolValidator;
import com.eltavan.common.validation.Finding;
import com.eltavan.mmoskilltree.config.AchievementConfig;
import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.content.gate.MmoFeatures;
import com.eltavan.mmoskilltree.content.objective.ObjectiveSpec;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.mastery.MasteryTrack;
import com.eltavan.mmoskilltree.npc.MmoPlacementValidator;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.validation.ValidationChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

public final class QuestValidator {

    static final String DOMAIN = "quest";

    private QuestValidator() {
    }

    /**
     * Any throwable, including one from a config singleton, is logged, and the method returns an
     * empty list that drops findings already collected.
     */
    @Nonnull
    public static List<Finding> validate() {
        try {
            CurrencyConfig currencies = CurrencyConfig.getInstance();
            AchievementConfig achievements = AchievementConfig.getInstance();
            // A mastery node resolves only when its track exists in the mastery config and that
            // track's nodesById holds the node id; the config instance is fetched again on every
            // test.
            BiPredicate<String, String> masteryNodeHas = (trackId, nodeId) -> {
                MasteryTrack track = MasteryConfig.getInstance().getTrack(trackId);
                return track != null && track.nodesById.containsKey(nodeId);
            };
            // Every NPC id anything declares; used to check giver, turn-in and talk targets.
            Set<String> giverNpcIds = new LinkedHashSet<>(NpcIdentities.allDeclaredNpcIds());
            QuestPool pool = ProgressionDefaults.questPool();
            Collection<QuestDefinition> quests = pool.definitions().values();
            List<Finding> out = validate(quests,
                    currencies::isSpendable,
                    SkillRegistry.getInstance()::isKnownSkill,
                    MmoFeatures::known,
                    id -> pool.definition(id) != null,
                    id -> achievements.getAchievement(id) != null,
                    masteryNodeHas,
                    giverNpcIds);
            // Pool findings are folded with RAISE_TO_ERROR, while dialogue completion findings are
            // folded without that argument.
            out.addAll(ValidationChecks.fold(DOMAIN, poolFindings(pool), ValidationChecks.RAISE_TO_ERROR));
            out.addAll(ValidationChecks.fold(DOMAIN, DialogueAudit.completionFindings(pool)));
            return out;
        } catch (Throwable t) {
            SafeLog.warn("Quest validation aborted: " + t.getMessage());
            return new ArrayList<>();
        }
    }

    @Nonnull
    private static List<Finding> poolFindings(@Nonnull QuestPool pool) {
        // Seeding with the load findings keeps them in the result even when the shared audits
        // below throw.
        List<Finding> out = new ArrayList<>(ProgressionDefaults.questLoadFindings());
        try {
            out.addAll(QuestPoolValidator.validate(pool,
                    MmoQuestEngine.engine(),
                    ProgressionRuntime.gateKinds(),
                    ValidationChecks.npcKnownOrModGateRefused(MmoPlacementValidator::declaresNpcId)::test));
            out.addAll(QuestIndicatorValidator.validate(pool));
        } catch (Throwable t) {
            // Only the shared-schema and indicator output is lost here, and the method still
            // returns normally.
            SafeLog.warn("Shared-schema quest audit skipped: " + t.getMessage());
        }
        return out;
    }

    /**
     * Every registry lookup comes in as a parameter, so this overload touches no global config.
     * Findings are added in quest order, then in check order within each quest.
     */
    @Nonnull
    static List<Finding> validate(@Nonnull Collection<QuestDefinition> quests,
                                  @Nonnull Predicate<String> currencyHas,
                                  @Nonnull Predicate<String> skillKnown,
                                  @Nonnull Predicate<String> featureKnown,
                                  @Nonnull Predicate<String> questHas,
                                  @Nonnull Predicate<String> achievementHas,
                                  @Nonnull BiPredicate<String, String> masteryNodeHas,
                                  @Nonnull Set<String> giverNpcIds) {
        // The reference checks below use these wrapped predicates for quests, achievements and
        // NPCs instead of the raw lookups passed in.
        Predicate<String> questResolves = ValidationChecks.questKnownOrModGateRefused(questHas);
        Predicate<String> achievementResolves = ValidationChecks.achievementKnownOrModGateRefused(achievementHas);
        Predicate<String> giverResolves = ValidationChecks.npcKnownOrModGateRefused(giverNpcIds::contains);
        List<Finding> out = new ArrayList<>();
        for (QuestDefinition q : quests) {
            // Bounties are skipped entirely by this quest audit.
            if (MmoBounties.isBounty(q.id())) {
                continue;
            }
            Quest quest = q.quest();
            String label = "Quest '" + q.id() + "'";
            ValidationChecks.checkRewards(out, DOMAIN, label, q.id(), quest.rewards(), currencyHas);
            ValidationChecks.checkObjectiveSpecs(out, DOMAIN, label, q.id(), specsOf(quest), true);
            for (FeatureLift.Lifted lifted : q.lifted()) {
                // Only non-mod-presence lifts whose factor id equals "mmoskilltree:feature",
                // ignoring case, are checked, and an unknown feature is an error, unlike the
                // warnings for references.
                if (lifted.isModPresence() || !"mmoskilltree:feature".equalsIgnoreCase(lifted.factorId())) continue;
                if (!featureKnown.test(lifted.featureId())) {
                    out.add(Finding.error(DOMAIN, "UNKNOWN_FEATURE", label
                            + " requires unknown feature '" + lifted.featureId()
                            + "' (it would be hidden forever - typo?)", q.id()));
                }
            }
            // The gate gets the raw skill, feature and mastery lookups but the wrapped quest and
            // achievement resolvers.
            ValidationChecks.checkGate(out, DOMAIN, label, q.id(), q.requires(),
                    skillKnown, featureKnown, questResolves, achievementResolves, masteryNodeHas);
            for (String resetId : q.resetsOnComplete()) {
                // An unresolved reset id gives a warning rather than an error.
                if (!questResolves.test(resetId)) {
                    out.add(Finding.warning(DOMAIN, "UNKNOWN_QUEST_REF", label
                            + " resets unknown quest '" + resetId
                            + "' on complete (no such quest - typo?)", q.id()));
                }
            }
            // Everything after this point checks NPC ids, so an empty NPC id set skips those
            // checks for every quest while the checks above still run.
            if (giverNpcIds.isEmpty()) continue;
            String npcViewId = q.npcViewId();
            // A null or blank npcViewId is not checked.
            if (npcViewId != null && !npcViewId.isBlank() && !giverResolves.test(npcViewId)) {
                out.add(Finding.warning(DOMAIN, "UNKNOWN_GIVER_REF", label
                        + " npcViewId '" + npcViewId
                        + "' matches no npc id anything declares "
                        + "(a typo here means the quest never appears at a giver)", q.id()));
            }
            // The quest-level turn-in NPC must be a declared NPC id.
            String questTurnIn = q.turnInNpcId();
            if (questTurnIn != null && !questTurnIn.isBlank() && !giverResolves.test(questTurnIn)) {
                out.add(Finding.warning(DOMAIN, "UNKNOWN_TURNIN_GIVER", label
                        + " turnInNpcId '" + questTurnIn
                        + "' matches no npc id anything declares", q.id()));
            }
            for (ObjectiveDef o : quest.objectives()) {
                // TALK_TO_NPC keeps its target in authoredTarget; TURN_IN keeps its override in turnInLockId.
                ObjectiveType type = ObjectiveType.fromString(o.authoredKind());
                // Objectives of any other type get no NPC reference check.
                if (type == ObjectiveType.TALK_TO_NPC) {
                    String target = o.authoredTarget();
                    if (target != null && !target.isBlank() && !giverResolves.test(target)) {
                        out.add(Finding.warning(DOMAIN, "UNKNOWN_TALK_TARGET", label
                                + " objective '" + o.id() + "' TALK_TO_NPC target '" + target
                                + "' matches no npc id anything declares", q.id()));
                    }
                } else if (type == ObjectiveType.TURN_IN) {
                    String turnIn = o.turnInLockId();
                    // Skip an override equal to the already-checked quest-level turn-in so it isn't reported twice.
                    if (turnIn != null && !turnIn.isBlank()
                            && (questTurnIn == null || !turnIn.equalsIgnoreCase(questTurnIn))
                            && !giverResolves.test(turnIn)) {
                        out.add(Finding.warning(DOMAIN, "UNKNOWN_TURNIN_GIVER", label
                                + " turnInNpcId '" + turnIn
                                + "' matches no npc id anything declares", q.id()));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Maps the quest's runtime objectives back to specs. A def that
     * {@link ObjectiveSpec#fromRuntime} cannot map ({@code null}) is skipped.
     */
    @Nonnull
    private static List<ObjectiveSpec> specsOf(@Nonnull Quest quest) {
        List<ObjectiveSpec> specs = new ArrayList<>(quest.objectives().size());
        for (ObjectiveDef objective : quest.objectives()) {
            ObjectiveSpec spec = ObjectiveSpec.fromRuntime(objective);
            if (spec != null) specs.add(spec);
        }
        return specs;
    }

}
