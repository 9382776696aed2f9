// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.host;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The host lines for time, eating, equipping, falling and worlds: {@code wait}, {@code consume},
 * {@code equip}, {@code fall} and {@code world create|enter|remove}.
 */
final class HostEvents {

    /** Falling speed, in blocks per second. */
    static final double FALL_SPEED = 20.0;
    /** A fall up to this height does no harm; each block beyond it costs {@link #FALL_DAMAGE_PER_BLOCK} health. */
    static final double SAFE_FALL_BLOCKS = 3.0;
    static final float FALL_DAMAGE_PER_BLOCK = 5f;

    private HostEvents() {
    }

    /** One game tick of every world in the universe. */
    static void tickWorlds(float dt) {
        for (World w : Universe.get().getWorlds().values()) {
            if (w.isAlive()) w.tick(dt);
        }
    }

    // ---------- time ----------

    /**
     * The worlds run at their normal rate (30 ticks a second, with their queued tasks) for that many
     * seconds of real time; the player's health is printed each second it changed.
     */
    static void waitFor(HostActions host, double seconds) throws InterruptedException {
        long tickNanos = Math.round(HostActions.TICK_SECONDS * 1e9);
        long start = System.nanoTime();
        long end = start + Math.round(seconds * 1e9);
        long next = start;
        int ticks = 0;
        float shown = health(host);
        long nextReport = start + TimeUnit.SECONDS.toNanos(1);
        while (System.nanoTime() < end) {
            tickWorlds(HostActions.TICK_SECONDS);
            ticks++;
            next += tickNanos;
            long now = System.nanoTime();
            if (now >= nextReport) {
                float h = health(host);
                if (h != shown) {
                    System.out.printf("[world] %d s: %s's health %s%n", TimeUnit.NANOSECONDS.toSeconds(now - start),
                            host.player().getUsername(), h);
                    shown = h;
                }
                nextReport += TimeUnit.SECONDS.toNanos(1);
            }
            long sleep = Math.min(next, end) - System.nanoTime();
            if (sleep > 0) TimeUnit.NANOSECONDS.sleep(sleep);
        }
        System.out.println("[world] " + seconds + " s passed (" + ticks + " ticks); " + host.player().getUsername()
                + "'s health " + health(host));
    }

    private static float health(HostActions host) {
        return NpcSpawner.health(host.world().getEntityStore().getStore(), host.player().getReference());
    }

    // ---------- items ----------

    /**
     * The player eats or drinks one of the item from the hand (the item is first taken in hand as
     * {@code hold} does): one unit leaves the active hotbar slot and the inventory change fires. Only an
     * item whose asset says {@code "Consumable": true} can be eaten.
     */
    static void consume(HostActions host, String itemId) {
        Item item = Item.getAssetMap().getAsset(itemId);
        if (item == null || !item.isConsumable()) {
            System.out.println("[world] " + itemId + " is not consumable (no item asset with \"Consumable\": true)");
            return;
        }
        host.hold(itemId);
        Store<EntityStore> store = host.world().getEntityStore().getStore();
        Ref<EntityStore> ref = host.player().getReference();
        InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        ItemStack held = hotbar.getActiveItem();
        if (held == null || !held.getItemId().equals(itemId)) return;
        SlotTransaction tx = hotbar.getInventory().removeItemStackFromSlot(hotbar.getActiveSlot(), 1);
        store.invoke(ref, new InventoryChangeEvent(InventoryComponent.Hotbar.getComponentType(), hotbar, tx));
        host.world().runTasks();
        System.out.println("[world] " + host.player().getUsername() + " consumed one " + itemId
                + " (" + (tx.getSlotAfter() == null ? 0 : tx.getSlotAfter().getQuantity()) + " left in hand)");
    }

    /**
     * The player puts one of the item (from the hotbar, backpack or storage) into a free armor slot or
     * utility slot (the utility slot becomes the active one). The section is {@code armor} or
     * {@code utility}, by default the one the item's asset has a part for. Both inventory changes fire.
     */
    static void equip(HostActions host, String itemId, String section) {
        Item item = Item.getAssetMap().getAsset(itemId);
        if (section == null) {
            section = item != null && item.getArmor() != null ? "armor"
                    : item != null && item.getUtility() != null ? "utility" : null;
        }
        if (section == null || !(section.equals("armor") || section.equals("utility"))) {
            System.out.println("[world] equip " + itemId + ": say armor or utility (the item's asset has neither part)");
            return;
        }
        Store<EntityStore> store = host.world().getEntityStore().getStore();
        Ref<EntityStore> ref = host.player().getReference();
        boolean armor = section.equals("armor");
        InventoryComponent to = armor
                ? store.getComponent(ref, InventoryComponent.Armor.getComponentType())
                : store.getComponent(ref, InventoryComponent.Utility.getComponentType());
        short free = -1;
        for (short i = 0; i < to.getInventory().getCapacity() && free < 0; i++) {
            if (to.getInventory().getItemStack(i) == null) free = i;
        }
        if (free < 0) {
            System.out.println("[world] " + host.player().getUsername() + " has no free " + section + " slot");
            return;
        }
        for (InventoryComponent from : List.of(
                store.getComponent(ref, InventoryComponent.Hotbar.getComponentType()),
                store.getComponent(ref, InventoryComponent.Backpack.getComponentType()),
                store.getComponent(ref, InventoryComponent.Storage.getComponentType()))) {
            short slot = firstSlot(from.getInventory(), itemId);
            if (slot < 0) continue;
            SlotTransaction taken = from.getInventory().removeItemStackFromSlot(slot, 1);
            store.invoke(ref, new InventoryChangeEvent(typeOf(from), from, taken));
            SlotTransaction put = to.getInventory().setItemStackForSlot(free, taken.getSlotBefore().withQuantity(1));
            if (to instanceof InventoryComponent.Utility utility) utility.setActiveSlot((byte) free);
            store.invoke(ref, new InventoryChangeEvent(typeOf(to), to, put));
            host.world().runTasks();
            System.out.println("[world] " + host.player().getUsername() + " equipped " + itemId + " (" + section
                    + " slot " + free + ")");
            return;
        }
        System.out.println("[world] " + host.player().getUsername() + " has no " + itemId + " to equip");
    }

    private static com.hypixel.hytale.component.ComponentType<EntityStore, ? extends InventoryComponent> typeOf(
            InventoryComponent c) {
        if (c instanceof InventoryComponent.Hotbar) return InventoryComponent.Hotbar.getComponentType();
        if (c instanceof InventoryComponent.Utility) return InventoryComponent.Utility.getComponentType();
        if (c instanceof InventoryComponent.Armor) return InventoryComponent.Armor.getComponentType();
        if (c instanceof InventoryComponent.Backpack) return InventoryComponent.Backpack.getComponentType();
        return InventoryComponent.Storage.getComponentType();
    }

    private static short firstSlot(ItemContainer c, String itemId) {
        for (short i = 0; i < c.getCapacity(); i++) {
            ItemStack cur = c.getItemStack(i);
            if (cur != null && cur.getItemId().equals(itemId)) return i;
        }
        return -1;
    }

    // ---------- falling ----------

    /**
     * The player falls that many blocks at {@link #FALL_SPEED} (off the ground, falling, its fall distance
     * growing each tick), lands (one tick on the ground), then takes the fall damage: cause {@code Fall},
     * {@link #FALL_DAMAGE_PER_BLOCK} health for each block beyond {@link #SAFE_FALL_BLOCKS}.
     */
    static void fall(HostActions host, double distance) throws Exception {
        World world = host.world();
        Store<EntityStore> store = world.getEntityStore().getStore();
        Ref<EntityStore> ref = host.player().getReference();
        com.hypixel.hytale.protocol.MovementStates states =
                store.getComponent(ref, MovementStatesComponent.getComponentType()).getMovementStates();
        Player player = store.getComponent(ref, Player.getComponentType());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        Velocity velocity = store.getComponent(ref, Velocity.getComponentType());
        double step = FALL_SPEED * HostActions.TICK_SECONDS;
        double fallen = 0;
        states.onGround = false;
        states.falling = true;
        velocity.set(new Vector3d(0, -FALL_SPEED, 0));
        while (fallen < distance) {
            double d = Math.min(step, distance - fallen);
            fallen += d;
            Vector3d pos = transform.getPosition();
            transform.setPosition(new Vector3d(pos.x, pos.y - d, pos.z));
            player.setCurrentFallDistance(fallen);
            world.tick(HostActions.TICK_SECONDS);
        }
        states.onGround = true;
        states.falling = false;
        velocity.set(new Vector3d(0, 0, 0));
        player.setCurrentFallDistance(0);
        world.tick(HostActions.TICK_SECONDS);
        System.out.println("[world] " + host.player().getUsername() + " fell " + distance + " blocks and landed");
        float damage = (float) Math.max(0, distance - SAFE_FALL_BLOCKS) * FALL_DAMAGE_PER_BLOCK;
        if (damage > 0) host.handle("hurt " + damage + " Fall");
    }

    // ---------- worlds ----------

    /** {@code world create <name>}, {@code world enter <name>}, {@code world remove <name>}. */
    static void world(HostActions host, String[] w) {
        String what = w.length > 1 ? w[1] : "";
        String name = w.length > 2 ? w[2] : null;
        if (name == null || !(what.equals("create") || what.equals("enter") || what.equals("remove"))) {
            System.out.println("[world] use: world create <name> | world enter <name> | world remove <name>");
            return;
        }
        World target = Universe.get().getWorld(name);
        if (what.equals("create")) {
            if (target != null) {
                System.out.println("[world] a world named " + name + " exists");
                return;
            }
            World created = new World(name, UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8)));
            Universe.get().addWorld(created);
            created.tick(0f);
            System.out.println("[world] created world " + name);
            return;
        }
        if (target == null) {
            System.out.println("[world] no world named " + name);
            return;
        }
        if (what.equals("enter")) {
            enter(host, target);
            return;
        }
        if (target == host.world() || target == Universe.get().getDefaultWorld()) {
            System.out.println("[world] " + name + " is the default world or the player's world; it stays");
            return;
        }
        Universe.get().removeWorld(target);
        target.runTasks();
        target.setAlive(false);
        System.out.println("[world] removed world " + name);
    }

    /** The player's entity leaves its world's store for the target's; the player is ready there. */
    private static void enter(HostActions host, World target) {
        PlayerRef player = host.player();
        World from = host.world();
        if (target == from) {
            System.out.println("[world] " + player.getUsername() + " is already in " + target.getName());
            return;
        }
        Holder<EntityStore> holder = from.getEntityStore().getStore().removeEntity(player.getReference(), RemoveReason.UNLOAD);
        player.removedFromWorld(holder);
        from.removePlayer(player);
        from.runTasks();
        Store<EntityStore> store = target.getEntityStore().getStore();
        Ref<EntityStore> entity = store.addEntity(holder, AddReason.LOAD);
        Player component = store.getComponent(entity, Player.getComponentType());
        component.setReference(entity);
        player.addedToWorld(target.getWorldUuid(), entity);
        target.addPlayer(player);
        host.enteredWorld(target);
        target.runTasks();
        HytaleServer.get().getEventBus().dispatchFor(PlayerReadyEvent.class, target.getName())
                .dispatch(new PlayerReadyEvent(component));
        target.runTasks();
        System.out.println("[server] " + player.getUsername() + " is in world " + target.getName());
    }
}
