// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.interaction.type;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3f;

/** Null-safe reads of what an interaction runs on: its owner, target, buffer, world, held item and entity poses. */
public final class InteractionCtx {

    private InteractionCtx() {}

    /** The entity that owns the chain (the caster), or null. */
    @Nullable
    public static Ref<EntityStore> owner(@Nullable InteractionContext ctx) {
        return ctx == null ? null : ctx.getOwningEntity();
    }

    /** The entity the interaction runs on (e.g. a projectile fired by the owner), or null. */
    @Nullable
    public static Ref<EntityStore> firingEntity(@Nullable InteractionContext ctx) {
        return ctx == null ? null : ctx.getEntity();
    }

    /** The chain's target entity when it is still valid, else null. */
    @Nullable
    public static Ref<EntityStore> target(@Nullable InteractionContext ctx) {
        Ref<EntityStore> t = ctx == null ? null : ctx.getTargetEntity();
        return t != null && t.isValid() ? t : null;
    }

    @Nullable
    public static CommandBuffer<EntityStore> buffer(@Nullable InteractionContext ctx) {
        return ctx == null ? null : ctx.getCommandBuffer();
    }

    /** The world the interaction runs in, or null. */
    @Nullable
    public static World world(@Nullable InteractionContext ctx) {
        CommandBuffer<EntityStore> cb = buffer(ctx);
        EntityStore es = cb == null ? null : cb.getExternalData();
        return es == null ? null : es.getWorld();
    }

    /** The held item, or null when the hand is empty. */
    @Nullable
    public static ItemStack heldItem(@Nullable InteractionContext ctx) {
        ItemStack item = ctx == null ? null : ctx.getHeldItem();
        return ItemStack.isEmpty(item) ? null : item;
    }

    /** Whether the held item is a placeable block: an item with no weapon, armor, utility, ability or interactions. */
    public static boolean isCarryingBlock(@Nullable InteractionContext ctx) {
        ItemStack stack = heldItem(ctx);
        Item item = stack == null ? null : stack.getItem();
        if (item == null) return false;
        return item.getWeapon() == null && item.getArmor() == null && item.getUtility() == null
                && item.getAbility() == null && !item.isConsumable()
                && (item.getInteractions() == null || item.getInteractions().isEmpty());
    }

    /** The entity's UUID, or null. */
    @Nullable
    public static UUID entityId(@Nullable InteractionContext ctx, @Nullable Ref<EntityStore> ref) {
        CommandBuffer<EntityStore> cb = buffer(ctx);
        if (cb == null || ref == null || !ref.isValid()) return null;
        UUIDComponent id = cb.getComponent(ref, UUIDComponent.getComponentType());
        return id == null ? null : id.getUuid();
    }

    /** The entity's player handle, or null for a non-player. */
    @Nullable
    public static PlayerRef player(@Nullable InteractionContext ctx, @Nullable Ref<EntityStore> ref) {
        CommandBuffer<EntityStore> cb = buffer(ctx);
        if (cb == null || ref == null || !ref.isValid()) return null;
        return cb.getComponent(ref, PlayerRef.getComponentType());
    }

    /** A copy of the entity's feet position, or null. */
    @Nullable
    public static Vector3d position(@Nullable InteractionContext ctx, @Nullable Ref<EntityStore> ref) {
        CommandBuffer<EntityStore> cb = buffer(ctx);
        if (cb == null || ref == null || !ref.isValid()) return null;
        TransformComponent t = cb.getComponent(ref, TransformComponent.getComponentType());
        return t == null || t.getPosition() == null ? null : new Vector3d(t.getPosition());
    }

    /** The entity's position raised by {@code height}, or null. */
    @Nullable
    public static Vector3d eyePosition(@Nullable InteractionContext ctx, @Nullable Ref<EntityStore> ref, double height) {
        Vector3d pos = position(ctx, ref);
        return pos == null ? null : pos.add(0.0, height, 0.0);
    }

    /** The unit vector the entity looks along (head rotation, else body rotation), or null. */
    @Nullable
    public static Vector3d lookDirection(@Nullable InteractionContext ctx, @Nullable Ref<EntityStore> ref) {
        CommandBuffer<EntityStore> cb = buffer(ctx);
        if (cb == null || ref == null || !ref.isValid()) return null;
        HeadRotation head = cb.getComponent(ref, HeadRotation.getComponentType());
        if (head != null) return head.getDirection().normalize();
        TransformComponent t = cb.getComponent(ref, TransformComponent.getComponentType());
        Vector3f rot = t == null ? null : t.getRotation();
        if (rot == null) return null;
        double pitch = rot.x;
        double yaw = rot.y;
        return new Vector3d(Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch))
                .normalize();
    }
}
