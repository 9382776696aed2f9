package com.eltavan.mmoskilltree.event;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ListTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.Transaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.FlatXpGrant;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.xptoken.XpTokenMeta;

import java.awt.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Auto-redeems {@code Mmo_XpToken} items as they are picked up, i.e. when a token add shows up as an
 * inventory change on a player.
 * <p>
 * Flat fixed XP is applied directly via {@link FlatXpGrant}. The spent token is then removed from the
 * player inventory, and a notification is sent if any XP was granted.
 * @see XpTokenMeta
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class XpTokenAutoPickupEventSystem extends EntityEventSystem<EntityStore, InventoryChangeEvent> {

	public XpTokenAutoPickupEventSystem() {
		super(InventoryChangeEvent.class);
	}

	@Nullable
	@Override
	public Query<EntityStore> getQuery() {
		return Query.and(PlayerRef.getComponentType(), Player.getComponentType());
	}

	@Override
	public void handle(int index,
		@Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
		@Nonnull Store<EntityStore> store,
		@Nonnull CommandBuffer<EntityStore> commandBuffer,
		@Nonnull InventoryChangeEvent event) {
		try {
			Transaction tx = event.getTransaction();
			// A failed or absent transaction added nothing to the inventory, so there is no token
			// to redeem.
			if (tx == null || !tx.succeeded()) return;

			// Only the first token add in the transaction is redeemed; a second token in the same
			// change stays in the inventory.
			SlotTransaction added = findTokenAdd(tx);
			if (added == null) return;

			ItemStack stack = added.getSlotAfter();
			// The add is matched on getSlotAfter, so the stack read here is the picked-up token
			// itself.
			if (stack == null) return;

			XpTokenMeta meta = stack.getFromMetadataOrNull(XpTokenMeta.KEYED_CODEC);
			if (meta == null || !meta.isValid()) {
				// No redeemable skill/amount on the token: leave it untouched and note it in debug logs.
				SafeLog.fine("XpToken auto-pickup: Mmo_XpToken with no redeemable metadata, no-op");
				return;
			}
			String skillId = meta.getSkillId();

			// The query guarantees the entity has both PlayerRef and Player, but the lookup can
			// still return null and ends the handler quietly.
			Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
			PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
			if (playerRef == null) return;

			// Read-only lookup: the flat grant only needs an existing SkillComponent.
			SkillComponent skills = MMOSkillTreePlugin.getInstance().players().peekComponent(store, ref, SkillComponent.TYPE);
			// Without a SkillComponent nothing is granted and the token is kept, so it can still
			// be redeemed later.
			if (skills == null) return;

			// The token is removed whatever this returns, so a grant of zero XP still consumes it.
			long granted = FlatXpGrant.grantFlatXp(store, ref, skills, skillId, meta.getAmount());

			// Remove the spent token from the player inventory.
			event.getItemContainer().removeItemStackFromSlot(added.getSlot());

			// The notification only goes out for a positive grant; a zero grant removes the token
			// without any message.
			if (granted > 0) {
				NotificationUtil.sendNotification(playerRef.getPacketHandler(),
					Msg.tr("notify.xptoken.pickup_granted", granted, Messages.skillNameMsg(skillId))
						.color(Color.GREEN));
			}
		} catch (Exception e) {
			// Every failure is caught and logged, so a bad token can never break the inventory
			// event chain; if it throws before removal, the token stays.
			SafeLog.severe("Error auto-redeeming XP token on pickup: " + e.getMessage());
		}
	}

	/** Finds the slot add that picked up an {@code Mmo_XpToken}, walking container/aggregate wrappers; null if no token add. */
	@Nullable
	static SlotTransaction findTokenAdd(@Nonnull Transaction tx) {
		// Leaf case: a successful add whose resulting stack has the item id Mmo_XpToken. Removals
		// and other actions never match.
		if (tx instanceof SlotTransaction slot) {
			if (!slot.succeeded() || !slot.getAction().isAdd()) return null;
			ItemStack after = slot.getSlotAfter();
			return (after != null && "Mmo_XpToken".equals(after.getItemId())) ? slot : null;
		}
		// Item stack transactions are searched depth-first, returning the first child that
		// matches; null children are skipped.
		if (tx instanceof ItemStackTransaction stack) {
			for (SlotTransaction child : stack.getSlotTransactions()) {
				if (child == null) continue;
				SlotTransaction found = findTokenAdd(child);
				if (found != null) return found;
			}
			return null;
		}
		// List entries that are not Transactions are ignored; nested lists are searched
		// recursively.
		if (tx instanceof ListTransaction<?> list) {
			for (Object o : list.getList()) {
				if (o instanceof Transaction child) {
					SlotTransaction found = findTokenAdd(child);
					if (found != null) return found;
				}
			}
			return null;
		}
		// Any other transaction type is treated as having no token add.
		return null;
	}

}
