// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.book.achievement;

import com.eltavan.common.achievement.Achievement;
import com.eltavan.common.achievement.AchievementEngine;
import com.eltavan.common.achievement.AchievementStatus;
import com.eltavan.common.loot.reward.RewardChip;
import com.eltavan.common.loot.reward.RewardChips;
import com.eltavan.common.objectives.book.ObjectiveBookDeps;
import com.eltavan.common.occurrence.Occurrences;
import com.eltavan.common.progress.ObjectiveComposer;
import com.eltavan.common.progress.ObjectiveDef;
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
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads one subject's achievements for the book: the browser (sections by category, filtered and sorted), and an
 * achievement's page (criteria with progress, rewards, server-first claim, the claim action). A hidden achievement
 * is listed once unlocked or once the viewer has come across it (its occurrence was recorded for the viewer).
 */
public final class AchievementReader {

    public static final String ACTION_CLAIM = "claim";

    private final AchievementEngine engine;
    private final Subject subject;
    private final ObjectiveBookDeps deps;
    private final UUID viewer;
    private final Occurrences.Source occurrences;
    private final ObjectiveBookDeps.Seen seen;
    private final long now;

    private AchievementReader(AchievementEngine engine, Subject subject, ObjectiveBookDeps deps, UUID viewer,
                              Occurrences.Source occurrences, ObjectiveBookDeps.Seen seen, long now) {
        this.engine = engine;
        this.subject = subject;
        this.deps = deps;
        this.viewer = viewer;
        this.occurrences = occurrences;
        this.seen = seen;
        this.now = now;
    }

    @Nonnull
    public static AchievementReader of(@Nonnull AchievementEngine engine, @Nonnull Subject subject,
                                       @Nonnull ObjectiveBookDeps deps, @Nonnull UUID viewer,
                                       @Nonnull Occurrences.Source occurrences, @Nonnull ObjectiveBookDeps.Seen seen,
                                       long now) {
        return new AchievementReader(engine, subject, deps, viewer, occurrences, seen, now);
    }

    @Nonnull public AchievementEngine engine() { return engine; }
    @Nonnull public Subject subject() { return subject; }

    @Nullable
    public Achievement achievement(@Nullable String id) {
        return engine.achievement(id);
    }

    /** Whether the subject may see the achievement in the browser. */
    public boolean visible(@Nonnull Achievement a) {
        AchievementStatus s = engine.status(subject, a.id());
        if (s.isUnlocked()) return true;
        if (!a.available()) return false;
        String occurrence = a.occurrence();
        return !a.hidden() || occurrence != null && occurrences.count(viewer, occurrence) > 0;
    }

    /** Criteria done over criteria needed (each criterion capped at its amount). */
    @Nonnull
    public Progress progressOf(@Nonnull Achievement a) {
        long done = 0;
        long need = 0;
        boolean unlocked = engine.status(subject, a.id()).isUnlocked();
        for (ObjectiveDef c : a.criteria()) {
            need += c.amount();
            done += unlocked ? c.amount() : Math.min(c.amount(), engine.progress(subject, a.id(), c.id()));
        }
        return new Progress(done, Math.max(need, unlocked ? done : 0));
    }

    @Nonnull
    private static String statusKey(@Nonnull AchievementStatus s) {
        return s == AchievementStatus.CLAIMED ? "claimed" : s == AchievementStatus.UNLOCKED ? "claimable" : "locked";
    }

    /** The browser: one section per category (in catalog order), rows filtered and sorted as asked. */
    @Nonnull
    public LedgerModel browse(@Nonnull BrowseFilter filter) {
        String needle = filter.search().trim().toLowerCase(Locale.ROOT);
        Map<String, List<Achievement>> byCategory = new LinkedHashMap<>();
        for (Achievement a : engine.achievements()) {
            if (!visible(a)) continue;
            String category = a.category() == null ? "general" : a.category();
            if (!"all".equalsIgnoreCase(filter.category()) && !filter.category().equalsIgnoreCase(category)) continue;
            AchievementStatus s = engine.status(subject, a.id());
            String st = filter.status().toLowerCase(Locale.ROOT);
            boolean keep = switch (st) {
                case "locked" -> !s.isUnlocked();
                case "unlocked" -> s.isUnlocked();
                case "claimable" -> s == AchievementStatus.UNLOCKED;
                default -> true;
            };
            if (!keep) continue;
            if (!needle.isEmpty() && !a.id().toLowerCase(Locale.ROOT).contains(needle)
                    && !title(a).toPlainText().toLowerCase(Locale.ROOT).contains(needle)) continue;
            byCategory.computeIfAbsent(category, k -> new ArrayList<>()).add(a);
        }
        List<LedgerSection> sections = new ArrayList<>();
        byCategory.forEach((category, list) -> {
            list.sort(comparator(filter.sort()));
            List<LedgerRow> rows = new ArrayList<>();
            for (Achievement a : list) rows.add(row(a));
            sections.add(new LedgerSection(category, tagLabel(category), rows, true, LedgerSection.UNCAPPED));
        });
        return LedgerModel.of(sections);
    }

    /** A category's label from the owner's tag labels, or the raw category when they have none for it. */
    @Nonnull
    private Message tagLabel(@Nonnull String category) {
        Message m = deps.tagLabels().apply(category);
        return m != null ? m : Message.raw(category);
    }

    @Nonnull
    private Comparator<Achievement> comparator(@Nonnull String sort) {
        return switch (sort.toLowerCase(Locale.ROOT)) {
            case "name" -> Comparator.comparing(a -> title(a).toPlainText().toLowerCase(Locale.ROOT));
            case "points" -> Comparator.comparingInt(Achievement::points).reversed();
            case "recent" -> Comparator.comparingLong(
                    (Achievement a) -> engine.store().unlockedAt(subject, a.id())).reversed();
            default -> Comparator.comparingDouble((Achievement a) -> {
                AchievementStatus s = engine.status(subject, a.id());
                // Claimable first, then the closest locked ones, then the claimed.
                if (s == AchievementStatus.UNLOCKED) return -1.0;
                if (s == AchievementStatus.CLAIMED) return 2.0;
                return 1.0 - progressOf(a).fraction();
            }).thenComparingInt(Achievement::sortOrder);
        };
    }

    @Nonnull
    private static Message title(@Nonnull Achievement a) {
        return a.text() == null ? Message.raw(a.id()) : a.text().titleOr(a.id());
    }

    @Nonnull
    private LedgerRow row(@Nonnull Achievement a) {
        AchievementStatus s = engine.status(subject, a.id());
        Tone tone = s == AchievementStatus.UNLOCKED ? Tone.COLLECT : s == AchievementStatus.CLAIMED ? Tone.DONE : Tone.NEUTRAL;
        boolean fresh = s.isUnlocked() && !seen.seen(viewer, a.id());
        Message state = fresh ? Message.translation("ziggfreedcommon.progression.book.achievements.new")
                : Message.translation("ziggfreedcommon.progression.book.achievements." + statusKey(s));
        return new LedgerRow(a.id(), title(a), Message.raw(a.points() + ""),
                a.icon() == null ? Picture.NONE : Picture.item(a.icon()), tone, state, null,
                s.isUnlocked() ? null : progressOf(a), Mark.NONE, s == AchievementStatus.CLAIMED);
    }

    /** An achievement's page; showing it marks the achievement seen for the viewer. */
    @Nonnull
    public DetailView page(@Nonnull Achievement a) {
        AchievementStatus s = engine.status(subject, a.id());
        if (s.isUnlocked()) seen.markSeen(viewer, a.id());
        List<DetailLine> criteria = new ArrayList<>();
        for (ObjectiveDef c : a.criteria()) {
            long have = s.isUnlocked() ? c.amount() : Math.min(c.amount(), engine.progress(subject, a.id(), c.id()));
            Message text = a.text() == null ? null : a.text().objective(c.id());
            criteria.add(new DetailLine(Picture.NONE, text != null ? text : ObjectiveComposer.line(c, null),
                    Message.raw(have + "/" + c.amount()), null, have >= c.amount() ? Tick.DONE : Tick.NONE, null, false));
        }
        for (String child : a.metaChildren()) {
            Achievement ca = engine.achievement(child);
            boolean done = engine.status(subject, child).isUnlocked();
            criteria.add(new DetailLine(Picture.NONE, ca == null ? Message.raw(child) : title(ca), null, null,
                    done ? Tick.DONE : Tick.NONE, null, false));
        }
        List<DetailBlock> blocks = new ArrayList<>();
        blocks.add(new DetailBlock("criteria", Message.translation("ziggfreedcommon.progression.book.achievements.criteria"),
                null, criteria));
        List<DetailLine> rewards = new ArrayList<>();
        for (RewardChip chip : RewardChips.chipsFor(a.autoRewards(), deps.rewardChips())) {
            rewards.add(DetailLine.reward(chip, null));
        }
        for (RewardChip chip : RewardChips.chipsFor(a.claimRewards(), deps.rewardChips())) {
            DetailLine line = DetailLine.reward(chip, null);
            rewards.add(s != AchievementStatus.CLAIMED ? line : new DetailLine(line.picture(), line.text(), line.value(),
                    line.pill(), Tick.DONE, line.tooltip(), true));
        }
        if (!rewards.isEmpty()) {
            blocks.add(new DetailBlock("rewards", Message.translation("ziggfreedcommon.progression.book.achievements.rewards"),
                    null, rewards));
        }
        List<Pill> badges = new ArrayList<>();
        badges.add(Pill.of(Message.raw(a.points() + ""), Tone.NEUTRAL));
        Message sub = null;
        if (a.serverFirst()) {
            ObjectiveBookDeps.FirstClaim claim = deps.firstClaims().apply(a.id(), viewer);
            sub = claim == null ? Message.translation("ziggfreedcommon.progression.book.achievements.first_open")
                    : Message.translation("ziggfreedcommon.progression.book.achievements.first_by")
                            .param("name", claim.claimantName());
            if (claim != null && claim.viewerIsClaimant()) badges.add(Pill.of(Message.translation(
                    "ziggfreedcommon.progression.book.achievements.first_you"), Tone.DONE));
        }
        List<DetailAction> actions = new ArrayList<>();
        if (!a.claimRewards().isEmpty()) {
            actions.add(new DetailAction(ActionSlot.PRIMARY,
                    Message.translation("ziggfreedcommon.progression.book.achievements.claim"), ActionLook.COLLECT,
                    ACTION_CLAIM, null, s == AchievementStatus.UNLOCKED, s == AchievementStatus.UNLOCKED ? null
                    : Message.translation("ziggfreedcommon.progression.book.achievements." + statusKey(s))));
        }
        Progress progress = s.isUnlocked() ? null : progressOf(a);
        return new DetailView(a.icon() == null ? Picture.NONE : Picture.item(a.icon()), title(a),
                a.category() == null ? null : tagLabel(a.category()), sub, badges, null, progress, null,
                a.text() == null ? null : a.text().flavor(), blocks, actions, null);
    }
}
