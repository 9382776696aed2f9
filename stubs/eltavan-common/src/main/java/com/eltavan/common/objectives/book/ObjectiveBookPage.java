// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.book;

import com.eltavan.common.achievement.Achievement;
import com.eltavan.common.achievement.AchievementEngine;
import com.eltavan.common.loot.reward.RewardChip;
import com.eltavan.common.loot.reward.RewardChips;
import com.eltavan.common.loot.reward.RewardGrants;
import com.eltavan.common.objectives.book.achievement.AchievementReader;
import com.eltavan.common.objectives.book.achievement.BrowseFilter;
import com.eltavan.common.objectives.journal.QuestPresentation;
import com.eltavan.common.objectives.journal.QuestReader;
import com.eltavan.common.occurrence.Occurrences;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.quest.QuestEngine;
import com.eltavan.common.subject.Subject;
import com.eltavan.common.ui.kit.ActionLook;
import com.eltavan.common.ui.kit.ActionSlot;
import com.eltavan.common.ui.kit.DetailAction;
import com.eltavan.common.ui.kit.DetailBindings;
import com.eltavan.common.ui.kit.DetailBlock;
import com.eltavan.common.ui.kit.DetailLine;
import com.eltavan.common.ui.kit.DetailPainter;
import com.eltavan.common.ui.kit.DetailToggle;
import com.eltavan.common.ui.kit.DetailView;
import com.eltavan.common.ui.kit.LedgerBindings;
import com.eltavan.common.ui.kit.LedgerModel;
import com.eltavan.common.ui.kit.LedgerPainter;
import com.eltavan.common.ui.kit.LedgerRow;
import com.eltavan.common.ui.kit.LedgerSection;
import com.eltavan.common.ui.kit.Mark;
import com.eltavan.common.ui.kit.Picture;
import com.eltavan.common.ui.kit.Pill;
import com.eltavan.common.ui.kit.RowSize;
import com.eltavan.common.ui.kit.Tick;
import com.eltavan.common.ui.kit.Tone;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The objective book: a ledger on the left (the quest journal, or the achievement browser with the point-milestone
 * ladder), the selected row's page on the right with its one action (accept, claim, abandon, claim a milestone).
 * With an NPC id it lists only the quests that NPC gives or takes in.
 */
public final class ObjectiveBookPage extends InteractiveCustomUIPage<BookEvent> {

    public static final String TEMPLATE = "Common/Progression/ObjectiveBook.ui";
    static final String LIST = "#BookList";
    static final String DETAIL = "#BookDetail";
    static final String STATUS = "#BookStatus";
    private static final String MILESTONE = "milestone:";

    private final ObjectiveBookDeps.Theme theme;
    @Nullable
    private final String npcId;
    private String tab;
    @Nullable
    private String selected;
    @Nullable
    private Message status;

    public ObjectiveBookPage(@Nonnull PlayerRef playerRef, @Nonnull String tab, @Nullable String npcId,
                             @Nonnull ObjectiveBookDeps.Theme theme) {
        super(playerRef, CustomPageLifetime.CanDismiss, BookEvent.CODEC);
        this.tab = tab;
        this.npcId = npcId;
        this.theme = theme;
    }

    @Nonnull
    public String tab() {
        return tab;
    }

    @Nullable
    public String selected() {
        return selected;
    }

    private static ObjectiveBookDeps deps() {
        return ObjectiveBookPages.resolvedDeps();
    }

    @Nullable
    private QuestReader questReader(Store<EntityStore> store, Ref<EntityStore> ref) {
        Subject subject = ProgressionRuntime.subjects().questSubject(store, ref);
        return subject == null ? null : QuestReader.of(ProgressionRuntime.quests(), subject,
                QuestPresentation.of(deps()), playerRef.getUuid(), System.currentTimeMillis());
    }

    @Nullable
    private AchievementReader achievementReader(Store<EntityStore> store, Ref<EntityStore> ref) {
        Subject subject = ProgressionRuntime.subjects().achievementSubject(store, ref);
        ObjectiveBookDeps d = deps();
        return subject == null ? null : AchievementReader.of(ProgressionRuntime.achievements(), subject, d,
                playerRef.getUuid(), Occurrences.source(), d.seen(), System.currentTimeMillis());
    }

    /** Whether the quest belongs on this book (every quest, or the NPC's own). */
    private boolean offered(@Nonnull Quest q) {
        return npcId == null || npcId.equalsIgnoreCase(q.npcViewId()) || npcId.equalsIgnoreCase(q.turnInNpcId());
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                      @Nonnull Store<EntityStore> store) {
        theme.apply(cmd, TEMPLATE, "#BookFrame");
        if (npcId == null) {
            events.addEventBinding(CustomUIEventBindingType.Activating, "#TabQuests",
                    BookEvent.of("tab", ObjectiveBookPages.QUESTS), false);
            events.addEventBinding(CustomUIEventBindingType.Activating, "#TabAchievements",
                    BookEvent.of("tab", ObjectiveBookPages.ACHIEVEMENTS), false);
        }
        cmd.set("#TabQuests.Visible", npcId == null);
        cmd.set("#TabAchievements.Visible", npcId == null);
        LedgerModel model = model(store, ref);
        if (selected == null || !contains(model, selected)) selected = model.firstSelectable();
        LedgerBindings rows = new LedgerBindings() {
            @Override
            public EventData row(@Nonnull LedgerSection section, @Nonnull LedgerRow row) {
                return BookEvent.of("select", row.id());
            }

            @Override
            public EventData section(@Nonnull LedgerSection section) {
                return null;
            }

            @Override
            public EventData showMore(@Nonnull LedgerSection section) {
                return null;
            }
        };
        LedgerPainter.paint(cmd, events, LIST, model, Set.of(), selected, rows, RowSize.STANDARD, playerRef);
        DetailView page = selected == null ? null : page(store, ref, selected);
        cmd.set(DETAIL + ".Visible", page != null);
        if (page != null) {
            DetailPainter.paint(cmd, events, DETAIL, page, new DetailBindings() {
                @Override
                public EventData line(@Nonnull DetailBlock block, @Nonnull DetailLine line) {
                    return null;
                }

                @Override
                public EventData toggle(@Nonnull DetailToggle toggle) {
                    return BookEvent.of("track", toggle.id());
                }
            }, playerRef);
            DetailPainter.bindActionsOnce(events, DETAIL, slot -> BookEvent.of("act"), BookEvent.of("close"));
        }
        cmd.set(STATUS + ".Visible", status != null);
        if (status != null) cmd.set(STATUS + ".TextSpans", status);
    }

    private static boolean contains(@Nonnull LedgerModel model, @Nonnull String rowId) {
        for (LedgerSection section : model.sections()) {
            for (LedgerRow row : section.rows()) if (row.id().equals(rowId)) return true;
        }
        return false;
    }

    @Nonnull
    private LedgerModel model(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (ObjectiveBookPages.ACHIEVEMENTS.equals(tab)) {
            AchievementReader reader = achievementReader(store, ref);
            if (reader == null) return LedgerModel.of(List.of());
            List<LedgerSection> sections = new ArrayList<>(reader.browse(BrowseFilter.ALL).sections());
            Subject subject = reader.subject();
            List<LedgerRow> ladder = new ArrayList<>();
            for (ObjectiveBookDeps.MilestoneView m : deps().milestones().views(store, ref, subject)) {
                Tone tone = m.claimable() ? Tone.COLLECT : m.claimed() || m.unlocked() ? Tone.DONE : Tone.NEUTRAL;
                ladder.add(new LedgerRow(MILESTONE + m.threshold(), m.title(), Message.raw(String.valueOf(m.threshold())),
                        Picture.NONE, tone, null, null, null, Mark.NONE, m.claimed()));
            }
            if (!ladder.isEmpty()) {
                sections.add(new LedgerSection("milestones",
                        Message.translation("ziggfreedcommon.progression.book.achievements.milestones"), ladder, false,
                        LedgerSection.UNCAPPED));
            }
            return LedgerModel.of(sections);
        }
        QuestReader reader = questReader(store, ref);
        if (reader == null) return LedgerModel.of(List.of());
        List<Quest> quests = new ArrayList<>();
        for (Quest q : reader.listed()) if (offered(q)) quests.add(q);
        return reader.journal(quests, QuestReader.ALL, QuestReader.ALL, QuestReader.ALL, "");
    }

    @Nullable
    private DetailView page(Store<EntityStore> store, Ref<EntityStore> ref, @Nonnull String id) {
        if (ObjectiveBookPages.ACHIEVEMENTS.equals(tab)) {
            AchievementReader reader = achievementReader(store, ref);
            if (reader == null) return null;
            if (id.startsWith(MILESTONE)) return milestonePage(store, ref, reader.subject(), id);
            Achievement a = reader.achievement(id);
            return a == null ? null : reader.page(a);
        }
        QuestReader reader = questReader(store, ref);
        Quest q = reader == null ? null : reader.engine().quest(id);
        if (q == null) return null;
        DetailView view = reader.page(q);
        if (reader.engine().status(reader.subject(), q) != com.eltavan.common.quest.QuestStatus.ACTIVE) return view;
        boolean tracked = reader.engine().store().trackedPins(reader.subject()).containsKey(q.id());
        return new DetailView(view.picture(), view.title(), view.meta(), view.subMeta(), view.badges(),
                new DetailToggle(q.id(), Message.translation("ziggfreedcommon.progression.book.quests.track"), tracked),
                view.progress(), view.progressLabel(), view.lead(), view.blocks(), view.actions(), view.hint());
    }

    @Nullable
    private DetailView milestonePage(Store<EntityStore> store, Ref<EntityStore> ref, Subject subject, String id) {
        for (ObjectiveBookDeps.MilestoneView m : deps().milestones().views(store, ref, subject)) {
            if (!(MILESTONE + m.threshold()).equals(id)) continue;
            List<DetailLine> rewards = new ArrayList<>();
            for (RewardChip chip : RewardChips.chipsFor(m.rewards(), deps().rewardChips())) {
                DetailLine line = DetailLine.reward(chip, null);
                rewards.add(m.claimed() ? new DetailLine(line.picture(), line.text(), line.value(), line.pill(),
                        Tick.DONE, line.tooltip(), true) : line);
            }
            List<DetailAction> actions = List.of(new DetailAction(ActionSlot.PRIMARY,
                    Message.translation("ziggfreedcommon.progression.book.achievements.claim"), ActionLook.COLLECT,
                    id, null, m.claimable(), null));
            return new DetailView(Picture.NONE, m.title(), Message.raw(String.valueOf(m.threshold())), null,
                    m.unlocked() ? List.of(Pill.of(Message.translation("ziggfreedcommon.progression.book.achievements.claimable"),
                            Tone.COLLECT)) : List.of(), null, null, null, m.description(),
                    rewards.isEmpty() ? List.of() : List.of(new DetailBlock("rewards",
                            Message.translation("ziggfreedcommon.progression.book.achievements.rewards"), null, rewards)),
                    actions, null);
        }
        return null;
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull BookEvent data) {
        status = null;
        switch (data.action()) {
            case "tab" -> {
                if (data.id() != null && !data.id().equals(tab)) {
                    tab = data.id();
                    selected = null;
                }
            }
            case "select" -> selected = data.id();
            case "track" -> track(store, ref, data.id());
            case "act" -> act(store, ref);
            case "close" -> {
                close();
                return;
            }
            default -> {
                return;
            }
        }
        rebuild();
    }

    private void track(Store<EntityStore> store, Ref<EntityStore> ref, @Nullable String questId) {
        Subject subject = ProgressionRuntime.subjects().questSubject(store, ref);
        if (subject == null || questId == null) return;
        QuestEngine engine = ProgressionRuntime.quests();
        boolean on = engine.store().trackedPins(subject).containsKey(questId);
        boolean ok = Boolean.TRUE.equals(ProgressionRuntime.questScope().around(subject,
                s -> on ? engine.untrack(s, questId) : engine.track(s, questId)));
        if (!ok && !on) status = Message.translation("ziggfreedcommon.progression.book.quests.track_full");
    }

    /** Runs the selected row's action. */
    private void act(Store<EntityStore> store, Ref<EntityStore> ref) {
        String id = selected;
        Player player = store.getComponent(ref, Player.getComponentType());
        if (id == null || player == null) return;
        if (ObjectiveBookPages.ACHIEVEMENTS.equals(tab)) {
            if (id.startsWith(MILESTONE)) {
                int threshold = Integer.parseInt(id.substring(MILESTONE.length()));
                ObjectiveBookDeps.MilestoneClaimResult r = deps().milestoneClaim().tryClaim(threshold, store, ref, player);
                status = Message.translation("ziggfreedcommon.progression.book.achievements.milestone_"
                        + r.outcome().name().toLowerCase(java.util.Locale.ROOT));
                return;
            }
            Subject subject = ProgressionRuntime.subjects().achievementSubject(store, ref);
            if (subject == null) return;
            AchievementEngine engine = ProgressionRuntime.achievements();
            RewardGrants.GrantOutcome paid = ProgressionRuntime.achievementScope().around(subject, s -> engine.claim(s, id));
            status = Message.translation(paid == null ? "ziggfreedcommon.progression.book.achievements.not_claimable"
                    : "ziggfreedcommon.progression.book.achievements.claimed");
            return;
        }
        Subject subject = ProgressionRuntime.subjects().questSubject(store, ref);
        QuestEngine engine = ProgressionRuntime.quests();
        Quest quest = engine.quest(id);
        if (subject == null || quest == null) return;
        ObjectiveBookDeps d = deps();
        switch (engine.status(subject, quest)) {
            case NOT_STARTED -> {
                QuestEngine.Acceptance a = engine.canAccept(subject, quest);
                if (!a.allowed()) {
                    status = a.reason() == null ? null : Message.raw(a.reason());
                    return;
                }
                boolean ok = Boolean.TRUE.equals(ProgressionRuntime.questScope().around(subject, s -> engine.accept(s, quest)));
                if (ok) d.actionFeedback().accepted(quest, store, ref, player, null);
            }
            case COMPLETED_UNCLAIMED -> {
                Message refusal = d.claimPreCheck().refusal(quest, store, ref, player);
                if (refusal != null) {
                    status = refusal;
                    return;
                }
                boolean ok = Boolean.TRUE.equals(ProgressionRuntime.questScope().around(subject, s -> engine.claim(s, quest)));
                status = Message.translation(ok ? "ziggfreedcommon.progression.book.quests.claimed"
                        : "ziggfreedcommon.progression.book.quests.not_claimable");
            }
            case ACTIVE -> {
                boolean ok = Boolean.TRUE.equals(ProgressionRuntime.questScope().around(subject,
                        s -> engine.abandon(s, quest.id())));
                if (ok) d.actionFeedback().abandoned(quest, store, ref, player);
            }
            default -> {
            }
        }
    }
}
