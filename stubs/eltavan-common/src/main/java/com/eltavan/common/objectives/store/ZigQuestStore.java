// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.store;

import com.eltavan.common.objectives.hud.TrackedQuestHuds;
import com.eltavan.common.objectives.runtime.ProgressionDefaults;
import com.eltavan.common.quest.QuestProgressStore;
import com.eltavan.common.quest.QuestStatus;
import com.eltavan.common.subject.Subject;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The quest engine's store over the subject's {@link ZigProgressComponent} (its handle of that type). A subject
 * without one reads as empty and drops writes. Writes mark the subject dirty; status and completion changes ask
 * for a flush. Changes the tracked-quest HUD shows (status, objective progress, pins) repaint it.
 */
public final class ZigQuestStore extends ZigComponentStore implements QuestProgressStore {

    public static final ZigQuestStore INSTANCE = new ZigQuestStore();

    private ZigQuestStore() {}

    @Override
    public QuestStatus status(@Nonnull Subject subject, @Nonnull String questId) {
        return read(subject, QuestStatus.NOT_STARTED, c -> c.questStatus(questId));
    }

    @Override
    public void setStatus(@Nonnull Subject subject, @Nonnull String questId, @Nonnull QuestStatus status) {
        if (write(subject, true, c -> c.setQuestStatus(questId, status))) TrackedQuestHuds.refresh(subject);
    }

    @Override
    public String progressPayload(@Nonnull Subject subject, @Nonnull String questId) {
        return read(subject, null, c -> c.questPayload(questId));
    }

    @Override
    public void putProgressPayload(@Nonnull Subject subject, @Nonnull String questId, @Nonnull String payload) {
        if (write(subject, false, c -> c.putQuestPayload(questId, payload))) TrackedQuestHuds.refresh(subject);
    }

    @Override
    public long cooldownStamp(@Nonnull Subject subject, @Nonnull String questId) {
        return read(subject, 0L, c -> c.questCooldown(questId));
    }

    @Override
    public void setCooldownStamp(@Nonnull Subject subject, @Nonnull String questId, long epochMs) {
        write(subject, false, c -> c.setQuestCooldown(questId, epochMs));
    }

    @Override
    public CompletionRecord completions(@Nonnull Subject subject, @Nonnull String questId) {
        return read(subject, CompletionRecord.NONE, c -> c.questCompletions(questId));
    }

    @Override
    public void setCompletions(@Nonnull Subject subject, @Nonnull String questId, @Nonnull CompletionRecord record) {
        write(subject, true, c -> c.setQuestCompletions(questId, record));
    }

    @Override
    public boolean recordsCompletions() {
        return true;
    }

    @Override
    public Set<String> knownQuestIds(@Nonnull Subject subject) {
        return read(subject, Set.of(), ZigProgressComponent::knownQuestIds);
    }

    @Override
    public void clearQuest(@Nonnull Subject subject, @Nonnull String questId) {
        write(subject, true, c -> c.clearQuest(questId));
    }

    @Override
    public Map<String, Long> trackedPins(@Nonnull Subject subject) {
        return read(subject, Map.of(), ZigProgressComponent::trackedPins);
    }

    @Override
    public void setTrackedPin(@Nonnull Subject subject, @Nonnull String questId, long pinnedAtMs) {
        if (write(subject, false, c -> c.setTrackedPin(questId, pinnedAtMs))) TrackedQuestHuds.refresh(subject);
    }

    @Override
    public boolean clearTrackedPin(@Nonnull Subject subject, @Nonnull String questId) {
        boolean cleared = read(subject, false, c -> c.clearTrackedPin(questId));
        if (!cleared) return false;
        ProgressionDefaults.markDirty(subject);
        TrackedQuestHuds.refresh(subject);
        return true;
    }
}
