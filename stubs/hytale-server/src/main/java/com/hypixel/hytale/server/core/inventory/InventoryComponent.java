// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One section of an entity's inventory (hotbar, armor, utility, backpack, storage), each its own
 * component holding an {@link ItemContainer}.
 */
public abstract class InventoryComponent implements Component<EntityStore> {
    private final ItemContainer inventory;

    protected InventoryComponent(short capacity) {
        this.inventory = new ItemContainer(capacity);
    }

    @Nonnull
    public ItemContainer getInventory() {
        return inventory;
    }

    /** The stack in the active hotbar slot of the entity, or null for an empty hand or no hotbar. */
    @Nullable
    public static ItemStack getItemInHand(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        if (!ref.isValid()) return null;
        Hotbar hotbar = accessor.getComponent(ref, Hotbar.getComponentType());
        return hotbar == null ? null : hotbar.getActiveItem();
    }

    /** A section with a selected slot (hotbar, utility). */
    public abstract static class Selectable extends InventoryComponent {
        private byte activeSlot;

        protected Selectable(short capacity) {
            super(capacity);
        }

        /** The selected slot, or -1 when none is. */
        public byte getActiveSlot() {
            return activeSlot;
        }

        public void setActiveSlot(byte activeSlot) {
            if (activeSlot >= getInventory().getCapacity()) {
                throw new IndexOutOfBoundsException("slot " + activeSlot);
            }
            this.activeSlot = activeSlot < 0 ? -1 : activeSlot;
        }

        @Nullable
        public ItemStack getActiveItem() {
            return activeSlot < 0 ? null : getInventory().getItemStack(activeSlot);
        }
    }

    public static class Hotbar extends Selectable {
        private static final ComponentType<EntityStore, Hotbar> TYPE =
                EntityStore.REGISTRY.registerComponent(Hotbar.class, Hotbar::new);

        public Hotbar() {
            super((short) 9);
        }

        public static ComponentType<EntityStore, Hotbar> getComponentType() {
            return TYPE;
        }
    }

    public static class Utility extends Selectable {
        private static final ComponentType<EntityStore, Utility> TYPE =
                EntityStore.REGISTRY.registerComponent(Utility.class, Utility::new);

        public Utility() {
            super((short) 4);
            setActiveSlot((byte) -1);
        }

        public static ComponentType<EntityStore, Utility> getComponentType() {
            return TYPE;
        }
    }

    public static class Armor extends InventoryComponent {
        private static final ComponentType<EntityStore, Armor> TYPE =
                EntityStore.REGISTRY.registerComponent(Armor.class, Armor::new);

        public Armor() {
            super((short) 4);
        }

        public static ComponentType<EntityStore, Armor> getComponentType() {
            return TYPE;
        }
    }

    public static class Backpack extends InventoryComponent {
        private static final ComponentType<EntityStore, Backpack> TYPE =
                EntityStore.REGISTRY.registerComponent(Backpack.class, Backpack::new);

        public Backpack() {
            super((short) 9);
        }

        public static ComponentType<EntityStore, Backpack> getComponentType() {
            return TYPE;
        }
    }

    public static class Storage extends InventoryComponent {
        private static final ComponentType<EntityStore, Storage> TYPE =
                EntityStore.REGISTRY.registerComponent(Storage.class, Storage::new);

        public Storage() {
            super((short) 36);
        }

        public static ComponentType<EntityStore, Storage> getComponentType() {
            return TYPE;
        }
    }
}
