// Stand-in for the game server's API (com.hypixel.hytale): the server's built-in /give command.
package com.hypixel.hytale.server.host;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * {@code /give <player> <item> [--quantity=N]}: puts the items in the online player's hotbar (or
 * storage when the hotbar is full) on the player's world, and fires the inventory change. Operators only.
 */
final class GiveCommand extends AbstractCommand {

    private final RequiredArg<String> playerArg = withRequiredArg("player", "Who gets the items", ArgTypes.STRING);
    private final RequiredArg<String> itemArg = withRequiredArg("item", "The item id", ArgTypes.STRING);
    private final DefaultArg<Integer> quantityArg =
            withDefaultArg("quantity", "How many", ArgTypes.INTEGER, 1, "1");

    GiveCommand() {
        super("give", "Give items to a player");
        setPermissionGroups("hytale.command.give");
    }

    @Override
    protected CompletableFuture<Void> executeCommand(@Nonnull CommandContext ctx) {
        String name = ctx.get(playerArg);
        int quantity = ctx.get(quantityArg);
        PlayerRef target = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
        Ref<EntityStore> ref = target == null ? null : target.getReference();
        if (ref == null || !ref.isValid()) {
            ctx.sendMessage(Message.raw("Player not found: " + name).color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        if (quantity < 1) {
            ctx.sendMessage(Message.raw("The quantity must be at least 1.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        World world = ref.getStore().getExternalData().getWorld();
        CompletableFuture<Void> done = new CompletableFuture<>();
        world.execute(() -> {
            try {
                ItemStack stack = new ItemStack(ctx.get(itemArg), quantity);
                boolean all = give(ref.getStore(), ref, stack);
                System.out.println("[world] " + target.getUsername() + " got " + stack + (all ? "" : " (inventory full)"));
                ctx.sendMessage(Message.raw("Gave " + quantity + " x " + stack.getItemId() + " to " + target.getUsername()
                        + (all ? "" : " (part did not fit)")));
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }

    /** Adds the stack to the hotbar, or the storage when the hotbar has no room; true when all of it fit. */
    private static boolean give(Store<EntityStore> store, Ref<EntityStore> ref, ItemStack stack) {
        InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        InventoryComponent target = hotbar;
        if (!hotbar.getInventory().canAddItemStack(stack)) {
            target = store.getComponent(ref, InventoryComponent.Storage.getComponentType());
        }
        ItemStackTransaction tx = target.getInventory().addItemStack(stack);
        store.invoke(ref, new InventoryChangeEvent(
                target == hotbar ? InventoryComponent.Hotbar.getComponentType() : InventoryComponent.Storage.getComponentType(),
                target, tx));
        return tx.getRemainder() == null;
    }
}
