// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.board;

import com.eltavan.common.board.asset.BountyAsset;
import com.eltavan.common.commerce.fold.BoardAssetSpec;
import com.eltavan.common.commerce.fold.BountyAssetRef;
import com.eltavan.common.progress.gate.GateEvaluator;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.quest.QuestEngine;
import com.eltavan.common.subject.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Bounty boards: which bounties a board has up for a player this period, and accepting one (which starts its quest).
 * The posted set is a weighted draw without repeats, seeded by the board id and the period index, from the pool's
 * bounties on that board whose Requires the player passes.
 */
public final class BoardEngine {

    private final Supplier<GateEvaluator> gates;

    public BoardEngine(@Nonnull Supplier<GateEvaluator> gates) {
        this.gates = gates;
    }

    @Nonnull
    public List<BountyRef> activeSetFor(@Nonnull Subject subject, @Nonnull BoardAssetSpec board,
                                        @Nonnull List<BountyRef> pool, long now) {
        if (!board.enabled()) return List.of();
        List<BountyRef> candidates = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        for (BountyRef ref : pool) {
            int weight = 1;
            if (ref instanceof BountyAssetRef assetRef) {
                BountyAsset asset = assetRef.asset();
                BountyAsset.BoardMembership m = asset.membershipOn(board.boardId());
                if (m == null) continue;
                if (asset.getRequires() != null && !gates.get().passes(subject, asset.getRequires())) continue;
                weight = m.getWeight();
            }
            candidates.add(ref);
            weights.add(weight);
        }
        int want = Math.min(board.asset().getPosted(), candidates.size());
        Random rng = new Random(board.boardId().hashCode() * 31L + board.rotation().periodIndex(now));
        List<BountyRef> out = new ArrayList<>(want);
        while (out.size() < want) {
            int total = 0;
            for (int w : weights) total += w;
            int pick = rng.nextInt(total);
            int i = 0;
            while (pick >= weights.get(i)) pick -= weights.get(i++);
            out.add(candidates.remove(i));
            weights.remove(i);
        }
        return out;
    }

    /**
     * Accepts a posted bounty: starts its quest at the board. Null on success, else why not ("not_posted",
     * "unknown_quest", or the quest engine's refusal).
     */
    @Nullable
    public String accept(@Nonnull Subject subject, @Nonnull BoardAssetSpec board, @Nonnull List<BountyRef> pool,
                         @Nonnull String bountyId, long now) {
        boolean posted = false;
        for (BountyRef ref : activeSetFor(subject, board, pool, now)) posted |= ref.bountyId().equals(bountyId);
        if (!posted) return "not_posted";
        QuestEngine quests = ProgressionRuntime.quests();
        Quest quest = quests.quest(bountyId);
        if (quest == null) return "unknown_quest";
        QuestEngine.Acceptance can = quests.canAccept(subject, quest);
        if (!can.allowed()) return can.reason() == null ? "refused" : can.reason();
        return quests.accept(subject, quest, board.boardId()) ? null : "refused";
    }
}
