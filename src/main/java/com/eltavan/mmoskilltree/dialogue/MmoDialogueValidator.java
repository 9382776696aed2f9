package com.eltavan.mmoskilltree.dialogue;

import com.eltavan.common.dialogue.asset.DialogueAssetStore;
import com.eltavan.common.dialogue.schema.DialogueNode;
import com.eltavan.common.dialogue.schema.DialogueOption;
import com.eltavan.common.dialogue.schema.DialogueStart;
import com.eltavan.common.dialogue.schema.NpcDialogue;
import com.eltavan.common.dialogue.type.DialogueAction;
import com.eltavan.common.factor.FactorCondition;
import com.eltavan.common.objectives.dialogue.DialogueAudit;
import com.eltavan.common.objectives.dialogue.RequiresDialogueCondition;
import com.eltavan.common.progress.gate.GateClause;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.validation.Finding;
import com.eltavan.common.validation.ValidationReport;
import com.eltavan.mmoskilltree.config.QuestConfig;
import com.eltavan.mmoskilltree.content.gate.MmoFeatures;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.validation.ContentAudit;
import com.eltavan.mmoskilltree.validation.ValidationChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * MMO dialogue audit glue. The conversation checks come from [DialogueAudit] and the
 * shared gate checks from [ValidationChecks]; this class feeds them MMO's real quest,
 * skill and feature sets and adds the MMO-domain findings:
 * <ul>
 * <li><b>UNKNOWN_QUEST_ID</b> - a 'CompleteQuest' names a quest id with no entry in [QuestConfig].</li>
 * <li><b>ACTION_MISSING_QUEST</b> - a 'CompleteQuest' names no quest at all.</li>
 * <li><b>REWARD_UNPARSEABLE</b> (error) - a 'Reward' action without a usable Reward object.</li>
 * <li><b>REWARD_ACTION_DEPRECATED</b> / <b>RUN_COMMAND_DEPRECATED</b> - deprecated paying actions.</li>
 * </ul>
 * <p>
 * The whole sweep runs inside a fault boundary (see 'validate()'): any internal throw
 * logs one brief line and degrades to an empty report.
 */
public final class MmoDialogueValidator {

    static final String DOMAIN = "dialogue";

    private MmoDialogueValidator() {
    }

    /**
     * Audit the live registry against the real engine, quest, skill and feature sets. Never throws -
     * a defective sweep self-catches and degrades to an empty report.
     */
    @Nonnull
    public static List<Finding> validate() {
        try {
            return validate(
                    DialogueAssetStore.getInstance().dialogues().values(),
                    id -> QuestConfig.getInstance().getQuest(id) != null,
                    SkillRegistry.getInstance()::isKnownSkill,
                    MmoFeatures::known);
        } catch (Throwable t) {
            try {
                SafeLog.warn("Dialogue validation aborted: " + t.getMessage());
            } catch (Throwable ignored) {
            }
            return new ArrayList<>();
        }
    }

    /**
     * Dependency-free core, unit-testable with fake registries. The conversation sweep is
     * [DialogueAudit]'s (fed the real [MmoDialogueEngine], the quest probe, and the gated-off test);
     * then every action's quest reference resolves through [ValidationChecks], which also accepts
     * a quest a mod gate refused; then every own-vocabulary condition (a 'RequiresDialogue' guard's
     * gate, a beat's conditions) is checked against the skill and feature sets. Injected options are
     * skipped, and the actions of gated-off options are not checked.
     */
    @Nonnull
    public static List<Finding> validate(@Nonnull Collection<NpcDialogue> dialogues,
                                          @Nonnull Predicate<String> questKnown,
                                          @Nonnull Predicate<String> skillKnown,
                                          @Nonnull Predicate<String> featureKnown) {
        // The conversation findings come first, folded under the dialogue domain, so the domain
        // checks below only append to this mutable copy.
        List<Finding> out = new ArrayList<>(ValidationChecks.fold(DOMAIN,
                DialogueAudit.auditConversations(dialogues, MmoDialogueEngine.engine(), questKnown,
                        MmoDialogueValidator::gatedOff)));

        // Quest references from actions also pass when a mod gate refused the quest, while the
        // conversation audit above was given the plain quest probe.
        Predicate<String> questResolves = ValidationChecks.questKnownOrModGateRefused(questKnown);
        for (NpcDialogue dialogue : dialogues) {
            // Runs over the same collection the conversation audit already walked, so a dialogue
            // can yield findings from both passes.
            checkDomainRefs(out, dialogue, questResolves, skillKnown, featureKnown);
        }
        return out;
    }

    private static void checkDomainRefs(List<Finding> out, NpcDialogue dialogue,
                                        Predicate<String> questKnown, Predicate<String> skillKnown,
                                        Predicate<String> featureKnown) {
        String id = dialogue.getId();

        for (Map.Entry<String, DialogueNode> nodeEntry : dialogue.getNodes().entrySet()) {
            String nodeId = nodeEntry.getKey();
            DialogueNode node = nodeEntry.getValue();
            for (int i = 0; i < node.getOptions().size(); i++) {
                DialogueOption option = node.getOptions().get(i);
                // An option injected from elsewhere is skipped entirely: no vocabulary,
                // deprecation or quest checks, and its index still counts toward the option
                // numbers in messages.
                if (option.getInjectedBy() != null) {
                    continue;
                }
                // The option index here is its position in the node's full list, injected options
                // included, so messages match the authored order.
                String where = "node '" + nodeId + "' option " + i;
                // Conditions and deprecated actions are checked even on a gated-off option; only
                // the quest and Reward checks below are skipped for it.
                checkOwnVocabulary(out, id, where, option.getConditions(), skillKnown, featureKnown);
                checkDeprecated(out, id, where, option.getActions());
                // a gated-off line never reaches the player, so its actions are not checked
                if (gatedOff(option)) {
                    continue;
                }
                for (DialogueAction action : option.getActions()) {
                    checkAction(out, id, where, action, questKnown);
                }
            }
        }

        // The start beats: only their conditions and deprecated actions are checked.
        DialogueStart start = dialogue.getStart();
        // Beats get only vocabulary and deprecation checks, so a CompleteQuest or broken Reward in
        // a start beat draws no quest or parse finding.
        checkBeats(out, id, "Start First", start.first(), skillKnown, featureKnown);
        checkBeats(out, id, "Start Then", start.then(), skillKnown, featureKnown);
    }

    /**
     * True when the option carries a 'RequiresDialogue' guard whose gate requires a known
     * feature that is currently unavailable.
     */
    private static boolean gatedOff(@Nonnull DialogueOption option) {
        for (com.eltavan.common.dialogue.type.DialogueCondition c : option.getConditions()) {
            // Only RequiresDialogue guards count; any other condition type never gates an option
            // off.
            if (c instanceof RequiresDialogueCondition.Block block && gatedOff(block.getRequires())) {
                return true;
            }
        }
        return false;
    }

    private static boolean gatedOff(@Nonnull GateSpec g) {
        if (requiresUnavailableFeature(g)) {
            return true;
        }
        // The top-level gate is tested first, then each allOf clause; one unavailable feature
        // anywhere is enough, and null clauses are skipped.
        for (GateClause clause : g.allOfOrEmpty()) {
            if (clause != null && requiresUnavailableFeature(clause)) {
                return true;
            }
        }
        return false;
    }

    // purposely conservative: only a STATED require for a KNOWN feature that is currently
    // unavailable. Any other shape (none, unknown factor, blank feature) stays open.
    private static boolean requiresUnavailableFeature(@Nonnull GateClause clause) {
        for (FactorCondition condition : clause.factorsOrEmpty()) {
            if (condition != null && "mmoskilltree:feature".equals(condition.getFactor())) {
                String featureId = condition.getParam();
                // Unknown or blank feature ids fall through as open, so a typo never hides an
                // option's actions from the quest checks; the typo itself is reported by the
                // vocabulary check.
                if (featureId != null && !featureId.isBlank()
                        && MmoFeatures.known(featureId) && !MmoFeatures.available(featureId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void checkBeats(List<Finding> out, String dialogueId, String section,
                                   List<DialogueStart.Beat> beats, Predicate<String> skillKnown,
                                   Predicate<String> featureKnown) {
        for (DialogueStart.Beat beat : beats) {
            // Null beats are skipped rather than reported.
            if (beat == null) continue;
            checkOwnVocabulary(out, dialogueId, section, beat.getWhen(), skillKnown, featureKnown);
            checkDeprecated(out, dialogueId, section, beat.getActions());
        }
    }

    /**
     * Vocabulary audit for the CURRENT dialogue's own conditions: every 'RequiresDialogue'
     * guard's gate is checked against the skill and feature sets; track/node references are
     * always accepted.
     */
    private static void checkOwnVocabulary(List<Finding> out, String dialogueId, String where,
                                           List<com.eltavan.common.dialogue.type.DialogueCondition> conditions,
                                           Predicate<String> skillKnown, Predicate<String> featureKnown) {
        for (com.eltavan.common.dialogue.type.DialogueCondition c : conditions) {
            if (c instanceof RequiresDialogueCondition.Block block) {
                ValidationChecks.checkOwnVocabulary(out, DOMAIN,
                        "Dialogue '" + dialogueId + "' " + where, dialogueId, block.getRequires(),
                        skillKnown, featureKnown, (track, node) -> true);
            }
        }
    }

    /**
     * A 'CompleteQuest' must name a real quest; a 'Reward' must carry a parsed Reward object.
     */
    private static void checkAction(List<Finding> out, String dialogueId, String where,
                                    DialogueAction action, Predicate<String> questKnown) {
        if (action instanceof MmoDialogueActions.CompleteQuest complete) {
            checkQuestRef(out, dialogueId, where, "CompleteQuest", complete.getQuest(), questKnown);
        } else if (action instanceof MmoDialogueActions.RewardGrant reward) {
            // a Reward with a missing or unparsed body pays nothing
            if (!reward.hasReward()) {
                out.add(Finding.error(DOMAIN, "REWARD_UNPARSEABLE", "Dialogue '" + dialogueId
                        + "' " + where + " Reward action has no Reward object", dialogueId));
            } else if (reward.getReward() == null) {
                out.add(Finding.error(DOMAIN, "REWARD_UNPARSEABLE", "Dialogue '" + dialogueId
                        + "' " + where + " Reward object failed to parse", dialogueId));
            }
        }
    }

    /**
     * 'RunCommand' and 'Reward' are deprecated in favour of 'Grant'; each use draws a warning.
     */
    private static void checkDeprecated(List<Finding> out, String dialogueId, String where,
                                        @Nullable List<DialogueAction> actions) {
        // A null action list is treated as empty, with no finding.
        if (actions == null) return;
        for (DialogueAction action : actions) {
            // A Reward action draws this warning wherever it appears, and on an option it may also
            // draw a REWARD_UNPARSEABLE error from the action check.
            if (action instanceof MmoDialogueActions.RewardGrant) {
                out.add(Finding.warning(DOMAIN, "REWARD_ACTION_DEPRECATED", "Dialogue '" + dialogueId
                        + "' " + where + " pays through Reward, which is deprecated and will be"
                        + " removed: pay through Grant instead,"
                        + " its entries in the quest Rewards shape (a Kind plus its Params), and"
                        + " give the line a Once to pay it one time", dialogueId));
            } else if (action instanceof MmoDialogueActions.RunCommand) {
                out.add(Finding.warning(DOMAIN, "RUN_COMMAND_DEPRECATED", "Dialogue '" + dialogueId
                        + "' " + where + " runs a command through RunCommand (or its Run shorthand),"
                        + " which is deprecated and will be removed: use Grant with a Command row"
                        + " instead, {\"Kind\": \"Command\", \"Params\": {\"Command\": \"...\"}},"
                        + " and give the line a Once to run it one time", dialogueId));
            }
        }
    }

    private static void checkQuestRef(List<Finding> out, String dialogueId, String where,
                                      String actionName, String questId, Predicate<String> questKnown) {
        // Null and blank quest ids both count as missing, and the known-quest probe is then not
        // consulted.
        if (questId == null || questId.isBlank()) {
            out.add(Finding.warning(DOMAIN, "ACTION_MISSING_QUEST",
                    "Dialogue '" + dialogueId + "' " + where + " " + actionName + " has no Quest", dialogueId));
            return;
        }
        if (!questKnown.test(questId)) {
            out.add(Finding.warning(DOMAIN, "UNKNOWN_QUEST_ID",
                    "Dialogue '" + dialogueId + "' " + where + " references unknown quest '" + questId + "'", dialogueId));
        }
    }

    /** Summary line for the dialogue findings. */
    @Nonnull
    public static String summarize(@Nonnull List<Finding> findings) {
        return ValidationReport.summarize(ContentAudit.labelOf(DOMAIN), findings);
    }

    /** Problem count of the findings (see [ValidationReport#problemCount]). */
    public static int problemCount(@Nonnull List<Finding> findings) {
        return ValidationReport.problemCount(findings);
    }

    /** Runs the audit and logs its findings under the dialogue domain. */
    public static void runAndLog() {
        ContentAudit.logDomain(DOMAIN, validate());
    }

}
