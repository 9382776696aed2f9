package com.eltavan.mmoskilltree.quest;

import com.eltavan.common.board.asset.BountyAsset;
import com.eltavan.common.commerce.fold.AssetBoardCatalog;
import com.eltavan.common.commerce.fold.BoardAssetSpec;
import com.eltavan.common.commerce.fold.BountyAssetRef;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Host-side reads over {@link BountyAsset}: the boards a quest sits on, its difficulty there, and the board catalog
 * entries behind those boards.
 *
 * <p>The bounty lookup soft-resolves to null rather than throwing while the bounty catalog is not loaded yet.
 */
public final class MmoBounties {

    /** A rotation period of at least six days reads as weekly. */
    private static final long WEEKLY_MS = 518400000L;
    /** A rotation period of at least twenty hours reads as daily. */
    private static final long DAILY_MS = 72000000L;
    /**
     * The cadence labels are compared nowhere else in this class; callers receive these exact
     * uppercase strings.
     */
    private static final String CADENCE_WEEKLY = "WEEKLY";
    private static final String CADENCE_DAILY = "DAILY";
    private static final String CADENCE_REPEATABLE = "REPEATABLE";

    private MmoBounties() {}

    /** Whether this quest is in the bounty catalog. */
    public static boolean isBounty(@Nullable String questId) {
        return asset(questId) != null;
    }

    /** Every board a quest is a row on, without duplicates. */
    @Nonnull
    public static List<String> boardsOf(@Nullable String questId) {
        BountyAsset asset = asset(questId);
        // Unknown, blank or not-yet-loaded quests read as on no board, never null.
        if (asset == null) return List.of();
        List<String> out = new ArrayList<>();
        for (BountyAsset.BoardMembership m : asset.boardMemberships()) {
            String b = m.getBoard();
            // Keeps first-seen order, so index zero matches primaryBoardOf; blank or repeated
            // board ids are dropped.
            if (b != null && !b.isBlank() && !out.contains(b)) out.add(b);
        }
        return out;
    }

    /** This quest's difficulty on one board, or {@code ""} when it is not on that board. */
    @Nonnull
    public static String difficultyOn(@Nullable String questId, @Nullable String onBoard) {
        BountyAsset asset = asset(questId);
        // A blank or null board can never match a membership, so it short-circuits to the empty
        // label.
        if (asset == null || onBoard == null || onBoard.isBlank()) return "";
        BountyAsset.BoardMembership m = asset.membershipOn(onBoard);
        String d = m == null ? null : m.getDifficulty();
        return d == null ? "" : d;
    }

    /** The row's difficulty label, or {@code ""} when it is not a bounty. Picks it off its {@link #primaryBoardOf primary board}. */
    @Nonnull
    public static String difficultyOf(@Nullable String questId) {
        BountyAsset asset = asset(questId);
        // Resolves the asset a second time; if the catalog changes between the two reads, the
        // board may not be found and the result is empty.
        String b = primaryBoardOf(questId);
        if (asset == null || b == null) return "";
        BountyAsset.BoardMembership m = asset.membershipOn(b);
        String d = m == null ? null : m.getDifficulty();
        return d == null ? "" : d;
    }

    /** The first board the bounty is tagged with, or null if it is not a bounty or has none. */
    @Nullable
    public static String primaryBoardOf(@Nullable String questId) {
        BountyAsset asset = asset(questId);
        if (asset == null) return null;
        for (BountyAsset.BoardMembership m : asset.boardMemberships()) {
            String b = m.getBoard();
            // Same skip rule as boardsOf, so this is always the first entry that boardsOf would
            // return.
            if (b != null && !b.isBlank()) return b;
        }
        return null;
    }

    /**
     * The board id of the first of the quest's boards that has a catalog entry, or null (not a bounty, or none of its
     * boards is in the catalog).
     */
    @Nullable
    public static String postingSiteOf(@Nullable String questId) {
        for (String board : boardsOf(questId)) {
            BoardAssetSpec spec = AssetBoardCatalog.getInstance().board(board);
            // A catalog entry with a blank board id is passed over and the next board is tried.
            if (spec != null && !spec.boardId().isBlank()) return spec.boardId();
        }
        return null;
    }

    /**
     * The cadence of the quest's primary board, resolved from that board's rotation period:
     * {@code WEEKLY} / {@code DAILY} / {@code REPEATABLE}. A quest on no board, or whose board is not in the catalog,
     * is REPEATABLE.
     */
    @Nonnull
    public static String cadenceOf(@Nullable String questId) {
        // Only the primary board decides cadence, even when later boards rotate differently.
        String board = primaryBoardOf(questId);
        if (board == null) return CADENCE_REPEATABLE;
        try {
            BoardAssetSpec spec = AssetBoardCatalog.getInstance().board(board);
            if (spec == null) return CADENCE_REPEATABLE;
            // Thresholds are inclusive: exactly 518400000 ms (six days) is WEEKLY, exactly
            // 72000000 ms (twenty hours) is DAILY, so a 24-hour period reads DAILY.
            long p = spec.rotation().periodLengthMs();
            if (p >= WEEKLY_MS) return CADENCE_WEEKLY;
            if (p >= DAILY_MS) return CADENCE_DAILY;
            return CADENCE_REPEATABLE;
        } catch (Throwable t) {
            return CADENCE_REPEATABLE;
        }
    }

    /** The live bounty asset behind a quest id (soft-empty when not loaded yet). */
    @Nullable
    private static BountyAsset asset(@Nullable String questId) {
        // Blank ids never reach the catalog lookup.
        if (questId == null || questId.isBlank()) return null;
        try {
            BountyAssetRef ref = AssetBoardCatalog.getInstance().bounty(questId);
            return ref == null ? null : ref.asset();
        } catch (Throwable t) {
            return null;
        }
    }
}
