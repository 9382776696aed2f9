// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.dialogue;

import com.eltavan.common.dialogue.DialogueEngine;
import com.eltavan.common.dialogue.asset.DialogueAssetStore;
import com.eltavan.common.dialogue.schema.DialogueNode;
import com.eltavan.common.dialogue.schema.DialogueOption;
import com.eltavan.common.dialogue.schema.DialogueStart;
import com.eltavan.common.dialogue.schema.NpcDialogue;
import com.eltavan.common.dialogue.type.DialogueAction;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.quest.asset.QuestPool;
import com.eltavan.common.validation.Finding;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The shared conversation audit: broken node links, unknown actions, unreachable nodes, nodes every option of
 * which is switched off, and quests whose completion dialogue does not exist. An owner may claim the late audit
 * (run once the content is all loaded) so it runs the audit with its own probes.
 */
public final class DialogueAudit {

    public static final String DOMAIN = "dialogue";

    private static volatile String lateAuditOwner;

    private DialogueAudit() {}

    /** Claims the late dialogue audit for an owner; false when another owner claimed it first. */
    public static synchronized boolean claimLateAudit(@Nonnull String owner) {
        if (lateAuditOwner == null) lateAuditOwner = owner;
        return lateAuditOwner.equals(owner);
    }

    /** The owner that claimed the late audit, or null. */
    @Nullable
    public static String lateAuditOwner() {
        return lateAuditOwner;
    }

    /**
     * @param questKnown whether a quest id resolves, for vocabularies whose conditions name quests (the shared
     *                   conditions and actions name none)
     * @param gatedOff   whether an option is switched off on this server (its actions are then not checked)
     */
    @Nonnull
    public static List<Finding> auditConversations(@Nonnull Collection<NpcDialogue> dialogues,
                                                   @Nonnull DialogueEngine engine,
                                                   @Nonnull Predicate<String> questKnown,
                                                   @Nonnull Predicate<DialogueOption> gatedOff) {
        List<Finding> out = new ArrayList<>();
        for (NpcDialogue d : dialogues) {
            if (d == null) continue;
            String id = d.getId();
            String entry = d.entryNodeId();
            if (entry == null || d.getNode(entry) == null) {
                out.add(Finding.error(DOMAIN, "NO_ENTRY", "Dialogue '" + id + "' has no node to start at", id));
                continue;
            }
            Set<String> reached = new HashSet<>();
            Deque<String> todo = new ArrayDeque<>();
            todo.add(entry);
            for (DialogueStart.Beat beat : beats(d.getStart())) {
                String node = beat.getNode();
                if (node == null) continue;
                if (d.getNode(node) == null) {
                    out.add(Finding.error(DOMAIN, "UNKNOWN_NODE", "Dialogue '" + id + "' start beat goes to node '"
                            + node + "', which does not exist", id));
                } else {
                    todo.add(node);
                }
                checkActions(out, id, "start beat", beat.getActions(), engine);
            }
            while (!todo.isEmpty()) {
                String nodeId = todo.poll();
                if (!reached.add(nodeId)) continue;
                DialogueNode node = d.getNode(nodeId);
                if (node == null) continue;
                boolean anyOpen = node.getOptions().isEmpty();
                for (DialogueOption option : node.getOptions()) {
                    if (option == null) continue;
                    String next = option.getNext();
                    if (next != null && !next.isBlank()) {
                        if (d.getNode(next) == null) {
                            out.add(Finding.error(DOMAIN, "UNKNOWN_NODE", "Dialogue '" + id + "' node '" + nodeId
                                    + "' has an option going to node '" + next + "', which does not exist", id));
                        } else {
                            todo.add(next);
                        }
                    }
                    if (option.getInjectedBy() != null) {
                        anyOpen = true;
                        continue;
                    }
                    if (gatedOff.test(option)) continue;
                    anyOpen = true;
                    checkActions(out, id, "node '" + nodeId + "'", option.getActions(), engine);
                }
                if (!anyOpen) {
                    out.add(Finding.warning(DOMAIN, "ALL_OPTIONS_OFF", "Dialogue '" + id + "' node '" + nodeId
                            + "' has only options switched off on this server, so the talk ends there", id));
                }
            }
            for (String nodeId : d.getNodes().keySet()) {
                if (!reached.contains(nodeId)) {
                    out.add(Finding.warning(DOMAIN, "UNREACHABLE_NODE", "Dialogue '" + id + "' node '" + nodeId
                            + "' cannot be reached from its start", id));
                }
            }
        }
        return out;
    }

    private static List<DialogueStart.Beat> beats(@Nonnull DialogueStart start) {
        List<DialogueStart.Beat> all = new ArrayList<>(start.first());
        all.addAll(start.then());
        return all;
    }

    private static void checkActions(List<Finding> out, String id, String where, List<DialogueAction> actions,
                                     DialogueEngine engine) {
        for (DialogueAction a : actions) {
            if (a == null) continue;
            if (engine.executor().typeOf(a) == null) {
                out.add(Finding.error(DOMAIN, "UNKNOWN_ACTION", "Dialogue '" + id + "' " + where + " runs action "
                        + a.getClass().getSimpleName() + ", which no mod registered", id));
            }
        }
    }

    /** Quests whose completion dialogue names no loaded dialogue. */
    @Nonnull
    public static List<Finding> completionFindings(@Nonnull QuestPool pool) {
        List<Finding> out = new ArrayList<>();
        DialogueAssetStore dialogues = DialogueAssetStore.getInstance();
        for (Quest q : pool.quests()) {
            String d = q.completionDialogue();
            if (d == null || d.isBlank()) continue;
            if (dialogues.dialogue(d.trim()) == null) {
                out.add(Finding.error(DOMAIN, "UNKNOWN_COMPLETION_DIALOGUE", "Quest '" + q.id()
                        + "' plays completion dialogue '" + d + "', which does not exist", q.id()));
            }
        }
        return out;
    }
}
