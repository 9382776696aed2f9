package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.ItemLineage;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.loot.stamp.StampTooltip;
import com.eltavan.common.stats.StackStats;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.item.ItemEnhanceRoll;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.awt.Color;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nonnull;

/**
 * {@code /mmoitemenhance [replace|refresh]}: admin command that rolls enhancement stats onto
 * the held hotbar item (armor, weapon or tool rolls per {@link ItemEnhanceRoll}) and paints
 * the stat tooltip via {@link StampTooltip}. {@code replace} wipes existing enhancement first;
 * the default merges the new rolls onto existing stats via {@link StackStats#mergeWith}.
 *
 * <p>{@code refresh} re-paints the tooltip from the item's existing stats without re-rolling.
 */
public class ItemEnhanceCommand extends AbstractPlayerCommand {

	/**
	 * Any value other than "replace" or "refresh", including none, selects the default merge roll.
	 */
	private final OptionalArg<String> modeArg = this.withOptionalArg("mode",
			"\"replace\" wipes existing enhancement first (default merges); \"refresh\" re-stamps the tooltip from the item's existing stats with no re-roll",
			ArgTypes.STRING);

	// Shared RNG for enhancement rolls
	private final Random random = new Random();

	public ItemEnhanceCommand() {
		super("mmoitemenhance", "Roll enhancement stats onto your held item. Usage: /mmoitemenhance [replace|refresh]");
	}

	@Override
	protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
			@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
		if (!PermissionUtil.hasAdminPermission(playerRef)) {
			ctx.sendMessage(Msg.tr("ui.itemenhance.no_permission").color(Color.RED));
			return;
		}

		InventoryComponent.Hotbar hotbar = PlayerAccess.hotbar(store, ref);
		if (hotbar == null) {
			ctx.sendMessage(Msg.tr("ui.itemenhance.no_player").color(Color.RED));
			return;
		}
		ItemStack held = hotbar.getActiveItem();
		// An empty hand ends here before any mode is read, so "refresh" also requires a held item.
		if (held == null || held.isEmpty()) {
			ctx.sendMessage(Msg.tr("ui.itemenhance.empty_hand").color(Color.YELLOW));
			return;
		}

		String mode = modeArg.get(ctx);
		if ("refresh".equalsIgnoreCase(mode)) {
			// No re-roll: re-paint the tooltip from the stats already stamped on the stack.
			refreshDisplay(ctx, hotbar, held);
			return;
		}

		// Armor rolls by armor block; weapons by their combat skill; anything else rolls as a
		// gathering tool inferred from the item id.
		Item asset = held.getItem();
		String[] entries;
		// Armor is checked first, so an item with both armor and weapon blocks rolls as armor.
		if (asset != null && asset.getArmor() != null) {
			entries = ItemEnhanceRoll.rollArmor(random);
		} else {
			boolean hasWeaponBlock = asset != null && asset.getWeapon() != null;
			CombatWeaponUtil.CombatSkillResult combatSkill =
					CombatWeaponUtil.resolveCombatSkillFromItem(held);
			String combatSkillId = combatSkill.getSkillId();
			// An item can count as a weapon through a resolved combat skill even without a weapon
			// block.
			if (ItemEnhanceRoll.isWeaponish(hasWeaponBlock, combatSkillId)) {
				entries = ItemEnhanceRoll.rollWeapon(random, combatSkillId);
			} else {
				String gatheringSkillId =
						ItemEnhanceRoll.inferGatheringSkill(ItemLineage.of(held.getItemId()));
				entries = ItemEnhanceRoll.rollTool(random, gatheringSkillId);
			}
		}

		// Replace wipes prior keys; the default merges onto whatever's already stamped.
		boolean replace = "replace".equalsIgnoreCase(mode);
		Map<String, Double> rolled = ItemEnhanceRoll.toEntryMap(entries);
		// In merge mode keys already stamped on the item are kept and combined with the new rolls
		// by mergeWith; replace keeps only the fresh rolls.
		Map<String, Double> combined = replace ? rolled : StackStats.mergeWith(held, rolled);
		ItemStack enhanced = StackStats.stampReplacing(held, combined);
		// Paint the tooltip lines for the stamped stats on the same stack
		enhanced = StampTooltip.apply(enhanced, combined, null);
		// The edited copy must be written back to the active slot; nothing here changes the held
		// stack itself.
		hotbar.getInventory().setItemStackForSlot((short) hotbar.getActiveSlot(), enhanced);

		// Report exactly what was rolled
		ctx.sendMessage(Msg.tr("ui.itemenhance.rolled", Msg.raw(String.join(", ", entries))).color(Color.GREEN));
		ctx.sendMessage(Msg.tr("ui.itemenhance.persists_note").color(Color.GRAY));
	}

	/**
	 * Re-paints the tooltip from the stats already stamped on the held item, leaving the
	 * values unchanged.
	 */
	private static void refreshDisplay(@Nonnull CommandContext ctx, @Nonnull InventoryComponent.Hotbar hotbar,
			@Nonnull ItemStack held) {
		Map<String, Double> existing = StackStats.entriesOf(held);
		// A null or empty stat map produces a message and leaves the slot untouched.
		if (existing == null || existing.isEmpty()) {
			ctx.sendMessage(Msg.tr("ui.itemenhance.refresh_none").color(Color.YELLOW));
			return;
		}
		// Values are not re-rolled or merged; only the tooltip is repainted from the existing map.
		ItemStack refreshed = StampTooltip.apply(held, existing, null);
		hotbar.getInventory().setItemStackForSlot((short) hotbar.getActiveSlot(), refreshed);
		ctx.sendMessage(Msg.tr("ui.itemenhance.refreshed").color(Color.GREEN));
	}

}
