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
import javax.annotation.Nullable;

/**
 * The quest engine's store over the subject's {@link ZigProgressComponent} (its handle of that type). A subject
 * without one reads as empty and drops writes. Writes mark the subject dirty; status and completion changes ask
 * for a flush. Changes the tracked-quest HUD shows (status, objective progress, pins) repaint it.
 */
public final class ZigQuestStore implements QuestProgressStore {

    public static final ZigQuestStore INSTANCE = new ZigQuestStore();

    private ZigQuestStore() {}

    @Nullable
    private static ZigProgressComponent of(@Nonnull Subject subject) {
        return subject.handleAs(ZigProgressComponent.class);
    }

    @Override
    public QuestStatus status(@Nonnull Subject subject, @Nonnull String questId) {
        ZigProgressComponent c = of(subject);
        return c == null ? QuestStatus.NOT_STARTED : c.questStatus(questId);
    }

    @Override
    public void setStatus(@Nonnull Subject subject, @Nonnull String questId, @Nonnull QuestStatus status) {
        ZigProgressComponent c = of(subject);
        if (c == null) return;
        c.setQuestStatus(questId, status);
        ProgressionDefaults.flush(subject);
        TrackedQuestHuds.refresh(subject);
    }

    @Override
    public String progressPayload(@Nonnull Subject subject, @Nonnull String questId) {
        ZigProgressComponent c = of(subject);
        return c == null ? null : c.questPayload(questId);
    }

    @Override
    public void putProgressPayload(@Nonnull Subject subject, @Nonnull String questId, @Nonnull String payload) {
        ZigProgressComponent c = of(subject);
        if (c == null) return;
        c.putQuestPayload(questId, payload);
        ProgressionDefaults.markDirty(subject);
        TrackedQuestHuds.refresh(subject);
    }

    @Override
    public long cooldownStamp(@Nonnull Subject subject, @Nonnull String questId) {
        ZigProgressComponent c = of(subject);
        return c == null ? 0L : c.questCooldown(questId);
    }

    @Override
    public void setCooldownStamp(@Nonnull Subject subject, @Nonnull String questId, long epochMs) {
        ZigProgressComponent c = of(subject);
        if (c == null) return;
        c.setQuestCooldown(questId, epochMs);
        ProgressionDefaults.markDirty(subject);
    }

    @Override
    public CompletionRecord completions(@Nonnull Subject subject, @Nonnull String questId) {
        ZigProgressComponent c = of(subject);
        return c == null ? CompletionRecord.NONE : c.questCompletions(questId);
    }

    @Override
    public void setCompletions(@Nonnull Subject subject, @Nonnull String questId, @Nonnull CompletionRecord record) {
        ZigProgressComponent c = of(subject);
        if (c == null) return;
        c.setQuestCompletions(questId, record);
        ProgressionDefaults.flush(subject);
    }

    @Override
    public boolean recordsCompletions() {
        return true;
    }

    @Override
    public Set<String> knownQuestIds(@Nonnull Subject subject) {
        ZigProgressComponent c = of(subject);
        return c == null ? Set.of() : c.knownQuestIds();
    }

    @Override
    public void clearQuest(@Nonnull Subject subject, @Nonnull String questId) {
        ZigProgressComponent c = of(subject);
        if (c == null) return;
        c.clearQuest(questId);
        ProgressionDefaults.flush(subject);
    }

    @Override
    public Map<String, Long> trackedPins(@Nonnull Subject subject) {
        ZigProgressComponent c = of(subject);
        return c == null ? Map.of() : c.trackedPins();
    }

    @Override
    public void setTrackedPin(@Nonnull Subject subject, @Nonnull String questId, long pinnedAtMs) {
        ZigProgressComponent c = of(subject);
        if (c == null) return;
        c.setTrackedPin(questId, pinnedAtMs);
        ProgressionDefaults.markDirty(subject);
        TrackedQuestHuds.refresh(subject);
    }

    @Override
    public boolean clearTrackedPin(@Nonnull Subject subject, @Nonnull String questId) {
        ZigProgressComponent c = of(subject);
        if (c == null || !c.clearTrackedPin(questId)) return false;
        ProgressionDefaults.markDirty(subject);
        TrackedQuestHuds.refresh(subject);
        return true;
    }
}
