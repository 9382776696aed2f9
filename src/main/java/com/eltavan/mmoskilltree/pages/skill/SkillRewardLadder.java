package com.eltavan.mmoskilltree.pages.skill;

import com.hypixel.hytale.server.core.Message;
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
import com.eltavan.mmoskilltree.commandreward.CommandRewardEntry;
import com.eltavan.mmoskilltree.commandreward.CommandRewardService;
import com.eltavan.mmoskilltree.commandreward.LevelRewards;
import com.eltavan.mmoskilltree.config.CommandRewardsConfig;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.CountText;
import com.eltavan.mmoskilltree.pages.render.RewardPreview;
import com.eltavan.mmoskilltree.util.GiveCommandParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The unified "level rewards" ladder — used for per-skill rewards and for Total-Level rewards.
 *
 * <p>This class only decides ladder <em>state</em> and builds the ledger rows and detail views;
 * claim state comes from the caller through {@link Claims}.
 */
public final class SkillRewardLadder {

    private SkillRewardLadder() {
    }

    /**
     * Where a tier sits. {@link #NEXT} is derived, not stored: it is the lowest locked tier,
     * i.e. the single one the player is aiming at.
     */
    public enum State {
        /** Reached and has at least one unclaimed reward — collectable now. */
        READY(Tone.COLLECT),
        /** Reached and fully claimed. */
        COLLECTED(Tone.DONE),
        /** The lowest tier the player has not yet reached. */
        NEXT(Tone.ACTIVE),
        /** Any further locked tier. */
        LOCKED(Tone.BLOCKED);

        private final Tone tone;

        State(@Nonnull Tone tone) {
            this.tone = tone;
        }

        /** The trailing state pill's tone. */
        @Nonnull
        public Tone tone() {
            return tone;
        }

        /**
         * NEXT and LOCKED both count as unreached; claimPlan, the page progress bar and the
         * per-reward pills rely on this split.
         */
        public boolean reached() {
            return this == READY || this == COLLECTED;
        }

        /** The trailing state pill's word. */
        @Nonnull
        public Message word() {
            return switch (this) {
                case READY -> Msg.tr("ui.rewards.ladder.state.ready");
                case COLLECTED -> Msg.tr("ui.rewards.ladder.state.collected");
                case NEXT -> Msg.tr("ui.rewards.ladder.state.next");
                case LOCKED -> Msg.tr("ui.rewards.ladder.state.locked");
            };
        }
    }

    /** A reward container to render, with the claim key its rewards are recorded under. */
    public record Source(@Nonnull String claimKey, @Nonnull LevelRewards rewards) {
        public Source {
            Objects.requireNonNull(claimKey, "claimKey");
            Objects.requireNonNull(rewards, "rewards");
        }
    }

    /** Whether one reward has already been claimed. */
    @FunctionalInterface
    public interface Claims {
        boolean claimed(@Nonnull String claimKey, int level, int index);
    }

    /** Builds the preview for one reward entry; the caller is told whether the tier is reached. */
    @FunctionalInterface
    public interface Previews {
        @Nonnull
        RewardPreview preview(@Nonnull CommandRewardEntry entry, int level, boolean reached);
    }

    /** One reward inside a tier, ready to render. */
    public record Reward(@Nonnull String claimKey, int level, int index,
            @Nonnull RewardPreview preview, boolean tooltip, boolean claimed) {

        @Nonnull
        public Message name() {
            // Falls back from display name to fallback text to a generic command label, so the
            // name is never null.
            Message name = preview.displayName() != null ? preview.displayName() : preview.fallbackText();
            return name != null ? name : Msg.tr("reward.line.command_generic");
        }
    }

    /** A level and every reward it grants, in configured order. */
    public record Tier(int level, @Nonnull State state, @Nonnull List<Reward> rewards) {
        public Tier {
            Objects.requireNonNull(state, "state");
            // A null list becomes empty and the copy is immutable, so later changes to the
            // caller's list do not reach the tier.
            rewards = rewards == null ? List.of() : List.copyOf(rewards);
        }

        public int claimedCount() {
            int count = 0;
            for (Reward reward : rewards) {
                if (reward.claimed()) {
                    count++;
                }
            }
            return count;
        }
    }

    /** One collect target for a reached tier. */
    public record Claim(@Nonnull String claimKey, int level, int index) {
    }

    /** The ladder the player is looking at, plus where they are on it. */
    public record Ladder(boolean total, int reached, @Nonnull List<Tier> tiers) {
        public Ladder {
            // A null list becomes empty and the copy is immutable; tier order is kept as given,
            // and defaultLevel and previousLevel assume it ascends.
            tiers = tiers == null ? List.of() : List.copyOf(tiers);
        }

        /** The tier at {@code level}, or {@code null} when nothing renders there. */
        @Nullable
        public Tier tier(int level) {
            // Linear scan; when a list holds the same level twice, the first match wins.
            for (Tier tier : tiers) {
                if (tier.level() == level) {
                    return tier;
                }
            }
            return null;
        }

        public int rewardCount() {
            int count = 0;
            for (Tier tier : tiers) {
                count += tier.rewards().size();
            }
            return count;
        }

        public int claimedCount() {
            int count = 0;
            for (Tier tier : tiers) {
                count += tier.claimedCount();
            }
            return count;
        }

        public boolean isEmpty() {
            return tiers.isEmpty();
        }

        /** The tier to open first: READY, else NEXT, else the top. */
        @Nullable
        public Integer defaultLevel() {
            // READY wins over NEXT, so a player with something to collect opens on the lowest
            // collectable tier rather than on the one they are working toward.
            for (State wanted : new State[] {State.READY, State.NEXT}) {
                for (Tier tier : tiers) {
                    if (tier.state() == wanted) {
                        return tier.level();
                    }
                }
            }
            // Falls back to the highest tier, the last one because tiers are in ascending order;
            // null only for an empty ladder.
            return tiers.isEmpty() ? null : tiers.get(tiers.size() - 1).level();
        }

        /** The highest rendered level below {@code tier}, or {@code 0} when there is none. */
        int previousLevel(@Nonnull Tier tier) {
            int previous = 0;
            for (Tier t : tiers) {
                // Stops at the first tier at or above the given one, which is correct only because
                // tiers ascend.
                if (t.level() >= tier.level()) {
                    break;
                }
                previous = t.level();
            }
            return previous;
        }
    }

    // ==================== Ladder model ====================

    /**
     * Sources for one skill tab:
     * <ol>
     *   <li>the skill's level rewards, keyed by the skill key;</li>
     *   <li>the shared global-skill rewards, keyed by {@code GLOBAL_SKILL_} plus the skill key.</li>
     * </ol>
     */
    @Nonnull
    public static List<Source> skillSources(@Nonnull CommandRewardsConfig config, @Nonnull String skillKey) {
        // Source order decides reward order inside a tier: the skill's own rewards come first,
        // then the global ones.
        return List.of(
                new Source(skillKey, config.getLevelRewardsByName(skillKey)),
                new Source(GLOBAL_PREFIX + skillKey, config.getGlobalSkillRewardsContainer()));
    }

    /** The single Total-Level source. */
    @Nonnull
    public static List<Source> totalSources(@Nonnull CommandRewardsConfig config) {
        return List.of(new Source(TOTAL_KEY, config.getTotalLevelRewardsContainer()));
    }

    /**
     * Assembles every tier that has at least one displayable reward, in ascending level order,
     * unioning levels across all sources.
     */
    @Nonnull
    public static Ladder ladder(boolean total, int reached, @Nonnull List<Source> sources,
            @Nonnull Claims claims, @Nonnull Previews previews) {
        // TreeSet both drops levels repeated across sources and yields them in ascending order,
        // which the NEXT logic below relies on: the first unreached level met is the lowest.
        Set<Integer> levels = new TreeSet<>();
        for (Source source : sources) {
            levels.addAll(source.rewards().getLevels());
        }
        List<Tier> tiers = new ArrayList<>();
        // Set by the first unreached tier that is actually added, so at most one tier per ladder
        // is NEXT.
        boolean nextTaken = false;
        for (int level : levels) {
            // A tier is unlocked once reached equals its level, so with reached 10 the tier at
            // level 10 is already READY or COLLECTED.
            boolean unlocked = reached >= level;
            List<Reward> rewards = new ArrayList<>();
            for (Source source : sources) {
                List<CommandRewardEntry> entries = source.rewards().getRewardsForLevel(level);
                // The index i counts every configured entry, including ones skipped as not
                // displayable, so a reward's claim index stays its position in the source's list
                // rather than its position among rendered rewards.
                for (int i = 0; i < entries.size(); i++) {
                    CommandRewardEntry entry = entries.get(i);
                    if (!CommandRewardService.isRewardDisplayable(entry)) {
                        continue;
                    }
                    String command = entry.getCommand();
                    // Only give commands render their picture as an item tooltip; this flag
                    // becomes Reward.tooltip.
                    boolean item = command != null && GiveCommandParser.isGiveCommand(command);
                    rewards.add(new Reward(source.claimKey(), level, i,
                            previews.preview(entry, level, unlocked), item,
                            claims.claimed(source.claimKey(), level, i)));
                }
            }
            if (rewards.isEmpty()) {
                // Tiers with no displayable reward are skipped so they never become NEXT.
                continue;
            }
            State state;
            if (unlocked) {
                // A reached tier is COLLECTED only when every displayable reward in it is claimed;
                // one unclaimed reward keeps it READY.
                boolean all = rewards.stream().allMatch(Reward::claimed);
                state = all ? State.COLLECTED : State.READY;
            } else if (!nextTaken) {
                state = State.NEXT;
                nextTaken = true;
            } else {
                state = State.LOCKED;
            }
            tiers.add(new Tier(level, state, rewards));
        }
        return new Ladder(total, reached, tiers);
    }

    /** Collect targets for the still-unclaimed rewards in a reached tier. */
    @Nonnull
    public static List<Claim> claimPlan(@Nonnull Tier tier) {
        // Tiers that are NEXT or LOCKED yield nothing, so a collect request on an unreached tier
        // claims nothing.
        if (!tier.state().reached()) {
            return List.of();
        }
        List<Claim> plan = new ArrayList<>();
        for (Reward reward : tier.rewards()) {
            if (!reward.claimed()) {
                plan.add(new Claim(reward.claimKey(), reward.level(), reward.index()));
            }
        }
        return plan;
    }

    // ==================== Ledger rows ====================

    /** The scannable list: one row per tier in a single section. */
    @Nonnull
    public static LedgerModel rows(@Nonnull Ladder ladder, @Nonnull Picture fallback, int cap) {
        List<LedgerRow> rows = new ArrayList<>();
        for (Tier tier : ladder.tiers()) {
            rows.add(row(ladder, tier, fallback));
        }
        return LedgerModel.of(List.of(
                new LedgerSection(SECTION_ID, Msg.tr("ui.rewards.ladder.section"), rows, true, cap)));
    }

    /** One tier's row. The count is claimed/total REWARDS, never levels. */
    @Nonnull
    static LedgerRow row(@Nonnull Ladder ladder, @Nonnull Tier tier, @Nonnull Picture fallback) {
        List<Reward> rewards = tier.rewards();
        // Safe only because ladder() never adds a tier with no rewards; a Tier built elsewhere
        // with an empty list throws here.
        Reward first = rewards.get(0);
        Message meta = rewards.size() == 1 ? first.name()
                : Msg.tr("ui.rewards.ladder.more", first.name(), rewards.size() - 1);

        // Only the tier the player is walking toward gets a progress bar, measured from the
        // previous rendered level.
        Progress progress = null;
        if (tier.state() == State.NEXT) {
            // Returns 0 when this is the lowest tier, so the bar then spans from level 0.
            int from = ladder.previousLevel(tier);
            // Progress runs from the previous rendered level, not from zero. With tiers at 5 and
            // 10 and reached 7, the NEXT tier at 10 shows 2 of 5. Clamping at zero covers reached
            // lying below the previous level, for example a NEXT tier at the first level when
            // reached is 0.
            progress = new Progress(Math.max(0, ladder.reached() - from), tier.level() - from);
        }
        return new LedgerRow(
                rowId(tier.level()),
                levelLabel(ladder.total(), tier.level()),
                meta,
                plainPicture(first.preview()).or(fallback),
                tier.state().tone(),
                tier.state().word(),
                CountText.of(tier.claimedCount(), rewards.size()),
                progress,
                Mark.NONE,
                tier.state() == State.COLLECTED);
    }

    // ==================== Detail view ====================

    /**
     * One tier's detail — a pure mapping of the tier: state pill, progress toward the tier while it
     * is unreached, one reward block, the collect action and a state hint.
     */
    @Nonnull
    public static DetailView page(@Nonnull Ladder ladder, @Nonnull Tier tier, @Nonnull Picture picture) {
        State state = tier.state();
        List<DetailLine> lines = new ArrayList<>();
        for (Reward reward : tier.rewards()) {
            lines.add(line(state, reward));
        }
        DetailBlock block = new DetailBlock("rewards", Msg.tr("ui.rewards.ladder.block.rewards"), null, lines);
        Progress progress = state.reached() ? null
                : new Progress(Math.max(0, ladder.reached()), tier.level());
                List<DetailAction> actions = new ArrayList<>();
                // Collected tiers get no collect action; it is enabled only while the tier is READY.
                if (state != State.COLLECTED) {
                    actions.add(new DetailAction(ActionSlot.PRIMARY,
                            Msg.tr("ui.rewards.ladder.collect"),
                            ActionLook.COLLECT, COLLECT_ACTION, null, state == State.READY, null));
                }
                Message hint = switch (state) {
                        case READY -> null;
                        case COLLECTED -> Msg.tr("ui.rewards.ladder.hint.collected");
                        case NEXT, LOCKED -> ladder.total()
                                ? Msg.tr("ui.rewards.ladder.hint.locked_total", tier.level())
                                : Msg.tr("ui.rewards.ladder.hint.locked", tier.level());
                };
                return new DetailView(
                                picture,
                                levelLabel(ladder.total(), tier.level()),
                                summary(tier.claimedCount(), tier.rewards().size()),
                                null,
                                List.of(Pill.of(state.word(), state.tone())),
                                null,
                                progress,
                                null,
                                lead(tier),
                                List.of(block),
                                actions,
                                hint);
    }

    @Nonnull
    private static DetailLine line(@Nonnull State tierState, @Nonnull Reward reward) {
        RewardPreview preview = reward.preview();
        Picture picture = reward.tooltip() ? Picture.tooltipItem(preview.itemId())
                : plainPicture(preview);
        // The quantity is shown only for iconed rewards with more than one item, for example "x3".
        Message count = (preview.hasIcon() && preview.quantity() > 1)
                ? Msg.join(Msg.raw("x"), Msg.num(preview.quantity())) : null;

        // Each reward shows its own state: a claimed one reads COLLECTED, an unclaimed one reads
        // READY in a reached tier and LOCKED otherwise.
        State own = reward.claimed() ? State.COLLECTED : tierState.reached() ? State.READY : State.LOCKED;
        DetailLine line = new DetailLine(
                picture, reward.name(), count, Pill.of(own.word(), own.tone()), Tick.NONE, null, false);
        // Tooltip-item rewards already carry a hover from their picture, so only plain-icon
        // rewards get the name and description hover; rewards without an icon get none.
        return (!reward.tooltip() && preview.hasIcon()) ? line.withTooltip(hover(reward)) : line;
    }

    /** The hover text for a plain-icon row: the reward name, followed by its description if any. */
    @Nonnull
    private static Message hover(@Nonnull Reward reward) {
        Message description = reward.preview().description();
        return description == null ? reward.name() : Msg.join(reward.name(), Msg.raw("\n"), description);
    }

    /**
     * Joins the descriptions of the tier's rewards, one per line, each prefixed by the reward name
     * when the tier holds several rewards; {@code null} when no reward has a description.
     */
    @Nullable
    private static Message lead(@Nonnull Tier tier) {
        List<Message> parts = new ArrayList<>();
        boolean several = tier.rewards().size() > 1;
        for (Reward reward : tier.rewards()) {
            Message description = reward.preview().description();
            if (description == null) {
                continue;
            }
            if (!parts.isEmpty()) {
                // A newline goes between descriptions only, never before the first one or after
                // the last.
                parts.add(Msg.raw("\n"));
            }
            // Name the reward only when the tier holds more than one.
            parts.add(several ? Msg.join(reward.name(), Msg.raw(": "), description) : description);
        }
        if (parts.isEmpty()) {
            return null;
        }
        // A single part is returned as is, without wrapping it in a join.
        return parts.size() == 1 ? parts.get(0) : Msg.join(parts.toArray(new Message[0]));
    }

    // ==================== Shared tokens ====================

    @Nonnull
    public static Message levelLabel(boolean total, int level) {
        return total ? Msg.tr("ui.rewards.ladder.tier_total", level)
                : Msg.tr("ui.rewards.ladder.tier", level);
    }

    @Nonnull
    public static Message summary(int claimed, int total) {
        return Msg.tr("ui.rewards.ladder.summary", claimed, total);
    }

    @Nonnull
    public static String rowId(int level) {
        // Inverse of levelOf: level 12 gives "level:12".
        return ROW_PREFIX + level;
    }

    /** The level a {@code level:<n>} row id names, or {@code null} for any other id. */
    @Nullable
    public static Integer levelOf(@Nullable String rowId) {
        // Rejects null, ids without the prefix and non-numeric suffixes, so "level:abc" yields
        // null instead of throwing. A sign is accepted, so "level:-3" parses to -3.
        if (rowId == null || !rowId.startsWith(ROW_PREFIX)) {
            return null;
        }
        try {
            return Integer.parseInt(rowId.substring(ROW_PREFIX.length()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Nonnull
    private static Picture plainPicture(@Nonnull RewardPreview preview) {
        return preview.hasIcon() ? Picture.item(preview.itemId()) : Picture.NONE;
    }

    private static final String ROW_PREFIX = "level:";

    /** The ledger's one section id. */
    public static final String SECTION_ID = "levels";

    /** The detail view's collect action id. */
    public static final String COLLECT_ACTION = "collect";

    /** Claim key for the Total-Level ladder. */
    public static final String TOTAL_KEY = "TOTAL";

    /** Prefix for {@code GLOBAL_SKILL_<skillKey>} — the global-skill reward claim keys. */
    public static final String GLOBAL_PREFIX = "GLOBAL_SKILL_";
}
