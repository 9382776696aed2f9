// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.achievement.asset;

import com.eltavan.common.achievement.Achievement;
import com.eltavan.common.achievement.AchievementEngine;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.ObjectiveKindRegistry;
import com.eltavan.common.progress.gate.GateKindRegistry;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.quest.asset.QuestPoolValidator;
import com.eltavan.common.validation.Finding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The shared-schema audit of an achievement pool: nothing to do ({@code NO_CRITERIA}), objective kinds nobody
 * produces, meta children that do not exist or loop back, and unknown gate kinds.
 */
public final class AchievementPoolValidator {

    private static final String DOMAIN = AchievementDefinition.DOMAIN;

    private AchievementPoolValidator() {}

    @Nonnull
    public static List<Finding> validate(@Nonnull AchievementPool pool, @Nonnull AchievementEngine engine,
                                         @Nonnull GateKindRegistry gateKinds) {
        List<Finding> out = new ArrayList<>();
        ObjectiveKindRegistry kinds = ProgressionRuntime.objectiveKinds();
        for (AchievementDefinition d : pool.definitions().values()) {
            Achievement a = d.achievement();
            String label = "Achievement '" + d.id() + "'";
            if (a.criteria().isEmpty() && !a.isMeta()) {
                out.add(Finding.error(DOMAIN, "NO_CRITERIA", label + " has neither Criteria nor MetaChildren", d.id()));
            }
            for (ObjectiveDef c : a.criteria()) {
                if (!ObjectiveKindRegistry.isBuiltIn(c.kind()) && !kinds.isRegistered(c.kind())) {
                    out.add(Finding.error(DOMAIN, "UNKNOWN_KIND", label + " criterion '" + c.id() + "' has kind '"
                            + c.kind() + "', which nothing on the server produces", d.id()));
                }
            }
            for (String child : a.metaChildren()) {
                if (pool.definition(child) == null && engine.achievement(child) == null) {
                    out.add(Finding.error(DOMAIN, "UNKNOWN_META_CHILD", label + " names meta child '" + child
                            + "', which does not exist", d.id()));
                }
            }
            if (a.isMeta() && loops(pool, d.id(), d.id(), new HashSet<>())) {
                out.add(Finding.error(DOMAIN, "META_CYCLE", label + " is its own (indirect) meta child", d.id()));
            }
            QuestPoolValidator.checkGate(a.requires(), label, d.id(), gateKinds, id -> true, out::add);
        }
        return out;
    }

    private static boolean loops(@Nonnull AchievementPool pool, @Nonnull String root, @Nonnull String at,
                                 @Nonnull Set<String> seen) {
        AchievementDefinition d = pool.definition(at);
        if (d == null || !seen.add(at)) return false;
        for (String child : d.achievement().metaChildren()) {
            if (child.equalsIgnoreCase(root) || loops(pool, root, child, seen)) return true;
        }
        return false;
    }
}
