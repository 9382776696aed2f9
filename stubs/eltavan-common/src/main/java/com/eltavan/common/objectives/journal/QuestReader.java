// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.journal;

import com.eltavan.common.loot.reward.RewardChip;
import com.eltavan.common.loot.reward.RewardChips;
import com.eltavan.common.progress.ObjectiveComposer;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.ObjectiveProgressState;
import com.eltavan.common.progress.runtime.ProgressionGates;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.quest.QuestEngine;
import com.eltavan.common.quest.QuestStatus;
import com.eltavan.common.subject.Subject;
import com.eltavan.common.ui.kit.ActionLook;
import com.eltavan.common.ui.kit.ActionSlot;
import com.eltavan.common.ui.kit.DetailAction;
import com.eltavan.common.ui.kit.DetailBlock;
import com.eltavan.common.ui.kit.DetailLine;
import com.eltavan.common.ui.kit.DetailView;
import com.eltavan.common.ui.kit.LedgerModel;
import com.eltavan.common.ui.kit.LedgerRow;
import com.eltavan.common.ui.kit.LedgerSection;
import com.eltavan.common.ui.kit.Mark;
import com.eltavan.common.ui.kit.Picture;
import com.eltavan.common.ui.kit.Pill;
import com.eltavan.common.ui.kit.Progress;
import com.eltavan.common.ui.kit.Tick;
import com.eltavan.common.ui.kit.Tone;
import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads one subject's quests for the journal: which quests it may see, the journal ledger (sections by status,
 * filtered by status, category, tag and a search text) and a quest's page (objectives with progress, rewards,
 * requirements, and the one action that fits its status).
 */
public final class QuestReader {

    public static final String ALL = "all";
    public static final String ACTION_ACCEPT = "accept";
    public static final String ACTION_CLAIM = "claim";
    public static final String ACTION_ABANDON = "abandon";

    private final QuestEngine engine;
    private final Subject subject;
    private final QuestPresentation presentation;
    private final UUID viewer;
    private final long now;

    private QuestReader(QuestEngine engine, Subject subject, QuestPresentation presentation, UUID viewer, long now) {
        this.engine = engine;
        this.subject = subject;
        this.presentation = presentation;
        this.viewer = viewer;
        this.now = now;
    }

    @Nonnull
    public static QuestReader of(@Nonnull QuestEngine engine, @Nonnull Subject subject,
                                 @Nonnull QuestPresentation presentation, @Nonnull UUID viewer, long now) {
        return new QuestReader(engine, subject, presentation, viewer, now);
    }

    @Nonnull public QuestEngine engine() { return engine; }
    @Nonnull public Subject subject() { return subject; }
    @Nonnull public UUID viewer() { return viewer; }
    public long now() { return now; }

    /**
     * The quests the subject may see: every quest it has started, plus available quests that are not hidden, whose
     * show-when gate passes and, when they ask for it, whose requirements pass.
     */
    @Nonnull
    public List<Quest> listed() {
        List<Quest> out = new ArrayList<>();
        for (Quest q : engine.pool().quests()) {
            if (engine.status(subject, q) != QuestStatus.NOT_STARTED) {
                out.add(q);
                continue;
            }
            Quest.Visibility v = q.visibility();
            if (!q.available() || v.hidden()) continue;
            if (!ProgressionGates.evaluator().passes(subject, v.showWhen())) continue;
            if (v.requirePrerequisites() && !ProgressionGates.evaluator().passes(subject, q.requires())) continue;
            out.add(q);
        }
        return out;
    }

    /** The status section a quest sits in. */
    @Nonnull
    public String sectionOf(@Nonnull Quest quest) {
        return switch (engine.status(subject, quest)) {
            case ACTIVE -> "active";
            case COMPLETED_UNCLAIMED -> "ready";
            case NOT_STARTED -> "available";
            case COMPLETED, ON_COOLDOWN -> "done";
        };
    }

    /**
     * The journal: sections {@code ready}, {@code active}, {@code available}, {@code done} (only non-empty ones),
     * each filter {@code all} or blank meaning no filter.
     */
    @Nonnull
    public LedgerModel journal(@Nonnull List<Quest> quests, @Nonnull String status, @Nonnull String category,
                               @Nonnull String tag, @Nonnull String search) {
        Map<String, List<LedgerRow>> bySection = new LinkedHashMap<>();
        for (String s : List.of("ready", "active", "available", "done")) bySection.put(s, new ArrayList<>());
        String needle = search.trim().toLowerCase(Locale.ROOT);
        for (Quest q : quests) {
            String section = sectionOf(q);
            if (!any(status) && !status.equalsIgnoreCase(section)) continue;
            if (!any(category) && !category.equalsIgnoreCase(q.category())) continue;
            if (!any(tag) && q.tags().stream().noneMatch(tag::equalsIgnoreCase)) continue;
            if (!needle.isEmpty() && !q.id().toLowerCase(Locale.ROOT).contains(needle)
                    && !q.text().titleOr(q.id()).toPlainText().toLowerCase(Locale.ROOT).contains(needle)) continue;
            bySection.get(section).add(row(q, section));
        }
        List<LedgerSection> sections = new ArrayList<>();
        bySection.forEach((id, rows) -> {
            if (!rows.isEmpty()) {
                sections.add(new LedgerSection(id, Message.translation("ziggfreedcommon.progression.book.quests.section." + id),
                        rows, !"done".equals(id), LedgerSection.UNCAPPED));
            }
        });
        return LedgerModel.of(sections);
    }

    private static boolean any(@Nullable String filter) {
        return filter == null || filter.isBlank() || ALL.equalsIgnoreCase(filter);
    }

    @Nonnull
    private LedgerRow row(@Nonnull Quest q, @Nonnull String section) {
        Map<String, ObjectiveProgressState> progress = engine.progressOf(subject, q.id());
        long done = 0;
        long total = 0;
        for (ObjectiveDef o : q.objectives()) {
            ObjectiveProgressState p = progress.get(o.id());
            total += o.amountAsInt();
            done += p == null ? 0 : Math.min(p.current(), o.amountAsInt());
        }
        Tone tone = switch (section) {
            case "ready" -> Tone.COLLECT;
            case "active" -> Tone.ACTIVE;
            case "available" -> Tone.AVAILABLE;
            default -> Tone.DONE;
        };
        Message meta = q.category() == null ? null : presentation.tagLabel(q.category());
        return new LedgerRow(q.id(), q.text().titleOr(q.id()), meta, Picture.NONE, tone,
                Message.translation("ziggfreedcommon.progression.book.quests.section." + section), null,
                "active".equals(section) && total > 0 ? new Progress(done, total) : null, Mark.NONE,
                "done".equals(section));
    }

    /** A quest's page as this subject sees it. */
    @Nonnull
    public DetailView page(@Nonnull Quest quest) {
        QuestStatus status = engine.status(subject, quest);
        Map<String, ObjectiveProgressState> progress = engine.progressOf(subject, quest.id());
        List<ObjectiveDef> current = engine.activeStepObjectives(subject, quest);
        List<DetailLine> objectives = new ArrayList<>();
        long done = 0;
        long total = 0;
        for (ObjectiveDef o : quest.objectives()) {
            ObjectiveProgressState p = progress.get(o.id());
            int have = p == null ? 0 : p.current();
            int need = o.amountAsInt();
            boolean complete = have >= need || status == QuestStatus.COMPLETED || status == QuestStatus.COMPLETED_UNCLAIMED;
            done += Math.min(have, need);
            total += need;
            Message text = quest.text().objective(o.id());
            objectives.add(new DetailLine(presentation.objectivePicture(quest.id(), o),
                    text != null ? text : ObjectiveComposer.line(o, null), Message.raw(Math.min(have, need) + "/" + need),
                    null, complete ? Tick.DONE : Tick.NONE, null,
                    status == QuestStatus.ACTIVE && !current.contains(o) && !complete));
        }
        List<DetailBlock> blocks = new ArrayList<>();
        blocks.add(new DetailBlock("objectives", Message.translation("ziggfreedcommon.progression.book.quests.objectives"),
                null, objectives));
        List<DetailLine> rewardLines = new ArrayList<>();
        for (RewardChip chip : RewardChips.chipsFor(quest.rewards(), presentation.rewardChips())) {
            rewardLines.add(DetailLine.reward(chip, null));
        }
        if (!rewardLines.isEmpty()) {
            blocks.add(new DetailBlock("rewards", Message.translation("ziggfreedcommon.progression.book.quests.rewards"),
                    null, rewardLines));
        }
        List<Pill> badges = new ArrayList<>();
        for (String t : quest.tags()) badges.add(Pill.of(presentation.tagLabel(t), Tone.NEUTRAL));
        List<DetailAction> actions = new ArrayList<>();
        Message hint = null;
        switch (status) {
            case NOT_STARTED -> {
                QuestEngine.Acceptance a = engine.canAccept(subject, quest);
                actions.add(new DetailAction(ActionSlot.PRIMARY, Message.translation("ziggfreedcommon.progression.book.quests.accept"),
                        ActionLook.COLLECT, ACTION_ACCEPT, null, a.allowed(),
                        a.allowed() || a.reason() == null ? null : Message.raw(a.reason())));
                hint = presentation.requirementLine(quest);
            }
            case COMPLETED_UNCLAIMED -> actions.add(new DetailAction(ActionSlot.PRIMARY,
                    Message.translation("ziggfreedcommon.progression.book.quests.claim"), ActionLook.COLLECT,
                    ACTION_CLAIM, null, true, null));
            case ACTIVE -> actions.add(new DetailAction(ActionSlot.PRIMARY,
                    Message.translation("ziggfreedcommon.progression.book.quests.abandon"), ActionLook.COLLECT,
                    ACTION_ABANDON, null, true, null));
            default -> {
                long left = engine.cooldownRemainingMs(subject, quest);
                if (left > 0) hint = Message.translation("ziggfreedcommon.progression.book.quests.cooldown")
                        .param("minutes", (left + 59_999L) / 60_000L);
            }
        }
        return new DetailView(Picture.NONE, quest.text().titleOr(quest.id()),
                quest.category() == null ? null : presentation.tagLabel(quest.category()), null, badges, null,
                total > 0 ? new Progress(done, total) : null, null, quest.text().flavor(), blocks, actions, hint);
    }
}
