// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.runtime;

import com.eltavan.common.progress.gate.GateEvaluator;
import com.eltavan.common.quest.QuestStatus;
import com.eltavan.common.subject.Subject;

import javax.annotation.Nonnull;

/**
 * The gate evaluator over the runtime's hooks: factors are read through the owners' factor registries with the
 * quest context, quest conditions ask the quest store whether the quest is completed (claimed or waiting for its
 * claim), custom kinds go to {@link ProgressionRuntime#gateKinds()}.
 */
public final class ProgressionGates {

    private static final GateEvaluator EVALUATOR = new GateEvaluator(
            (subject, factorId, param) -> ProgressionRuntime.readFactor(ProgressionSystem.QUEST, subject, factorId, param),
            ProgressionGates::questCompleted,
            ProgressionRuntime.gateKinds());

    private ProgressionGates() {}

    @Nonnull
    public static GateEvaluator evaluator() {
        return EVALUATOR;
    }

    private static boolean questCompleted(@Nonnull Subject subject, @Nonnull String questId) {
        QuestStatus s = ProgressionRuntime.quests().store().status(subject, questId);
        return s == QuestStatus.COMPLETED || s == QuestStatus.COMPLETED_UNCLAIMED || s == QuestStatus.ON_COOLDOWN
                || ProgressionRuntime.quests().store().completions(subject, questId).totalCount() > 0;
    }
}
