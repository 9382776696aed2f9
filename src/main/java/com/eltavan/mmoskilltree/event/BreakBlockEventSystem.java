package com.eltavan.mmoskilltree.event;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.objectives.producer.ProgressDispatch;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.requirement.ActionRequirementService;

import java.awt.Color;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Refuses a block break whose block-tool requirement the held item does not meet: the event is
 * cancelled and the player told what is required. Ordered before the shared {@code BREAK_BLOCK}
 * producer, a refused break is never credited (XP, luck, quests and achievements all run from
 * that producer's moment, which a cancelled event does not produce).
 */
public class BreakBlockEventSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    @Nonnull
    private final Set<Dependency<EntityStore>> dependencies;

    /**
     * Ordered before the shared {@code BREAK_BLOCK} producer.
     *
     * @throws IllegalArgumentException when that producer is not registered
     */
    public BreakBlockEventSystem() {
        this(true);
    }

    /**
     * @param ordered true to run before the shared {@code BREAK_BLOCK} producer (which must then be
     *                registered, else IllegalArgumentException); false for no ordering at all
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public BreakBlockEventSystem(boolean ordered) {
        super(BreakBlockEvent.class);
        // With no dependencies nothing places this system before the producer.
        if (!ordered) {
            this.dependencies = Set.of();
            return;
        }
        // Resolved when the system is built, so the producer must already be registered. Otherwise
        // construction throws rather than running unordered.
        Class<? extends ISystem<EntityStore>> producer = ProgressDispatch.producer(ProgressDispatch.BREAK_BLOCK);
        if (producer == null || !isRegistered(producer)) {
            throw new IllegalArgumentException("no shared " + ProgressDispatch.BREAK_BLOCK + " producer system is registered");
        }
        this.dependencies = Set.of(new SystemDependency(Order.BEFORE, producer));
    }

    /** Whether a system of this class is registered on the entity store. */
    private static boolean isRegistered(@Nonnull Class<? extends ISystem<EntityStore>> systemClass) {
        // Matched with isInstance, so an instance of a subclass of the producer class also counts
        // as registered.
        for (ISystem<EntityStore> system : EntityStore.REGISTRY.getSystems()) {
            if (systemClass.isInstance(system)) return true;
        }
        return false;
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return dependencies;
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        // Only players are held to tool requirements.
        return PlayerRef.getComponentType();
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> chunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull BreakBlockEvent event) {
        // A break another system already refused is left alone: no second check and no second
        // notification.
        if (event.isCancelled()) return;
        ItemStack held = event.getItemInHand();
        // An empty hand and an empty stack both check as holding no tool, a null id.
        String heldItemId = (held == null || held.isEmpty()) ? null : held.getItemId();
        ActionRequirementService.CheckResult check =
                ActionRequirementService.checkBlockToolRequirement(event.getBlockTypeId(), heldItemId);
        if (check.meetsRequirement()) return;

        // The block stays as it was and the shared producer skips the cancelled event.
        event.setCancelled(true);
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        // The break stays cancelled even when no PlayerRef is found; only the message is skipped.
        if (playerRef != null) {
            Message msg = Msg.tr("notify.tool_requirement_not_met", check.getRequiredToolsSummary())
                    .color(new Color(0xFF4A4A));
            NotificationUtil.sendNotification(playerRef.getPacketHandler(), msg);
        }
    }
}
