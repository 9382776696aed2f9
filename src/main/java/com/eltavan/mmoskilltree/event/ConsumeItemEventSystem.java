package com.eltavan.mmoskilltree.event;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ActionType;
import com.hypixel.hytale.server.core.inventory.transaction.ClearTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ListTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.MoveTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.Transaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.objective.ProgressEvents;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Counts the consumption of consumable items from the active hotbar slot ({@link ObjectiveType#CONSUME_ITEM}).
 * A successful single-unit remove of a {@code Consumable} item on the active hotbar slot counts as one eat.
 *
 * Moves, clears and any transaction that also adds to a slot are ignored, as is a remove that follows a
 * craft recorded via {@link #markCraft} within {@link #CRAFT_VETO_MS}.
 */
public class ConsumeItemEventSystem extends EntityEventSystem<EntityStore, InventoryChangeEvent> {

    private static final long CRAFT_VETO_MS = 250L;
    /**
     * Keyed by player UUID with the wall-clock time of the last craft; concurrent because
     * markCraft and clearPlayer are static and may be called from outside this system's handler.
     */
    private static final ConcurrentHashMap<UUID, Long> LAST_CRAFT = new ConcurrentHashMap<>();

    public ConsumeItemEventSystem() {
        super(InventoryChangeEvent.class);
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        return PlayerRef.getComponentType();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull InventoryChangeEvent event) {
        if (!((Object) event.getInventory() instanceof InventoryComponent.Hotbar hotbar)) {
            return; // eat is a hotbar action; ignore other containers
        }
        byte active = hotbar.getActiveSlot();
        // A negative active slot means no slot is selected, so no remove can match it.
        if (active < 0) {
            return;
        }
        Transaction rootTx = event.getTransaction();
        if (rootTx == null || !rootTx.succeeded()) {
            return;
        }
        // Only the root is tested here; a move or clear nested inside a list is not rejected by
        // this check.
        if (rootTx instanceof MoveTransaction || rootTx instanceof ClearTransaction) {
            return; // moves and clears are never an eat
        }
        // Checked before the remove search so that a tree holding both a remove and an add on any
        // slot is rejected as a whole, even when the remove is on the active slot.
        if (containsAdd(rootTx)) {
            return; // a grow of a slot, not an eat consume
        }
        SlotTransaction solo = findActiveSlotRemove(rootTx, active);
        if (solo == null) {
            return; // not a remove on the active hotbar slot
        }
        ItemStack before = solo.getSlotBefore();
        if (before == null) {
            return;
        }
        int beforeQty = before.getQuantity();
        int afterQty = (solo.getSlotAfter() != null) ? solo.getSlotAfter().getQuantity() : 0;
        // Only a net drop of exactly one counts: 5 to 4, or 1 to an emptied slot (after counted as
        // 0), is an eat; 5 to 3 or 5 to 0 is not.
        if (beforeQty - afterQty != 1) {
            return; // a one-at-a-time eat action only; ignore >1 stack ops
        }
        Item item = before.getItem();
        if (item == null || !item.isConsumable()) {
            return; // Consumable:false is not eat-able
        }
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        if (playerRef == null) {
            return;
        }
        // Suppress the remove that is really a side-effect of a recent craft.
        UUID uuid = playerRef.getUuid();
        // A player with no UUID skips the craft veto entirely and the remove is still counted.
        if (uuid != null) {
            Long craftedAt = LAST_CRAFT.get(uuid);
            // A remove within 250 ms of the last markCraft for this player is treated as craft
            // input; at 251 ms it counts as an eat again. Stamps are only replaced, never expired,
            // until clearPlayer runs.
            if (craftedAt != null && System.currentTimeMillis() - craftedAt < CRAFT_VETO_MS) {
                return;
            }
        }
        ProgressEvents.fire(store, commandBuffer, ref, ObjectiveType.CONSUME_ITEM, before.getItemId(), null, 1L);
    }

    /**
     * Finds a succeeded leaf remove on the active hotbar slot. Item stack and list transactions are
     * searched recursively; only a slot remove at the active slot qualifies.
     */
    @Nullable
    private static SlotTransaction findActiveSlotRemove(@Nonnull Transaction tx, byte active) {
        if (tx instanceof SlotTransaction st) {
            // Unlike the ItemStackTransaction branch, a bare slot transaction is checked once with
            // no iteration, and a miss ends the search.
            return st.succeeded() && st.getAction() == ActionType.REMOVE && st.getSlot() == active ? st : null;
        }
        if (tx instanceof ItemStackTransaction it) {
            // The raw cast lets the leaves be read as SlotTransaction; null leaves are skipped
            // rather than ending the search.
            for (SlotTransaction leaf : (List<SlotTransaction>) (List) it.getSlotTransactions()) {
                if (leaf != null && leaf.succeeded() && leaf.getAction() == ActionType.REMOVE && leaf.getSlot() == active) {
                    return leaf;
                }
            }
            return null;
        }
        // Nested lists are searched depth first and the first qualifying remove wins, so at most
        // one eat is counted per event.
        if (tx instanceof ListTransaction<?> list) {
            for (Object child : list.getList()) {
                if (child instanceof Transaction childTx) {
                    SlotTransaction found = findActiveSlotRemove(childTx, active);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /** True when the tree contains any add to a slot (a grow), which disqualifies it from being an eat. */
    private static boolean containsAdd(@Nonnull Transaction tx) {
        if (tx instanceof SlotTransaction st) {
            // Any succeeded add action disqualifies, whatever slot it touches.
            return st.succeeded() && st.getAction().isAdd();
        }
        if (tx instanceof ItemStackTransaction it) {
            for (SlotTransaction leaf : (List<SlotTransaction>) (List) it.getSlotTransactions()) {
                if (leaf != null && leaf.succeeded() && leaf.getAction().isAdd()) {
                    return true;
                }
            }
            return false;
        }
        if (tx instanceof ListTransaction<?> list) {
            for (Object child : list.getList()) {
                if (child instanceof Transaction childTx && containsAdd(childTx)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Stamp a craft for this player: a consume within the veto window is treated as a craft side-effect, not an eat. */
    public static void markCraft(@Nullable UUID playerId) {
        if (playerId != null) {
            // A later craft overwrites the earlier stamp, so the window always runs from the most
            // recent craft.
            LAST_CRAFT.put(playerId, System.currentTimeMillis());
        }
    }

    public static void clearPlayer(@Nonnull UUID playerId) {
        // Drops the player's craft stamp, such as when they leave; the veto then no longer applies
        // to them.
        LAST_CRAFT.remove(playerId);
    }
}
