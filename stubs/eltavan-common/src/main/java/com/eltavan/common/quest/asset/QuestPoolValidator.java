// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest.asset;

import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.ObjectiveKindRegistry;
import com.eltavan.common.progress.gate.GateClause;
import com.eltavan.common.progress.gate.GateKindRegistry;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.quest.QuestEngine;
import com.eltavan.common.validation.Finding;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The shared-schema audit of a quest pool: objective kinds nobody produces, gate kinds nobody registered, references to
 * quests and NPCs that do not exist, and turn-ins with nowhere to hand in.
 */
public final class QuestPoolValidator {

    private static final String DOMAIN = QuestDefinition.DOMAIN;

    private QuestPoolValidator() {}

    @Nonnull
    public static List<Finding> validate(@Nonnull QuestPool pool, @Nonnull QuestEngine engine,
                                         @Nonnull GateKindRegistry gateKinds, @Nonnull Predicate<String> npcKnown) {
        List<Finding> out = new ArrayList<>();
        ObjectiveKindRegistry kinds = ProgressionRuntime.objectiveKinds();
        for (QuestDefinition d : pool.definitions().values()) {
            Quest q = d.quest();
            String label = "Quest '" + q.id() + "'";
            for (ObjectiveDef o : q.objectives()) {
                if (!ObjectiveKindRegistry.isBuiltIn(o.kind()) && !kinds.isRegistered(o.kind())) {
                    out.add(Finding.error(DOMAIN, "UNKNOWN_KIND", label + " objective '" + o.id() + "' has kind '"
                            + o.kind() + "', which nothing on the server produces", q.id()));
                }
                if (QuestEngine.TURN_IN.equalsIgnoreCase(o.kind())) {
                    String lock = o.turnInLockId();
                    if (isBlank(lock) && isBlank(q.turnInNpcId()) && isBlank(q.npcViewId())) {
                        out.add(Finding.error(DOMAIN, "TURN_IN_NOWHERE", label + " turn-in '" + o.id()
                                + "' names no NPC and the quest has none, so it can never be handed in", q.id()));
                    } else if (!isBlank(lock) && !"giver".equalsIgnoreCase(lock) && !npcKnown.test(lock)) {
                        out.add(Finding.warning(DOMAIN, "UNKNOWN_NPC", label + " turn-in '" + o.id()
                                + "' names NPC '" + lock + "', which nothing declares", q.id()));
                    }
                }
            }
            for (String npc : new String[]{q.npcViewId(), q.turnInNpcId()}) {
                if (!isBlank(npc) && !"giver".equalsIgnoreCase(npc) && !npcKnown.test(npc)) {
                    out.add(Finding.warning(DOMAIN, "UNKNOWN_NPC", label + " names NPC '" + npc
                            + "', which nothing declares", q.id()));
                }
            }
            if ("giver".equalsIgnoreCase(q.turnInAt()) && isBlank(q.npcViewId()) && isBlank(q.turnInNpcId())) {
                out.add(Finding.error(DOMAIN, "TURN_IN_NOWHERE", label + " is turned in at its giver but has none",
                        q.id()));
            }
            for (String reset : q.resetsOnComplete()) {
                if (pool.definition(reset) == null) {
                    out.add(Finding.warning(DOMAIN, "UNKNOWN_QUEST_REF", label + " resets unknown quest '" + reset
                            + "'", q.id()));
                }
            }
            checkGate(q.requires(), label, q.id(), gateKinds, id -> pool.definition(id) != null, out::add);
            checkGate(q.visibility().showWhen(), label + " (ShowWhen)", q.id(), gateKinds,
                    id -> pool.definition(id) != null, out::add);
        }
        return out;
    }

    /** Reports custom gate kinds not registered and quest references that do not resolve, in every clause. */
    public static void checkGate(@Nullable GateSpec gate, @Nonnull String label, @Nonnull String ownerId,
                                 @Nonnull GateKindRegistry gateKinds, @Nonnull Predicate<String> questKnown,
                                 @Nonnull Consumer<Finding> out) {
        if (gate == null || gate.isEmpty()) return;
        List<GateClause> clauses = new ArrayList<>();
        clauses.add(gate);
        for (GateClause[] group : new GateClause[][]{gate.allOfOrEmpty(), gate.anyOfOrEmpty(), gate.notOrEmpty()}) {
            for (GateClause c : group) if (c != null) clauses.add(c);
        }
        for (GateClause c : clauses) {
            for (String kind : c.customOrEmpty().keySet()) {
                if (!gateKinds.isRegistered(kind)) {
                    out.accept(Finding.error("gate", "UNKNOWN_GATE_KIND", label
                            + " uses gate kind '" + kind + "', which nothing registered", ownerId));
                }
            }
            for (String quest : c.questsOrEmpty()) {
                if (!questKnown.test(quest)) {
                    out.accept(Finding.warning("gate", "UNKNOWN_QUEST_REF", label + " requires unknown quest '"
                            + quest + "'", ownerId));
                }
            }
        }
    }

    private static boolean isBlank(@Nullable String s) {
        return s == null || s.isBlank();
    }
}
