// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.producer;

import com.eltavan.common.progress.DispatchOptions;
import com.eltavan.common.progress.ObjectiveIndex;
import com.eltavan.common.progress.ZoneLocator;
import com.eltavan.common.progress.ZoneRef;
import com.eltavan.common.progress.runtime.Moment;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.progress.runtime.ProgressionSystem;
import com.eltavan.common.subject.Subject;
import com.eltavan.common.util.EntityIdentifierUtil;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.InteractivelyPickupItemEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The shared producers and the objective dispatch they feed. Each producer is an ECS system that turns one game
 * event into a {@link Moment} ({@code BREAK_BLOCK}, {@code PLACE_BLOCK}, {@code CRAFT_ITEM}, {@code PICKUP_ITEM},
 * {@code KILL_ENTITY}), hands it to every registered moment listener, then dispatches the matching objective
 * progress to the actor's quests and achievements. A cancelled event produces nothing, so a host system ordered
 * before a producer can refuse an action before it counts.
 */
public final class ProgressDispatch {

    public static final String BREAK_BLOCK = "BREAK_BLOCK";
    public static final String PLACE_BLOCK = "PLACE_BLOCK";
    public static final String CRAFT_ITEM = "CRAFT_ITEM";
    public static final String PICKUP_ITEM = "PICKUP_ITEM";
    public static final String KILL_ENTITY = "KILL_ENTITY";

    private ProgressDispatch() {}

    /** Registers every producer with the entity-store registry (done once when the runtime loads). */
    public static void installProducers(@Nonnull ComponentRegistry<EntityStore> registry) {
        registry.registerSystem(new BlockBreakProducer());
        registry.registerSystem(new PlaceBlockProducer());
        registry.registerSystem(new CraftProducer());
        registry.registerSystem(new PickupProducer());
        registry.registerSystem(new MobKillProducer());
    }

    /**
     * The producer system class of a moment kind, for hosts that order their own systems against it; null when no
     * shared producer publishes that kind.
     */
    @Nullable
    public static Class<? extends ISystem<EntityStore>> producer(@Nonnull String kindId) {
        return switch (kindId.trim().toUpperCase(Locale.ROOT)) {
            case BREAK_BLOCK -> BlockBreakProducer.class;
            case PLACE_BLOCK -> PlaceBlockProducer.class;
            case CRAFT_ITEM -> CraftProducer.class;
            case PICKUP_ITEM -> PickupProducer.class;
            case KILL_ENTITY -> MobKillProducer.class;
            default -> null;
        };
    }

    /**
     * Dispatches one objective event for an entity to its quests and achievements: each system only when the entity
     * has a subject for it, the system is on for that subject and some objective listens to the kind. The zone is
     * resolved once, and only when a listening objective is zone scoped.
     */
    public static void fire(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull String kindId,
                            @Nonnull String target, @Nullable String qualifier, long amount,
                            @Nonnull DispatchOptions options) {
        if (amount <= 0L || !ref.isValid()) return;
        String kind = kindId.trim().toUpperCase(Locale.ROOT);
        List<ObjectiveIndex.Entry> questEntries = ProgressionRuntime.quests().index().forKind(kind);
        List<ObjectiveIndex.Entry> achievementEntries = ProgressionRuntime.achievements().index().forKind(kind);
        if (questEntries.isEmpty() && achievementEntries.isEmpty()) return;
        ZoneRef zone = zoneScoped(questEntries) || zoneScoped(achievementEntries)
                ? ZoneLocator.currentZone(store, ref) : null;
        if (!questEntries.isEmpty()) {
            Subject subject = ProgressionRuntime.subjects().questSubject(store, ref);
            if (subject != null && ProgressionRuntime.systemEnabled(ProgressionSystem.QUEST, subject)) {
                ProgressionRuntime.questScope().run(subject, s ->
                        ProgressionRuntime.quests().dispatch(s, kind, target, qualifier, amount, zone, options));
            }
        }
        if (!achievementEntries.isEmpty()) {
            Subject subject = ProgressionRuntime.subjects().achievementSubject(store, ref);
            if (subject != null && ProgressionRuntime.systemEnabled(ProgressionSystem.ACHIEVEMENT, subject)) {
                ProgressionRuntime.achievementScope().run(subject, s ->
                        ProgressionRuntime.achievements().dispatch(s, kind, target, qualifier, amount, zone, options));
            }
        }
    }

    private static boolean zoneScoped(@Nonnull List<ObjectiveIndex.Entry> entries) {
        for (ObjectiveIndex.Entry e : entries) if (e.objective().zone() != null) return true;
        return false;
    }

    /** Publishes the moment, then counts it for the actor's objectives. */
    static void produce(@Nonnull Moment moment, long amount) {
        ProgressionRuntime.publishMoment(moment);
        fire(moment.store(), moment.ref(), moment.kindId(), moment.target(), moment.qualifier(), amount,
                DispatchOptions.FULL);
    }

    @Nullable
    private static String itemIdOf(@Nullable ItemStack stack) {
        return stack == null || stack.isEmpty() ? null : stack.getItemId();
    }

    // ------------------------------------------------------------------ producers

    /** BREAK_BLOCK: a player broke a block; the target is the block type id. */
    public static final class BlockBreakProducer extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public BlockBreakProducer() {
            super(BreakBlockEvent.class);
        }

        @Override
        public Query<EntityStore> getQuery() {
            return PlayerRef.getComponentType();
        }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                           CommandBuffer<EntityStore> commandBuffer, BreakBlockEvent event) {
            String block = event.getBlockTypeId();
            if (event.isCancelled() || block == null || block.isBlank()) return;
            produce(new Moment(BREAK_BLOCK, store, commandBuffer, chunk.getReferenceTo(index), block, null,
                    new BlockBreakPayload(event)), 1L);
        }
    }

    /** PLACE_BLOCK: a player placed a block; the target is the block type id. */
    public static final class PlaceBlockProducer extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public PlaceBlockProducer() {
            super(PlaceBlockEvent.class);
        }

        @Override
        public Query<EntityStore> getQuery() {
            return PlayerRef.getComponentType();
        }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                           CommandBuffer<EntityStore> commandBuffer, PlaceBlockEvent event) {
            String block = event.getBlockTypeId();
            if (event.isCancelled() || block == null || block.isBlank()) return;
            produce(new Moment(PLACE_BLOCK, store, commandBuffer, chunk.getReferenceTo(index), block, null,
                    new PlaceBlockPayload(event)), 1L);
        }
    }

    /** CRAFT_ITEM: a player crafted a recipe; the target is the output item (the recipe id when it has none). */
    public static final class CraftProducer extends EntityEventSystem<EntityStore, CraftRecipeEvent> {
        public CraftProducer() {
            super(CraftRecipeEvent.class);
        }

        @Override
        public Query<EntityStore> getQuery() {
            return PlayerRef.getComponentType();
        }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                           CommandBuffer<EntityStore> commandBuffer, CraftRecipeEvent event) {
            String recipe = event.getRecipeId();
            if (event.isCancelled() || recipe == null || recipe.isBlank()) return;
            String output = itemIdOf(event.getOutput());
            produce(new Moment(CRAFT_ITEM, store, commandBuffer, chunk.getReferenceTo(index),
                    output != null ? output : recipe, recipe, new CraftPayload(recipe, event)),
                    Math.max(1, event.getQuantity()));
        }
    }

    /** PICKUP_ITEM: a player picked up an item; the target is the item id, the amount the stack's quantity. */
    public static final class PickupProducer extends EntityEventSystem<EntityStore, InteractivelyPickupItemEvent> {
        public PickupProducer() {
            super(InteractivelyPickupItemEvent.class);
        }

        @Override
        public Query<EntityStore> getQuery() {
            return PlayerRef.getComponentType();
        }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                           CommandBuffer<EntityStore> commandBuffer, InteractivelyPickupItemEvent event) {
            ItemStack stack = event.getItemStack();
            String item = itemIdOf(stack);
            if (event.isCancelled() || item == null) return;
            produce(new Moment(PICKUP_ITEM, store, commandBuffer, chunk.getReferenceTo(index), item, null,
                    new PickupPayload(event)), Math.max(1, stack.getQuantity()));
        }
    }

    /**
     * KILL_ENTITY: an entity died of a blow an entity dealt. The moment goes to whoever the kill attribution credits
     * (the attacker by default); the target is the victim's role id and the qualifier the owners' kill qualifier.
     * Each death is produced once.
     */
    public static final class MobKillProducer extends EntityTickingSystem<EntityStore> {
        private final Set<Ref<EntityStore>> seen = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

        @Override
        public Query<EntityStore> getQuery() {
            return DeathComponent.getComponentType();
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                         CommandBuffer<EntityStore> commandBuffer) {
            Ref<EntityStore> victim = chunk.getReferenceTo(index);
            if (!seen.add(victim)) return;
            DeathComponent death = chunk.getComponent(index, DeathComponent.getComponentType());
            Damage blow = death == null ? null : death.getDeathInfo();
            if (blow == null || !(blow.getSource() instanceof Damage.EntitySource source)) return;
            Ref<EntityStore> attacker = source.getRef();
            if (attacker == null || !attacker.isValid() || attacker.equals(victim)) return;
            Ref<EntityStore> credited = ProgressionRuntime.creditFor(store, attacker);
            String mobId = EntityIdentifierUtil.getMobId(store, victim);
            if (mobId == null) return;
            produce(new Moment(KILL_ENTITY, store, commandBuffer, credited, mobId,
                    ProgressionRuntime.killQualifier(store, victim), new MobKillPayload(victim, death, attacker)), 1L);
        }
    }
}
