// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.host;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.InteractivelyPickupItemEvent;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.InventorySetActiveSlotEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.Transaction;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import org.joml.Vector3d;
import org.joml.Vector3i;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * What the host does for one input line. A line starting with "/" is a command the player typed;
 * the other words fire what the game fires for that action (see {@link #USAGE}).
 */
final class HostActions {
    static final float TICK_SECONDS = 1f / 30f;

    static final String USAGE = """
            Host actions (one per line; a line starting with / is a command the player types):
              break <blockId> [x y z]        the player breaks a block
              place <blockId> [x y z]        the player places a block
              craft <itemId> [quantity]      the player crafts an item (it goes to the inventory)
              pickup <itemId> [qty] [{meta}] the player picks up an item (it goes to the inventory);
                                             {meta} is the stack's metadata document as JSON
              spawn <npcType>                an NPC appears next to the player
              hit <npcType> <amount>         the player deals damage to that NPC (spawned if absent)
              kill <npcType>                 the player kills that NPC (spawned if absent)
              hurt <amount> [cause]          the player takes damage (default cause Physical)
              hurt <amount> by <npcType>     the player takes damage from that NPC (spawned if absent)
              click <selector|index>         the player clicks an element of the open page (the selector is
                                             the rest of the line, e.g. click #Rows[2] #RemoveBtn)
              type <selector> <text>         the player types into a field of the open page (the selector is
                                             the leading words that start with #, the text the rest)
              close                          the player closes the open page
              use <interactionId|{json}>     the player uses the held item's interaction (an asset id, or one defined inline)
              hold <itemId>                  the player takes the first stack of an item in hand (selects its hotbar slot,
                                             or moves it from the backpack/storage into the hotbar; fires the active-slot change)
              press <input>                  the player presses an input (Ability1..Ability4, Pick, Primary, Secondary):
                                             runs the root set for it on the player, else the held item's
              aim <npcType>                  the player looks at that NPC (spawned if absent)
              interact <npcType>             the player uses (presses F on) an NPC of that role standing in the world:
                                             the NPC's own Use interaction runs for the player, aimed at the NPC
              tick [n]                       n game ticks (default 30 = one second)
              wait <seconds>                 the worlds run ticks and queued tasks at the normal rate for that
                                             long (real time: clock timers such as heal over time advance)
              consume <itemId>               the player eats/drinks one of an item (taken in hand first; the
                                             item's asset must say "Consumable": true)
              equip <itemId> [armor|utility] the player puts one of an item from the inventory into a free
                                             armor or utility slot (default: the part the item's asset has)
              fall <blocks>                  the player falls that far and lands; beyond 3 blocks it takes
                                             5 Fall damage per block
              world create|enter|remove <name>  a world is added, the player moves into it, or it is removed
              move sprint|swim <seconds>     the player sprints on the ground (or swims) at 5 m/s
              station start <id> [scale]     (--with-rpgstations) start working a station
              station cycle [n]              n work cycles of the player's station session
              station idle [n]               n idle cycles
              station stop                   end the session (prints its summary)
              station gather <id>            the station gathers unattended for the player
              disconnect                     the player leaves
              connect <name> [guest]         a player (re)joins, as an operator or (guest) with no permission
              help                           this text
              stop                           shut down""";

    private World world;
    private final Map<String, Ref<EntityStore>> npcs = new LinkedHashMap<>();
    private PlayerRef player;

    HostActions(World world) {
        this.world = world;
    }

    private Store<EntityStore> store() {
        return world.getEntityStore().getStore();
    }

    private Ref<EntityStore> playerEntity() {
        if (player == null || player.getReference() == null) throw new IllegalStateException("no player is connected");
        return player.getReference();
    }

    void handle(String line) throws Exception {
        if (line.startsWith("/")) {
            playerEntity(); // a command is typed by the connected player
            await(CommandManager.get().handleCommand(player, line));
            return;
        }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "break" -> blockEvent(new BreakBlockEvent(itemInHand(), at(w, 2), w[1]));
            case "place" -> blockEvent(new PlaceBlockEvent(itemInHand(), at(w, 2), w[1]));
            case "craft" -> craft(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
            case "pickup" -> pickup(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1,
                    w.length > 3 ? org.bson.BsonDocument.parse(String.join(" ", Arrays.copyOfRange(w, 3, w.length))) : null);
            case "spawn" -> System.out.println("[world] spawned " + w[1] + " " + npc(w[1]));
            case "hit" -> damageNpc(w[1], Float.parseFloat(w[2]));
            case "kill" -> kill(w[1]);
            case "hurt" -> hurt(w);
            case "click" -> page("click", pageManager().click(line.substring(w[0].length()).strip()));
            case "type" -> {
                int n = 1;
                while (n < w.length - 1 && w[n + 1].startsWith("#")) n++;
                page("type", pageManager().type(String.join(" ", Arrays.copyOfRange(w, 1, n + 1)),
                        String.join(" ", Arrays.copyOfRange(w, n + 1, w.length))));
            }
            case "close" -> page("close", pageManager().dismiss());
            case "use" -> use(line.substring(line.indexOf(' ') + 1).strip());
            case "hold" -> hold(w[1]);
            case "press" -> press(w[1]);
            case "aim" -> aim(w[1]);
            case "interact" -> interact(w[1]);
            case "tick" -> ticks(w.length > 1 ? Integer.parseInt(w[1]) : 30);
            case "wait" -> HostEvents.waitFor(this, Double.parseDouble(w[1]));
            case "consume" -> HostEvents.consume(this, w[1]);
            case "equip" -> HostEvents.equip(this, w[1], w.length > 2 ? w[2] : null);
            case "fall" -> HostEvents.fall(this, Double.parseDouble(w[1]));
            case "world" -> HostEvents.world(this, w);
            case "move" -> move(w[1], Float.parseFloat(w[2]));
            case "station" -> StationActions.handle(this, w);
            case "disconnect" -> disconnect();
            case "connect" -> connect(w[1], !(w.length > 2 && w[2].equals("guest")));
            case "help" -> System.out.println(USAGE);
            default -> System.out.println("Unknown action '" + w[0] + "'. " + USAGE);
        }
    }

    World world() {
        return world;
    }

    /** The player moved into another world: actions now act there (its NPCs are spawned anew). */
    void enteredWorld(World entered) {
        world = entered;
        npcs.clear();
    }

    PlayerRef player() {
        playerEntity();
        return player;
    }

    /** Runs world tasks until the future is done (bounded). */
    void await(CompletableFuture<?> future) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!future.isDone() && System.nanoTime() < end) {
            world.runTasks();
            Thread.sleep(2);
        }
        world.runTasks();
        if (!future.isDone()) System.err.println("[server] still running after 10 s");
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) world.tick(TICK_SECONDS);
    }

    // ---------- movement ----------

    static final double MOVE_SPEED = 5.0;

    /** The player sprints (on the ground) or swims along x at MOVE_SPEED for the given time, then stops. */
    private void move(String how, float seconds) {
        Ref<EntityStore> ref = playerEntity();
        boolean swim = how.equals("swim");
        if (!swim && !how.equals("sprint")) throw new IllegalArgumentException("move sprint|swim <seconds>");
        com.hypixel.hytale.protocol.MovementStates states =
                store().getComponent(ref, MovementStatesComponent.getComponentType()).getMovementStates();
        Velocity velocity = store().getComponent(ref, Velocity.getComponentType());
        TransformComponent transform = store().getComponent(ref, TransformComponent.getComponentType());
        states.sprinting = !swim;
        states.swimming = swim;
        states.onGround = !swim;
        states.horizontalIdle = false;
        velocity.set(new Vector3d(MOVE_SPEED, 0, 0));
        int n = Math.round(seconds / TICK_SECONDS);
        for (int i = 0; i < n; i++) {
            Vector3d pos = transform.getPosition();
            transform.setPosition(new Vector3d(pos.x + MOVE_SPEED * TICK_SECONDS, pos.y, pos.z));
            world.tick(TICK_SECONDS);
        }
        states.sprinting = false;
        states.swimming = false;
        states.onGround = true;
        states.horizontalIdle = true;
        velocity.set(new Vector3d(0, 0, 0));
        world.runTasks();
        System.out.println("[world] " + player.getUsername() + (swim ? " swam " : " sprinted ") + Math.round(MOVE_SPEED * n * TICK_SECONDS) + " m");
    }

    // ---------- players ----------

    void connect(String name) throws Exception {
        connect(name, true);
    }

    /** An operator holds {@code *}; a guest holds no permission, like an ordinary player on a real server. */
    void connect(String name, boolean operator) throws Exception {
        if (player != null) disconnect();
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        PacketHandler connection = new PacketHandler(name);
        PlayerRef ref = new PlayerRef(uuid, name, connection);
        if (operator) ref.grantPermission("*");
        Holder<EntityStore> holder = Universe.get().getPlayerStorage().load(uuid);
        holder.putComponent(PlayerRef.getComponentType(), ref);
        holder.putComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid));
        holder.ensureAndGetComponent(TransformComponent.getComponentType()).setPosition(new Vector3d(0, 64, 0));
        holder.ensureAndGetComponent(HeadRotation.getComponentType());
        holder.ensureAndGetComponent(Velocity.getComponentType());
        holder.ensureAndGetComponent(MovementStatesComponent.getComponentType()).getMovementStates().onGround = true;
        holder.putComponent(EntityTrackerSystems.EntityViewer.getComponentType(), new EntityTrackerSystems.EntityViewer(connection));
        holder.ensureAndGetComponent(InventoryComponent.Hotbar.getComponentType());
        holder.ensureAndGetComponent(InventoryComponent.Utility.getComponentType());
        holder.ensureAndGetComponent(InventoryComponent.Armor.getComponentType());
        holder.ensureAndGetComponent(InventoryComponent.Backpack.getComponentType());
        holder.ensureAndGetComponent(InventoryComponent.Storage.getComponentType());
        holder.ensureAndGetComponent(Player.getComponentType());
        holder.ensureAndGetComponent(com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule.get().getEntityStatMapComponentType());
        holder.ensureAndGetComponent(com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent.getComponentType());
        ref.removedFromWorld(holder);

        System.out.println("[server] " + name + " connecting (" + uuid + ")");
        HytaleServer.get().getEventBus().dispatchFor(PlayerConnectEvent.class).dispatch(new PlayerConnectEvent(ref, holder));
        if (!connection.isConnected()) {
            System.out.println("[server] " + name + " was refused: " + connection.getDisconnectReason());
            return;
        }
        Universe.get().addPlayer(ref);
        Ref<EntityStore> entity = store().addEntity(holder, AddReason.LOAD);
        store().getComponent(entity, Player.getComponentType()).setReference(entity);
        ref.addedToWorld(world.getWorldUuid(), entity);
        store().getComponent(entity, Player.getComponentType()).setReference(entity);
        world.addPlayer(ref);
        player = ref;
        for (Ref<EntityStore> npc : npcs.values()) track(npc);
        world.runTasks();
        Player component = store().getComponent(entity, Player.getComponentType());
        HytaleServer.get().getEventBus().dispatchFor(PlayerReadyEvent.class, world.getName())
                .dispatch(new PlayerReadyEvent(component));
        world.runTasks();
        System.out.println("[server] " + name + " is in world " + world.getName());
    }

    void disconnect() throws Exception {
        if (player == null) return;
        PlayerRef leaving = player;
        HytaleServer.get().getEventBus().dispatchFor(PlayerDisconnectEvent.class).dispatch(new PlayerDisconnectEvent(leaving));
        world.runTasks();
        Ref<EntityStore> entity = leaving.getReference();
        if (entity != null) {
            Holder<EntityStore> holder = store().removeEntity(entity, RemoveReason.UNLOAD);
            leaving.removedFromWorld(holder);
            Universe.get().getPlayerStorage().save(leaving.getUuid(), holder);
        }
        world.removePlayer(leaving);
        Universe.get().removePlayer(leaving);
        leaving.getPacketHandler().disconnect("Disconnected");
        world.runTasks();
        player = null;
        System.out.println("[server] " + leaving.getUsername() + " left; saved");
    }

    // ---------- blocks, items ----------

    private ItemStack itemInHand() {
        return InventoryComponent.getItemInHand(store(), playerEntity());
    }

    private static Vector3i at(String[] w, int from) {
        if (w.length < from + 3) return new Vector3i(0, 63, 1);
        return new Vector3i(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private void blockEvent(CancellableEcsEvent event) {
        store().invoke(playerEntity(), event);
        world.runTasks();
        System.out.println("[world] " + event.getClass().getSimpleName() + (event.isCancelled() ? " cancelled" : " done"));
    }

    private void craft(String itemId, int quantity) {
        CraftRecipeEvent event = new CraftRecipeEvent(itemId, new ItemStack(itemId, quantity), 1);
        store().invoke(playerEntity(), event);
        if (event.isCancelled()) {
            System.out.println("[world] craft of " + itemId + " cancelled");
            return;
        }
        give(event.getOutput());
    }

    private void pickup(String itemId, int quantity, org.bson.BsonDocument metadata) {
        InteractivelyPickupItemEvent event = new InteractivelyPickupItemEvent(new ItemStack(itemId, quantity, metadata));
        store().invoke(playerEntity(), event);
        if (event.isCancelled() || ItemStack.isEmpty(event.getItemStack())) {
            System.out.println("[world] pickup of " + itemId + " cancelled");
            return;
        }
        give(event.getItemStack());
    }

    /** Puts a stack in the hotbar (then the storage) and fires the inventory change. */
    private void give(ItemStack stack) {
        Ref<EntityStore> ref = playerEntity();
        InventoryComponent.Hotbar hotbar = store().getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        InventoryComponent target = hotbar;
        if (!hotbar.getInventory().canAddItemStack(stack)) {
            target = store().getComponent(ref, InventoryComponent.Storage.getComponentType());
        }
        Transaction tx = target.getInventory().addItemStack(stack);
        store().invoke(ref, new InventoryChangeEvent(
                target == hotbar ? InventoryComponent.Hotbar.getComponentType() : InventoryComponent.Storage.getComponentType(),
                target, tx));
        world.runTasks();
        System.out.println("[world] " + player.getUsername() + " got " + stack + (tx.succeeded() ? "" : " (inventory full)"));
    }

    /** Selects the hotbar slot holding the item, or first moves the first such stack from the backpack/storage there. */
    void hold(String itemId) {
        Ref<EntityStore> ref = playerEntity();
        InventoryComponent.Hotbar hotbar = store().getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        short slot = firstSlot(hotbar.getInventory(), itemId);
        for (InventoryComponent from : new InventoryComponent[] {
                store().getComponent(ref, InventoryComponent.Backpack.getComponentType()),
                store().getComponent(ref, InventoryComponent.Storage.getComponentType())}) {
            short at = slot < 0 ? firstSlot(from.getInventory(), itemId) : -1;
            if (at < 0) continue;
            var move = from.getInventory().moveItemStackFromSlot(at, from.getInventory().getItemStack(at).getQuantity(), hotbar.getInventory());
            if (move.succeeded()) slot = move.getAddTransaction().getSlotTransactions().get(0).getSlot();
        }
        if (slot >= 0) {
            byte previous = hotbar.getActiveSlot();
            hotbar.setActiveSlot((byte) slot);
            InventorySetActiveSlotEvent event = new InventorySetActiveSlotEvent(previous, (byte) slot);
            store().invoke(ref, event);
            if (event.isCancelled()) hotbar.setActiveSlot(previous);
            world.runTasks();
        }
        System.out.println("[world] " + player.getUsername() + (slot < 0 ? " has no " + itemId + " to hold (or no hotbar room)" : " holds " + itemInHand()));
    }

    private static short firstSlot(com.hypixel.hytale.server.core.inventory.container.ItemContainer c, String itemId) {
        for (short i = 0; i < c.getCapacity(); i++) {
            ItemStack cur = c.getItemStack(i);
            if (cur != null && cur.getItemId().equals(itemId)) return i;
        }
        return -1;
    }

    /** Runs an interaction (an asset id, or an inline definition loaded as an item's would be) with the held item. */
    private void use(String idOrJson) {
        String id = idOrJson.startsWith("{")
                ? com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction.CHILD_ASSET_CODEC
                        .decode(org.bson.BsonDocument.parse(idOrJson), new com.hypixel.hytale.codec.ExtraInfo())
                : idOrJson;
        com.hypixel.hytale.server.core.entity.InteractionManager.runInteraction(store(), playerEntity(),
                com.hypixel.hytale.protocol.InteractionType.Secondary, id);
        world.runTasks();
    }

    /** The player presses an input: the root it drives (the player's override, else the held item's) runs. */
    private void press(String input) {
        com.hypixel.hytale.server.core.entity.InteractionManager.runInteraction(store(), playerEntity(),
                com.hypixel.hytale.protocol.InteractionType.valueOf(input), null);
        world.runTasks();
    }

    /** The player turns their head so that they look from their eyes at the NPC's body centre. */
    private void aim(String type) {
        Ref<EntityStore> target = npc(type);
        Vector3d eye = new Vector3d(store().getComponent(playerEntity(), TransformComponent.getComponentType()).getPosition()).add(0, 1.6, 0);
        Vector3d to = new Vector3d(store().getComponent(target, TransformComponent.getComponentType()).getPosition()).add(0, 0.9, 0).sub(eye);
        store().getComponent(playerEntity(), HeadRotation.getComponentType()).getRotation()
                .set((float) Math.atan2(to.y, Math.hypot(to.x, to.z)), (float) Math.atan2(to.x, to.z), 0f);
        System.out.println("[world] " + player.getUsername() + " aims at " + type + " " + Math.round(to.length() * 10) / 10.0 + " m away");
    }

    /**
     * The player uses an NPC of the role (one whose Use input runs something, else the first): the root its
     * {@link com.hypixel.hytale.server.core.modules.interaction.Interactions} name for Use runs for the player,
     * with the NPC as the target.
     */
    private void interact(String type) {
        Ref<EntityStore> target = null;
        String root = null;
        for (Ref<EntityStore> ref : store().getRefs()) {
            com.hypixel.hytale.server.npc.entities.NPCEntity npc =
                    store().getComponent(ref, com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType());
            if (npc == null || !type.equals(npc.getRoleName())) continue;
            var own = store().getComponent(ref, com.hypixel.hytale.server.core.modules.interaction.Interactions.getComponentType());
            String use = own == null ? null : own.getInteractionId(com.hypixel.hytale.protocol.InteractionType.Use);
            if (target == null || (root == null && use != null)) {
                target = ref;
                root = use;
            }
        }
        if (target == null || root == null) {
            System.out.println("[world] " + (target == null ? "no " + type + " stands here" : type + " has nothing to use"));
            return;
        }
        Ref<EntityStore> npc = target;
        com.hypixel.hytale.server.core.entity.InteractionManager.runInteraction(store(), playerEntity(),
                com.hypixel.hytale.protocol.InteractionType.Use, root, ctx -> ctx.getMetaStore().putMetaObject(
                        com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction.TARGET_ENTITY, npc));
        world.runTasks();
    }

    // ---------- combat ----------

    private Ref<EntityStore> npc(String type) {
        Ref<EntityStore> existing = npcs.get(type);
        if (existing != null && existing.isValid()) return existing;
        Ref<EntityStore> ref = NpcSpawner.spawn(store(), type, new Vector3d(2, 64, 2));
        npcs.put(type, ref);
        if (player != null) track(ref);
        return ref;
    }

    private void track(Ref<EntityStore> npc) {
        Ref<EntityStore> viewerRef = playerEntity();
        EntityTrackerSystems.EntityViewer viewer = store().getComponent(viewerRef, EntityTrackerSystems.EntityViewer.getComponentType());
        EntityTrackerSystems.Visible visible = store().ensureAndGetComponent(npc, EntityTrackerSystems.Visible.getComponentType());
        EntityTrackerSystems.track(viewerRef, viewer, npc, visible);
    }

    private void damageNpc(String type, float amount) {
        Ref<EntityStore> target = npc(type);
        Damage damage = new Damage(new Damage.EntitySource(playerEntity()), cause("Physical"), amount);
        DamageSystems.executeDamage(target, store(), damage);
        world.runTasks();
        System.out.println("[world] " + player.getUsername() + " dealt " + damage.getAmount() + " damage to " + type
                + (damage.isCancelled() ? " (cancelled)" : ""));
        if (NpcSpawner.isDead(store(), target)) die(type, target);
    }

    private void kill(String type) {
        Ref<EntityStore> target = npc(type);
        damageNpc(type, Math.max(1f, NpcSpawner.health(store(), target)));
        if (target.isValid()) System.out.println("[world] " + type + " survived");
    }

    /** The NPC died: one tick lets the death systems see it, then the corpse is removed. */
    private void die(String type, Ref<EntityStore> target) {
        System.out.println("[world] " + type + " died");
        world.tick(TICK_SECONDS);
        NpcSpawner.removeCorpse(store(), target);
        npcs.remove(type);
        world.runTasks();
    }

    /** The player takes damage of a cause, or (with {@code by <npcType>}) from that NPC. */
    private void hurt(String[] w) {
        float amount = Float.parseFloat(w[1]);
        Damage.Source source = Damage.NULL_SOURCE;
        String cause = "Physical";
        if (w.length > 3 && w[2].equals("by")) {
            source = new Damage.EntitySource(npc(w[3]));
        } else if (w.length > 2) {
            cause = w[2];
        }
        Damage damage = new Damage(source, cause(cause), amount);
        DamageSystems.executeDamage(playerEntity(), store(), damage);
        world.runTasks();
        System.out.println("[world] " + player.getUsername() + " took " + damage.getAmount() + " " + cause + " damage"
                + (w.length > 3 && w[2].equals("by") ? " from " + w[3] : "") + (damage.isCancelled() ? " (cancelled)" : ""));
        if (NpcSpawner.isDead(store(), playerEntity())) {
            System.out.println("[world] " + player.getUsername() + " died");
            world.tick(TICK_SECONDS);
            NpcSpawner.respawn(store(), playerEntity());
            System.out.println("[world] " + player.getUsername() + " respawned");
        }
    }

    private static DamageCause cause(String id) {
        DamageCause known = DamageCause.getAssetMap().getAsset(id);
        return known != null ? known : new DamageCause(id);
    }

    // ---------- pages ----------

    private com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager pageManager() {
        return store().getComponent(playerEntity(), Player.getComponentType()).getPageManager();
    }

    private void page(String what, boolean done) {
        world.runTasks();
        System.out.println("[page] " + what + (done ? " done" : " had no effect (no page, or no such element)"));
    }

    static PluginBase plugin(String group, String name) {
        return PluginManager.get().getPlugin(new PluginIdentifier(group, name));
    }
}
