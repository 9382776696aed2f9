package com.eltavan.mmoskilltree.ability.input;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.loot.GroundSpillSinks;
import com.eltavan.common.loot.reward.LootRewardKinds;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Keeps the three ability-cast items ({@link #CAST_ITEM_IDS}) in the player's
 * inventory, restoring any that are missing and fit.
 *
 * <p>Stateless — every entry point takes the {@link Player}; only the per-player
 * restore cooldown lives in {@link SkillComponent} ({@code lastCastItemRestoreMs}).
 *
 * <p>{@link PlayerAccess#combinedBackpackStorageHotbar} covers backpack + storage + hotbar,
 * which is where {@link #playerHasItem} looks for an existing item.
 */
public final class AbilityCastItemService {

    /** Asset ids of the cast-only items, in order (slot 1..3). */
    public static final String[] CAST_ITEM_IDS = {
            "Mmo_Ability_Cast_Slot_1",
            "Mmo_Ability_Cast_Slot_2",
            "Mmo_Ability_Cast_Slot_3"
    };

    /** Soft cooldown between restores (15 minutes). */
    public static final long RESTORE_COOLDOWN_MS = 15L * 60_000L;

    /**
     * Source tag passed to the loot hand-out for every cast-item grant.
     */
    private static final String SOURCE = "mmo_cast_items";

    private static final AbilityCastItemService INSTANCE = new AbilityCastItemService();

    public static AbilityCastItemService getInstance() {
        return INSTANCE;
    }

    private AbilityCastItemService() {}

    /**
     * Whether the player carries {@code itemId} in backpack, storage or hotbar.
     * Guards the hand-out against creating a duplicate.
     */
    public boolean playerHasItem(@Nonnull Player player, @Nonnull String itemId) {
        CombinedItemContainer storage = PlayerAccess.combinedBackpackStorageHotbar(player);
        // Having at least one is enough: canRemoveItemStacks with quantity 1 means the item is
        // already present somewhere in these containers.
        return storage != null && storage.canRemoveItemStacks(List.of(new ItemStack(itemId, 1)));
    }

    /**
     * Give back any missing cast item that fits in the player's inventory.
     * Unless {@code ignoreCooldown} is set, a restore within
     * {@link #RESTORE_COOLDOWN_MS} of the last one is refused. The cooldown stamp
     * is only updated when at least one item was given.
     *
     * @param ignoreCooldown true to bypass the player's restore cooldown.
     */
    @Nonnull
    public RestoreResult restoreMissing(
            @Nonnull Player player,
            @Nonnull SkillComponent skills,
            boolean ignoreCooldown) {
        long now = System.currentTimeMillis();
        if (!ignoreCooldown) {
            // Elapsed time since the last restore, despite the name; a zero stamp means a first
            // restore always passes.
            long remaining = now - skills.lastCastItemRestoreMs;
            // The returned wait is what is left of the window, for example 5 minutes elapsed gives
            // 10 minutes remaining.
            if (remaining < RESTORE_COOLDOWN_MS) return RestoreResult.cooldown(RESTORE_COOLDOWN_MS - remaining);
        }
        int given = 0;
        int alreadyHad = 0;
        int couldNotFit = 0;
        Subject subject = Subject.of(player);
        Ref<EntityStore> ref = player.getReference();
        for (String itemId : CAST_ITEM_IDS) {
            if (playerHasItem(player, itemId)) {
                alreadyHad++;
                continue;
            }
            ItemStack item = new ItemStack(itemId, 1);
            // Only hand the item over when a pickup of it would fit; otherwise count it as couldNotFit.
            if (subject == null || ref == null
                    || !GroundSpillSinks.pickupFits(ref, ref.getStore(), List.of(item))) {
                couldNotFit++;
                continue;
            }
            if (handOver(subject, item)) {
                given++;
            } else {
                couldNotFit++;
            }
        }
        // The stamp is not set when nothing was given, so a pass that finds every item present or
        // no room does not start a cooldown.
        if (given > 0) {
            skills.lastCastItemRestoreMs = now;
            MMOSkillTreePlugin.getInstance().players()
                    .markDirtyAndFlush(PlayerAccess.playerRef(player), PlayerDataDomain.SKILLS);
        }
        return RestoreResult.gave(given, alreadyHad, couldNotFit);
    }

    /** Hand one cast item to the player; true when the spill reports a positive quantity. */
    @SuppressWarnings("unchecked")
    private static boolean handOver(@Nonnull Subject subject, @Nonnull ItemStack item) {
        // The raw cast reads the spill result values as Integer quantities; any positive entry
        // means the item reached the player.
        for (Integer quantity : (Collection<Integer>) (Collection) LootRewardKinds.handToPlayer(subject,
                SOURCE, SafeLog::warn).build().spill(List.of(item)).values()) {
            if (quantity > 0) return true;
        }
        return false;
    }

    /** Remaining restore cooldown in millis for a player (0 = ready). */
    public long cooldownRemainingMs(@Nonnull SkillComponent skills) {
        // A stamp in the future gives a result above the full cooldown; the clamp below only stops
        // values going negative.
        long remaining = (System.currentTimeMillis() - skills.lastCastItemRestoreMs);
        long left = RESTORE_COOLDOWN_MS - remaining;
        return left > 0 ? left : 0;
    }

    /** Outcome of a {@link #restoreMissing} pass. */
    public static final class RestoreResult {
        public final int given;
        public final int alreadyHad;
        public final int couldNotFit;
        public final long cooldownRemainingMs;

        private RestoreResult(int given, int alreadyHad, int couldNotFit, long cooldownRemainingMs) {
            this.given = given;
            this.alreadyHad = alreadyHad;
            this.couldNotFit = couldNotFit;
            this.cooldownRemainingMs = cooldownRemainingMs;
        }

        static RestoreResult gave(int given, int alreadyHad, int couldNotFit) {
            return new RestoreResult(given, alreadyHad, couldNotFit, 0);
        }

        static RestoreResult cooldown(long remainingMs) {
            // Counts are zero here because no inventory check ran during a cooldown refusal.
            return new RestoreResult(0, 0, 0, remainingMs);
        }

        public boolean isOnCooldown() { return cooldownRemainingMs > 0; }
    }
}
