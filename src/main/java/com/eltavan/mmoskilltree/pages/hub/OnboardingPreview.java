package com.eltavan.mmoskilltree.pages.hub;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.achievement.Achievement;
import com.eltavan.common.icon.IconSpec;
import com.eltavan.common.loot.reward.RewardChip;
import com.eltavan.common.loot.reward.RewardChips;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.objectives.book.achievement.AchievementReader;
import com.eltavan.common.objectives.book.achievement.BrowseFilter;
import com.eltavan.common.objectives.journal.QuestReader;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.ui.kit.DetailLine;
import com.eltavan.common.ui.kit.DetailView;
import com.eltavan.common.ui.kit.LedgerModel;
import com.eltavan.common.ui.kit.LedgerRow;
import com.eltavan.common.ui.kit.LedgerSection;
import com.eltavan.common.ui.kit.Picture;
import com.eltavan.common.ui.kit.Tick;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The onboarding deck's live previews: the same reads the real pages build from —
 * {@link QuestReader#journal}, {@link AchievementReader#browse},
 * {@link QuestReader#page} / {@link AchievementReader#page} — cut down to the first rows
 * and presented through the ledger kit.
 *
 * <p>Every preview opens on its first selectable row, and the detail shown beside it is
 * the real page made read-only by {@link #readOnly}.
 */
final class OnboardingPreview {

    /** The previews' default row budget. */
    static final int ROWS = 4;

    private OnboardingPreview() {}

    /**
     * One live preview: a clipped ledger beside the selected row's read-only page. {@code page}
     * is null when nothing is selectable or the selected row's page could not be built.
     */
    record Preview(@Nonnull LedgerModel list, @Nullable DetailView page) {

        /** The row the list opens on: the first selectable row. */
        @Nullable String selected() {
            // Null when the clipped list has no selectable row.
            return list.firstSelectable();
        }

        boolean isEmpty() {
            return list.isEmpty();
        }
    }

    /**
     * The quest tab's live top: the first rows of the player's listed quests, unfiltered,
     * beside the page of the row it opens on.
     */
    static @Nonnull Preview quests(@Nonnull QuestReader reader, int max) {
        // "all" is passed for each of the three filters so the preview is unfiltered.
        String all = "all";
        LedgerModel journal = reader.journal(reader.listed(), all, all, all, "");
        // A quest id the engine no longer knows gives no page rather than an error.
        return of(journal, max, id -> {
            Quest quest = reader.engine().quest(id);
            return quest == null ? null : reader.page(quest);
        });
    }

    /**
     * The achievement tab's live top: the unfiltered browse sorted by {@code closest}.
     * Empty folds like {@link #quests}.
     */
    static @Nonnull Preview achievements(@Nonnull AchievementReader reader, int max) {
        // Both filters set to "all", sorted by "closest", with an empty query.
        LedgerModel browse = reader.browse(new BrowseFilter(
            "all", "all",
            "closest", ""));
        return of(browse, max, id -> {
            Achievement achievement = reader.achievement(id);
            return achievement == null ? null : reader.page(achievement);
        });
    }

    /**
     * A preview from its source's model and page builder: the first {@code max} rows, and the
     * read-only page of the row it opens on. The builder may return null, leaving the page empty.
     */
    static @Nonnull Preview of(@Nonnull LedgerModel model, int max,
                                @Nonnull java.util.function.Function<String, DetailView> pageOf) {
        // The list is clipped first, so the selection, and therefore the page, always comes from a
        // row that is shown.
        LedgerModel list = firstRows(model, max);
        String selected = list.firstSelectable();
        DetailView page = null;
        if (selected != null) {
            // The page is built for the selected row only; a null from the builder leaves the
            // preview without a page.
            DetailView full = pageOf.apply(selected);
            page = full == null ? null : readOnly(full);
        }
        return new Preview(list, page);
    }

    /**
     * The model's first {@code max} rows, taken from the sections open by default; only when
     * those yield nothing does it fall back to all sections. Empty sections are skipped, and
     * every kept section is open.
     */
    static @Nonnull LedgerModel firstRows(@Nonnull LedgerModel model, int max) {
        // Default-open sections are tried first; closed ones are used only when the open ones
        // yield no rows at all.
        List<LedgerSection> taken = take(model, max, true);
        if (taken.isEmpty()) {
            taken = take(model, max, false);
        }
        return LedgerModel.of(taken);
    }

    private static @Nonnull List<LedgerSection> take(@Nonnull LedgerModel model, int max, boolean openOnly) {
        List<LedgerSection> out = new ArrayList<>();
        int left = max;
        for (LedgerSection section : model.sections()) {
            // Stops once the budget is spent; with max at zero or below, no section is taken.
            if (left <= 0) {
                break;
            }
            if ((!openOnly || section.openByDefault()) && !section.rows().isEmpty()) {
                // A section is cut to what the budget has left; e.g. max 4 with sections of 3 and
                // 5 rows keeps 3 and then 1.
                List<LedgerRow> rows = section.rows().subList(0, Math.min(left, section.rows().size()));
                // A kept section is forced open, so the clipped rows are always visible.
                out.add(new LedgerSection(section.id(), section.label(), rows, true));
                left -= rows.size();
            }
        }
        return out;
    }

    /** A one-section, open model from display rows. */
    static @Nonnull LedgerModel single(@Nonnull String id, @Nonnull Message label,
                                        @Nonnull List<LedgerRow> rows) {
        // The single section is created open.
        return LedgerModel.of(List.of(new LedgerSection(id, label, rows, true)));
    }

    /**
     * The same page with its interactive parts stripped: the sixth component is cleared and
     * the actions list emptied; everything else is kept as is.
     */
    static @Nonnull DetailView readOnly(@Nonnull DetailView view) {
        // Argument order must follow the DetailView constructor; only the sixth argument becomes
        // null and the actions list is emptied.
        return new DetailView(
                view.picture(), view.title(), view.meta(), view.subMeta(), view.badges(),
                null, view.progress(), view.progressLabel(), view.lead(),
                view.blocks(), List.of(), view.hint());
    }

    /**
     * Detail lines for a list of rewards, read through {@link RewardChips}. A chip with an
     * icon item becomes a reward line, any other a plain picture-and-label line. If the rewards
     * cannot be read, it warns and returns no lines.
     */
    static @Nonnull List<DetailLine> rewardLines(@Nonnull List<RewardSpec> rewards,
                                                  @Nullable RewardChips.Source chips) {
        // An empty reward list returns early, before the chip reader is called.
        if (rewards.isEmpty()) return List.of();
        List<RewardChip> read;
        // A read failure is logged and swallowed so that one bad reward list does not break the
        // whole preview.
        try {
            read = RewardChips.chipsFor(rewards, chips);
        } catch (RuntimeException e) {
            SafeLog.warn("[onboarding] a preview's rewards could not be read: " + e.getMessage());
            return List.of();
        }
        List<DetailLine> lines = new ArrayList<>(read.size());
        for (RewardChip chip : read) {
            // A chip with an icon item uses the reward line; otherwise the chip's icon spec
            // becomes a picture.
            lines.add(chip.iconItemId() != null
                    ? DetailLine.reward(chip, null)
                    : new DetailLine(picture(chip.icon()), chip.label(), null, null, Tick.NONE, null, false));
        }
        return lines;
    }

    /** A spec icon as a detail-line picture: its item and texture, or no picture when absent
     *  or empty. */
    private static @Nonnull Picture picture(@Nullable IconSpec icon) {
        // A null or empty spec gives Picture.NONE.
        return icon != null && !icon.isEmpty() ? new Picture(icon.itemId(), icon.texturePath()) : Picture.NONE;
    }
}
