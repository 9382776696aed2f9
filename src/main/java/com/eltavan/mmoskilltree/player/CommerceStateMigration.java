package com.eltavan.mmoskilltree.player;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.commerce.CommerceStore;
import com.eltavan.common.commerce.CommerceStores;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One-time migration of a player's economy state — the wallet balances, the lifetime
 * spent accrual, and the shop purchase records — off the {@code SkillComponent}
 * fields onto the shared wallet and purchase store.
 *
 * <p>{@link com.eltavan.common.commerce.CommerceStore#claimMigration} blocks a second run for
 * the same subject, and a player with nothing legacy writes nothing.
 */
public final class CommerceStateMigration {

    /** Migration id claimed once per subject. */
    public static final String MIGRATION_ID = "mmoskilltree:commerce-1.6.0";

    private CommerceStateMigration() {}

    /**
     * Claims the migration for this subject and copies its legacy records, when it has any.
     *
     * @return {@code true} when this call performed the claim (records written, or nothing to
     *         write)
     */
    public static boolean migrateOnce(@Nullable PlayerRef playerRef, @Nullable Player player,
                                      @Nullable SkillComponent skills) {
        // Without a ref or the legacy component there is nothing to claim, and no claim is made.
        if (playerRef == null || skills == null) {
            return false;
        }
        try {
            Subject subject = Subject.of(playerRef, player);
            if (subject == null) {
                return false;
            }
            CommerceStore store = CommerceStores.get();
            // A false claim means another call already took this migration for the subject, so no
            // records are written twice.
            if (!store.claimMigration(subject, MIGRATION_ID)) {
                return false;
            }
            int moved = write(store, subject, skills);
            if (moved > 0) {
                SafeLog.info("[commerce] moved " + moved
                        + " economy record(s) for " + playerRef.getUsername()
                        + " onto the shared wallet and purchase store");
            } else {
                SafeLog.fine("[commerce] nothing to move for " + playerRef.getUsername());
            }
            // Once the claim succeeds, true is returned even when nothing moved.
            return true;
        } catch (Throwable t) {
            SafeLog.warn("[commerce] could not move the economy state for "
                    + playerRef.getUsername(), t);
            // A failure after the claim is still reported as false.
            return false;
        }
    }

    private static int write(@Nonnull CommerceStore store,
                             @Nonnull Subject subject,
                             @Nonnull SkillComponent skills) {
        int moved = 0;
        Map<String, Long> balances = skills.getCurrencies();
        for (Map.Entry<String, Long> entry : balances.entrySet()) {
            Long amount = entry.getValue();
            // Null keys and zero, negative or missing amounts carry no state and are skipped, so
            // an empty wallet writes nothing.
            if (entry.getKey() == null || amount == null || amount <= 0L) {
                continue;
            }
            store.setBalance(subject, entry.getKey(), amount);
            moved++;
        }
        Map<String, Long> spent = skills.getLifetimeCurrencySpent();
        for (Map.Entry<String, Long> entry : spent.entrySet()) {
            Long amount = entry.getValue();
            if (entry.getKey() == null || amount == null || amount <= 0L) {
                continue;
            }
            store.setLifetimeSpent(subject, entry.getKey(), amount);
            moved++;
        }
        // Purchase records are fields that may be null, unlike the getters above, so they are
        // null-checked.
        Map<String, Long> totals = skills.shopPurchaseTotals;
        Map<String, Long> today = skills.shopPurchasesToday;
        long epochDay = skills.shopPurchaseEpochDay;
        if (totals != null) {
            for (Map.Entry<String, Long> entry : totals.entrySet()) {
                String offerId = entry.getKey();
                if (offerId == null) {
                    continue;
                }
                int total = clampToInt(entry.getValue());
                // The day count is looked up by the same offer id; an offer absent from today's
                // map counts 0 for today.
                int day = today == null ? 0 : clampToInt(today.get(offerId));
                // An offer with neither a lifetime total nor a purchase today is not written.
                if (total <= 0 && day <= 0) {
                    continue;
                }
                // The epoch day, the day count and the lifetime total are written in one call.
                store.setPurchases(subject, offerId, epochDay, day, total);
                moved++;
            }
        }
        return moved;
    }

    /** Clamps a positive long count into int range; null or non-positive gives 0. */
    private static int clampToInt(@Nullable Long value) {
        if (value == null || value <= 0L) {
            return 0;
        }
        // Counts above the int range clamp to Integer.MAX_VALUE; for example 5000000000 becomes
        // 2147483647.
        return (int) Math.min(Integer.MAX_VALUE, value);
    }
}
