// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.gate;

import com.eltavan.common.achievement.Achievement;
import com.eltavan.common.progress.gate.GateClause;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.validation.Finding;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Audits the size and shape of every published {@code Requires} gate (quests' requirements and show-when gates,
 * achievements' requirements): gates too big to read, ANY-OF groups with a single choice, and empty NOT clauses.
 */
public final class RequiresVolumeAudit {

    public static final String DOMAIN = "gate";
    /** More leaf conditions than this is reported as unreadable. */
    public static final int MAX_CONDITIONS = 24;

    private RequiresVolumeAudit() {}

    @Nonnull
    public static List<Finding> auditAll() {
        List<Finding> out = new ArrayList<>();
        for (Quest q : ProgressionRuntime.quests().pool().quests()) {
            audit(out, "Quest '" + q.id() + "'", q.id(), q.requires());
            audit(out, "Quest '" + q.id() + "' (ShowWhen)", q.id(), q.visibility().showWhen());
        }
        for (Achievement a : ProgressionRuntime.achievements().achievements()) {
            audit(out, "Achievement '" + a.id() + "'", a.id(), a.requires());
        }
        return out;
    }

    /** The leaf conditions of a gate, children included. */
    public static int volume(@Nullable GateSpec gate) {
        if (gate == null) return 0;
        int n = leaves(gate);
        for (GateClause[] group : new GateClause[][]{gate.allOfOrEmpty(), gate.anyOfOrEmpty(), gate.notOrEmpty()}) {
            for (GateClause c : group) if (c != null) n += leaves(c);
        }
        return n;
    }

    private static int leaves(@Nonnull GateClause c) {
        return c.factorsOrEmpty().length + c.questsOrEmpty().length + c.customOrEmpty().size()
                + (c.getPermission() == null ? 0 : 1);
    }

    private static void audit(List<Finding> out, String label, String ownerId, @Nullable GateSpec gate) {
        if (gate == null || gate.isEmpty()) return;
        int v = volume(gate);
        if (v > MAX_CONDITIONS) {
            out.add(Finding.warning(DOMAIN, "GATE_TOO_BIG", label + " requires " + v + " conditions (more than "
                    + MAX_CONDITIONS + "); split it so players can read what they miss", ownerId));
        }
        if (gate.anyOfOrEmpty().length == 1) {
            out.add(Finding.info(DOMAIN, "ANY_OF_SINGLE", label + " has an AnyOf with one choice; put it in AllOf",
                    ownerId));
        }
        for (GateClause c : gate.notOrEmpty()) {
            if (c == null || c.isEmpty()) {
                out.add(Finding.warning(DOMAIN, "EMPTY_NOT", label + " has an empty Not clause, which excludes nothing",
                        ownerId));
            }
        }
    }
}
