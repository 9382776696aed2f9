/*
 * Audits NPC placement assets against quests and dialogues, adding cross-reference findings to the
 * shared placement audit. The no-argument validate gathers the npc ids that quests and dialogue
 * actions bind, then hands the overload the placements, the dialogue ids and two probes built from
 * that data. The overload makes several passes over the placements: destination ids first, then
 * the shared audit, then per-placement alias and quest-list checks, then duplicate identities,
 * then dialogues that no placement opens. The summarize, problemCount and runAndLog methods wrap
 * the resulting list for reporting under one domain tag.
 */
package com.eltavan.mmoskilltree.npc;

import com.eltavan.common.dialogue.asset.DialogueAssetStore;
import com.eltavan.common.dialogue.schema.DialogueNode;
import com.eltavan.common.dialogue.schema.DialogueOption;
import com.eltavan.common.dialogue.schema.NpcDialogue;
import com.eltavan.common.dialogue.type.DialogueAction;
import com.eltavan.common.npc.NpcDestinations;
import com.eltavan.common.npc.NpcIdentities;
import com.eltavan.common.npc.placement.asset.NpcPlacementAsset;
import com.eltavan.common.npc.placement.asset.NpcPlacementConfig;
import com.eltavan.common.npc.placement.asset.NpcPlacementValidator;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.ui.route.Destination;
import com.eltavan.common.validation.Finding;
import com.eltavan.common.validation.ValidationReport;
import com.eltavan.mmoskilltree.config.QuestConfig;
import com.eltavan.mmoskilltree.content.objective.ObjectiveSpec;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.validation.ContentAudit;
import com.eltavan.mmoskilltree.validation.ValidationChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The placement domain's audit: the shared NPC placement findings plus cross-references between
 * placements, quests and dialogues. Advisory - findings are logged, content stays loadable.
 */
public final class MmoPlacementValidator {

    /**
     * Tag put on every finding here; it is also the key for the report label and for the domain
     * logging.
     */
    static final String DOMAIN = "placement";

    /**
     * Removed, ignoring case, only from the ids that quests bind, so quest data alone never makes
     * this id count as used by content.
     */
    private static final String GIVER_SENTINEL = "giver";

    private MmoPlacementValidator() {
    }

    @Nonnull
    public static List<Finding> validate() {
        // Catches Throwable, so errors raised by the config or asset singletons also end in an
        // empty result rather than propagating.
        try {
            // npc ids any quest or dialogue action binds
            Set<String> contentNpcIds = npcIdsBoundByQuests();
            // Dialogue ids are added to the fresh set after the sentinel removal, so a dialogue
            // naming the sentinel id still counts as content use.
            contentNpcIds.addAll(npcIdsReferencedByDialogue(DialogueAssetStore.getInstance().dialogues().values()));
            // The quest probe asks QuestConfig on every call, while the content probe scans the
            // combined set once per test, ignoring case.
            return validate(
                    NpcPlacementConfig.getInstance().all().values(),
                    DialogueAssetStore.getInstance().dialogues().keySet(),
                    npcId -> !questsForNpc(npcId).isEmpty(),
                    npcId -> containsIgnoreCase(contentNpcIds, npcId));
        } catch (Throwable t) {
            // the audit is advisory: a failure is logged and yields no findings
            try { SafeLog.warn("Placement validation aborted: " + t.getMessage()); } catch (Throwable ignored) { }
            // A new mutable list, so callers may append to the result whether or not the audit
            // failed.
            return new ArrayList<>();
        }
    }

    /**
     * Used by the quest-list probe; an id counts as having quests only when this list is
     * non-empty.
     */
    private static List<Quest> questsForNpc(String npcId) {
        return QuestConfig.getInstance().getQuestsByNpcId(npcId);
    }

    /**
     * The npc ids quests bind: each quest's giver, its TurnIn locks and its TalkToNpc targets,
     * without the giver sentinel.
     */
    @Nonnull
    private static Set<String> npcIdsBoundByQuests() {
        Set<String> out = new HashSet<>();
        for (Quest quest : QuestConfig.getInstance().getAllQuests().values()) {
            // Null entries in the quest map are skipped rather than failing the whole audit.
            if (quest == null) continue;
            addIfPresent(out, quest.npcViewId());
            for (ObjectiveDef objective : quest.objectives()) {
                // Only TurnIn and TalkToNpc objectives contribute ids; every other kind resolved
                // from the authored kind adds nothing.
                ObjectiveType type = ObjectiveType.fromString(objective.authoredKind());
                if (type == ObjectiveType.TURN_IN) {
                    addIfPresent(out, objective.turnInLockId());
                } else if (type == ObjectiveType.TALK_TO_NPC) {
                    addIfPresent(out, objective.authoredTarget());
                }
            }
        }
        // Runs after all quests are read, so the sentinel is dropped however many objectives named
        // it.
        out.removeIf(id -> GIVER_SENTINEL.equalsIgnoreCase(id));
        return out;
    }

    /**
     * The npc ids the dialogue content names, read off its OpenPage (quest list) and MarkTalked
     * actions.
     */
    @Nonnull
    public static Set<String> npcIdsReferencedByDialogue(@Nonnull Collection<NpcDialogue> dialogues) {
        Set<String> out = new HashSet<>();
        for (NpcDialogue dialogue : dialogues) {
            if (dialogue == null) continue;
            for (DialogueNode node : dialogue.getNodes().values()) {
                for (DialogueOption option : node.getOptions()) {
                    for (DialogueAction action : option.getActions()) {
                        // Only OpenPage actions whose target is a quest-list destination yield an
                        // id; other page targets add nothing.
                        if (action instanceof DialogueAction.OpenPage open) {
                            addNpcIdsFromDestination(open.getTarget(), out);
                        } else if (action instanceof DialogueAction.MarkTalked talk) {
                            addIfPresent(out, talk.getTarget());
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * Adds the npc id a quest-list destination names, if it names one.
     */
    static void addNpcIdsFromDestination(@Nullable Destination destination, @Nonnull Set<String> out) {
        // The instanceof test is false for null, so a missing destination adds nothing.
        if (destination instanceof NpcDestinations.Quests quests) {
            addIfPresent(out, quests.getNpc());
        }
    }

    private static void addIfPresent(@Nonnull Set<String> out, @Nullable String id) {
        // Stored trimmed but with its case kept, so "Guard" and "guard" can both sit in the set;
        // lookups go through containsIgnoreCase.
        if (id != null && !id.isBlank()) out.add(id.trim());
    }

    private static boolean containsIgnoreCase(@Nonnull Set<String> ids, @Nullable String wanted) {
        if (wanted == null || wanted.isBlank()) return false;
        for (String id : ids) {
            // Trims the wanted value before comparing, so " guard " matches a stored "Guard".
            if (id.equalsIgnoreCase(wanted.trim())) return true;
        }
        return false;
    }

    @Nullable
    static String dialogueIdOf(@Nullable Destination destination) {
        // Only dialogue destinations yield an id; a blank dialogue name comes back as null.
        if (destination instanceof NpcDestinations.Dialogue conversation) {
            return trimToNull(conversation.getDialogue());
        }
        return null;
    }

    /**
     * Audits the given placements against the known dialogue ids and two probes: whether quests bind
     * an npc id, and whether any content uses it at all (which decides the alias check).
     */
    @Nonnull
    public static List<Finding> validate(
            @Nonnull Collection<NpcPlacementAsset> placements,
            @Nonnull Set<String> dialogueIds,
            @Nonnull Predicate<String> npcHasQuests,
            @Nonnull Predicate<String> npcIdUsedByContent) {
        // Findings are appended in pass order: shared audit, per-placement alias and quest-list
        // checks, duplicate identities, then orphaned dialogues.
        List<Finding> out = new ArrayList<>();
        // npc ids the placements' own destinations name
        Set<String> npcIdsInDestinations = new HashSet<>();
        // Collected in a separate pass first, so an alias on one placement counts as live even
        // when only a later placement's destination names it.
        for (NpcPlacementAsset placement : placements) {
            if (placement != null && placement.getInteract() != null) {
                addNpcIdsFromDestination(placement.getInteract().destination(), npcIdsInDestinations);
            }
        }
        // the shared placement grammar's own findings
        out.addAll(ValidationChecks.fold(DOMAIN, NpcPlacementValidator.audit(placements)));
        // Stored lower-cased so that the orphan-dialogue pass can match the ids ignoring case.
        Set<String> referencedDialogues = new HashSet<>();
        for (NpcPlacementAsset placement : placements) {
            if (placement == null || placement.getId() == null) continue;
            String id = placement.getId();
            String label = "Placement '" + id + "'";
            NpcPlacementAsset.Interact interact = placement.getInteract();
            Destination destination = interact == null ? null : interact.destination();
            // May be null when no identity resolves; both checks below accept a null npc id.
            String npcId = NpcIdentities.npcIdOfPlacement(id);
            String dialogue = dialogueIdOf(destination);
            if (dialogue != null) {
                referencedDialogues.add(dialogue.toLowerCase(Locale.ROOT));
            }
            checkAliases(out, placement, label, npcId, npcIdUsedByContent, npcIdsInDestinations);
            checkQuestList(out, destination, label, id, npcId, npcHasQuests);
        }
        // two placements claiming one Identity.NpcId share one identity, so no objective can be
        // scoped to either
        Set<String> seenNpcIds = new HashSet<>();
        for (NpcPlacementAsset placement : placements) {
            if (placement == null || placement.getId() == null) continue;
            NpcPlacementAsset.Identity identity = placement.getIdentity();
            String npcId = identity == null ? null : trimToNull(identity.getNpcId());
            if (npcId == null) continue;
            // A second claim makes add return false, so the first claimant gets no finding and
            // each later one does. For example, three placements claiming "Smith", "smith" and
            // "SMITH" give two warnings.
            if (!seenNpcIds.add(npcId.toLowerCase(Locale.ROOT))) {
                out.add(Finding.warning(DOMAIN, "DUPLICATE_NPC_ID",
                        "More than one placement claims npc id '" + npcId + "' as its Identity.NpcId, so the two share one identity and no objective can be scoped to either. Give this one an id of its own and add \"Identity.Aliases\": [\"" + npcId
                                + "\"] to keep answering to '" + npcId + "' as well.",
                        placement.getId()));
            }
        }
        // a dialogue no placement opens may still be opened elsewhere, so this is information only
        for (String dialogueId : dialogueIds) {
            // Lower-cased before the lookup to match how the referenced set was filled.
            if (!referencedDialogues.contains(dialogueId.toLowerCase(Locale.ROOT))) {
                out.add(Finding.info(DOMAIN, "DIALOGUE_WITHOUT_PLACEMENT",
                        "Dialogue '" + dialogueId + "' is opened by no placement (fine when a block, a command, a conversation option or another mod opens it instead)",
                        dialogueId));
            }
        }
        return out;
    }

    /**
     * Checks the quest list F opens: the one a Quests destination names, or, without an Interact, the
     * one for the placement's own npc id. Warns when no identity resolves or no quest binds the id.
     */
    private static void checkQuestList(
            @Nonnull List<Finding> out,
            @Nullable Destination destination,
            @Nonnull String label,
            @Nonnull String id,
            @Nullable String npcId,
            @Nonnull Predicate<String> npcHasQuests
    ) {
        String listFor;
        // Without an Interact, the placement's own resolved npc id decides the list; when that is
        // null, the only outcome is the missing-content warning.
        if (destination == null) {
            listFor = npcId;
            if (listFor == null) {
                out.add(Finding.warning(DOMAIN, "PLACEMENT_WITHOUT_CONTENT",
                        label + " authors no Interact, so pressing F opens the quest list for whoever stands there - but no identity could be resolved for it, so it opens nothing at all",
                        id));
                return;
            }
        } else if (destination instanceof NpcDestinations.Quests quests) {
            // A non-blank npc named on the Quests destination wins, trimmed; a null or blank one
            // falls back to the placement's own id.
            listFor = quests.getNpc() != null && !quests.getNpc().isBlank()
                    ? quests.getNpc().trim()
                    : npcId;
            // With neither id present, a Quests destination ends the check with no finding.
            if (listFor == null) return;
        } else {
            // Dialogue and other destination types open no quest list, so this check does not
            // apply to them.
            return;
        }
        if (!npcHasQuests.test(listFor)) {
            out.add(Finding.warning(DOMAIN, "GIVER_WITHOUT_CONTENT",
                    label + " opens the quest list for npc id '" + listFor
                            + "', but no quest binds that id (pressing F opens an empty list)",
                    id));
        }
    }

    /**
     * Whether a placement declares this npc id, or the declared npc ids hold it (ignoring case).
     */
    public static boolean declaresNpcId(@Nonnull String npcId) {
        // The id is not trimmed here; only the containsIgnoreCase fallback trims it.
        if (npcId.isBlank()) return false;
        // True when NpcIdentities maps the id to any placement, or any declared id equals it
        // ignoring case.
        return !NpcIdentities.placementsForNpcId(npcId).isEmpty()
                || containsIgnoreCase(NpcIdentities.allDeclaredNpcIds(), npcId);
    }

    private static void checkAliases(
            @Nonnull List<Finding> out,
            @Nonnull NpcPlacementAsset placement,
            @Nonnull String label,
            @Nullable String npcId,
            @Nonnull Predicate<String> npcIdUsedByContent,
            @Nonnull Set<String> npcIdsInDestinations
    ) {
        String id = placement.getId();
        NpcPlacementAsset.Identity identity = placement.getIdentity();
        String[] authored = identity == null ? null : identity.getAliases();
        List<String> aliases = authored == null ? List.of() : List.of(authored);
        // Nothing is checked without aliases or a resolved npc id, because the redundancy test
        // compares each alias against that id.
        if (aliases.isEmpty() || npcId == null || id == null) return;
        for (String alias : aliases) {
            if (alias == null || alias.isBlank()) continue;
            // an alias must not contain the save delimiters
            if (ObjectiveSpec.hasReservedDelimiter(alias)) {
                // Reported at error severity, and the continue skips the redundancy and dead-alias
                // checks for that alias.
                out.add(Finding.error(DOMAIN, "RESERVED_DELIMITER_ID",
                        label + " alias '" + alias + "' contains a reserved save delimiter |=:,", id));
                continue;
            }
            // Compared ignoring case, so the alias "SMITH" on npc id "smith" is reported as
            // redundant.
            if (alias.equalsIgnoreCase(npcId)) {
                out.add(Finding.info(DOMAIN, "REDUNDANT_ALIAS",
                        label + " lists '" + alias + "' as an alias of its own npc id, which it already answers to. Drop it, or point it at the other NPC's id.",
                        id));
                continue;
            }
            // an alias no content or destination names does nothing
            if (!npcIdUsedByContent.test(alias) && !containsIgnoreCase(npcIdsInDestinations, alias)) {
                out.add(Finding.warning(DOMAIN, "DEAD_ALIAS",
                        label + " answers to '" + alias + "', but no quest binds that id and no dialogue or placement destination names it, so the alias does nothing. Check the spelling against the id the other NPC's content uses.",
                        id));
            }
        }
    }

    @Nullable
    private static String trimToNull(@Nullable String value) {
        // A value made only of spaces trims to "" and comes back as null.
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    @Nonnull
    public static String summarize(@Nonnull List<Finding> findings) {
        // The header label comes from ContentAudit for this domain tag.
        return ValidationReport.summarize(ContentAudit.labelOf(DOMAIN), findings);
    }

    public static int problemCount(@Nonnull List<Finding> findings) {
        // Which severities count as problems is decided by ValidationReport.
        return ValidationReport.problemCount(findings);
    }

    /** Runs the audit and logs it. Advisory - content stays loadable. */
    public static void runAndLog() {
        // The no-argument validate catches its own failures, so this call logs either the findings
        // or an empty list.
        ContentAudit.logDomain(DOMAIN, validate());
    }
}
