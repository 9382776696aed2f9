package com.eltavan.mmoskilltree.ability.modifier;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.InventorySetActiveSlotEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.Transaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.asset.type.AbilityModAsset;
import com.eltavan.mmoskilltree.asset.type.ItemAbilityGrantAsset;
import com.eltavan.mmoskilltree.item.MmoAbilityModsMeta;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Gear-sourced {@link AbilityModifier}s for the {@link AbilityModifierService}.
 *
 * <p>Holds a folded catalog of {@link ItemAbilityGrantAsset}s and a per-player snapshot of the modifiers granted by the
 * player's current loadout (held item, utility slot, worn armor). The snapshot is recomputed by the inventory trigger systems
 * and read by {@link #collectFor}.
 *
 * <p>Item-sourced modifiers are restricted: {@code SET}-shaped modifiers and combat-target (swing-scoped) modifiers are dropped,
 * and duplicate {@code ADD_STEP} insertions from the same source are collapsed.
 */
public final class GearAbilityModSource {

    /** Folded item-grant assets, keyed as supplied by the loaded layers. */
    private static final ConcurrentHashMap<String, ItemAbilityGrantAsset> CATALOG = new ConcurrentHashMap<>();

    /**
     * playerUUID -> already-sanitized list of every {@link AbilityModifier} this player's current loadout provides, recomputed
     * by {@link #recompute}.
     */
    private static final ConcurrentHashMap<UUID, List<AbilityModifier>> SNAPSHOTS = new ConcurrentHashMap<>();

    private GearAbilityModSource() {
    }

    // --- Catalog ----------------------------------------------------------------------------------------------------------------------

    /**
     * Folds one gear-grant layer into the catalog. With {@code replace} the existing catalog is cleared first; otherwise the layer
     * is merged in, overwriting entries with the same key.
     */
    public static void fold(@Nonnull Map<String, ItemAbilityGrantAsset> layer, boolean replace) {
        // Clearing before putAll means a replace layer leaves only its own keys. Because the two
        // calls are not atomic, a concurrent collectFromStack may briefly see an empty or partly
        // filled catalog.
        if (replace) {
            CATALOG.clear();
        }
        // On a key collision the later layer wins, so the fold order of layers decides which asset
        // a key ends up with.
        CATALOG.putAll(layer);
    }

    @Nonnull
    public static Map<String, ItemAbilityGrantAsset> catalog() {
        // This is a read-only live view and not a copy, so callers see later folds as they happen.
        return Collections.unmodifiableMap(CATALOG);
    }

    // --- Producer entry point --------------------------------------------------------------------------------------------------------

    /**
     * The player's current gear-sourced modifiers: the stored snapshot plus the modifiers resolved live from the held item's
     * metadata, sanitized. Returns an empty list if anything fails.
     */
    @Nonnull
    public static List<AbilityModifier> collectFor(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> casterRef) {
        try {
            List<AbilityModifier> raw = new ArrayList<>();
            UUID uuid = uuidOf(store, casterRef);
            if (uuid != null) {
                List<AbilityModifier> snapshot = SNAPSHOTS.get(uuid);
                if (snapshot != null) {
                    raw.addAll(snapshot);
                }
                // No recompute here: this is a read path; the snapshot is only written by the inventory trigger systems.
            }
            // The held item's own modifier metadata is read live so a just-equipped item contributes to the next cast.
            ItemStack held = InventoryComponent.getItemInHand(store, casterRef);
            // An empty stack adds nothing. Because the snapshot also walked the held item, its
            // catalog grants can appear twice here; the ADD_STEP dedup in sanitizeItemSourced
            // collapses only stamped duplicates.
            if (held != null && !ItemStack.isEmpty(held)) {
                raw.addAll(MmoAbilityModsMeta.resolveModifiers(held));
            }
            // Sanitize the combined list so the live held-item modifiers follow the same gear rules as the snapshot.
            return sanitizeItemSourced(raw);
        } catch (Throwable t) {
            // Any failure, including an Error, yields no gear modifiers for this cast rather than
            // aborting the cast.
            SafeLog.warn("GearAbilityModSource.collectFor failed: " + t.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Re-walks this player's loadout (held + utility + armor) and stores the surviving modifier set in {@link #SNAPSHOTS}. A player
     * with nothing gear-granted gets the entry removed rather than an empty list stored.
     */
    private static void recompute(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        try {
            UUID uuid = uuidOf(store, ref);
            // Entities that are not players have no snapshot key, so nothing is stored for them.
            if (uuid == null) {
                return;
            }
            List<AbilityModifier> collected = new ArrayList<>();
            // Held item.
            ItemStack held = InventoryComponent.getItemInHand(store, ref);
            // The flags are positional (held, armor, offhand); each call must set exactly one of
            // them so that the matching Apply condition is checked.
            collectFromStack(held, true, false, false, collected);
            // Utility slot - treated as the offhand.
            InventoryComponent.Utility utility = store.getComponent(ref, InventoryComponent.Utility.getComponentType());
            if (utility != null) {
                collectFromStack(utility.getActiveItem(), false, false, true, collected);
            }
            // Worn armor - every armor slot counts as worn.
            InventoryComponent.Armor armor = store.getComponent(ref, InventoryComponent.Armor.getComponentType());
            if (armor != null) {
                ItemContainer armorContainer = armor.getInventory();
                if (armorContainer != null) {
                    // The index is a short because getItemStack takes a short. Empty slots are
                    // skipped inside collectFromStack.
                    for (short i = 0; i < armorContainer.getCapacity(); i++) {
                        collectFromStack(armorContainer.getItemStack(i), false, true, false, collected);
                    }
                }
            }
            List<AbilityModifier> sanitized = sanitizeItemSourced(collected);
            // Removing the entry instead of storing an empty list lets collectFor treat a missing
            // entry and an empty loadout the same way, and keeps the map from holding entries for
            // players without gear.
            if (sanitized.isEmpty()) {
                SNAPSHOTS.remove(uuid);
            } else {
                SNAPSHOTS.put(uuid, sanitized);
            }
        } catch (Throwable t) {
            // On failure the previous snapshot stays in place, so the player keeps their last
            // computed gear modifiers.
            SafeLog.warn("GearAbilityModSource.recompute failed: " + t.getMessage());
        }
    }

    /**
     * Resolves one stack's catalogued grants and appends their modifiers onto {@code out}, honoring the eligibility flags. A null/empty
     * stack, or a stack with no matching grant, is a no-op.
     */
    private static void collectFromStack(@Nullable ItemStack stack, boolean held, boolean armor, boolean offhand,
                                         @Nonnull List<AbilityModifier> out) {
        if (stack == null || ItemStack.isEmpty(stack)) {
            return;
        }
        Item item = stack.getItem();
        if (item == null) {
            return;
        }
        String itemId = item.getId();
        // Every grant is checked against every stack, so one item can match several grants. All of
        // them contribute, in the catalog's iteration order.
        for (ItemAbilityGrantAsset grant : CATALOG.values()) {
            if (!matches(grant, itemId, item)) {
                continue;
            }
            ItemAbilityGrantAsset.Apply apply = grant.getApply();
            // A grant whose Apply flag for this slot is false is skipped, so, for example, an
            // armor-only grant does nothing when the item is held.
            if ((held && !apply.isWhenHeld()) || (armor && !apply.isWhenWornArmor()) || (offhand && !apply.isWhenOffhand())) {
                continue;
            }
            for (String grantId : grant.getGrants()) {
                if (grantId == null || grantId.isBlank()) {
                    continue;
                }
                // Grant ids are resolved at recompute time. A mod added to AbilityModCatalog later
                // only takes effect after the next recompute.
                AbilityModAsset asset = AbilityModCatalog.getInstance().get(grantId);
                if (asset == null) {
                    SafeLog.fine("GearAbilityModSource: ItemAbilityGrant '" + grant.getId() + "' names Grants entry '" + grantId
                            + "' which does not resolve in AbilityModCatalog - skipping");
                    continue;
                }
                for (AbilityModifier m : asset.getModifiers()) {
                    // The stamp uses the mod asset's id, so two grants naming the same mod
                    // collapse to one copy of each of its ADD_STEPs during sanitizing.
                    out.add(sourceStamp(m, asset.getId()));
                }
            }
        }
    }

    /**
     * Whether {@code grant} binds the concrete {@code item}: an {@code "Items"} id equal to the item id (case-insensitive), or any
     * tag in {@code "ItemTags"} present in the item's raw tags.
     */
    private static boolean matches(@Nonnull ItemAbilityGrantAsset grant, @Nonnull String itemId, @Nonnull Item item) {
        for (String id : grant.getItems()) {
            if (id != null && id.equalsIgnoreCase(itemId)) {
                return true;
            }
        }
        String[] wantTags = grant.getItemTags();
        // An empty ItemTags array short-circuits before the item's data is read at all.
        if (wantTags.length == 0) {
            return false;
        }
        AssetExtraInfo.Data data = item.getData();
        if (data == null) {
            return false;
        }
        Map<String, String[]> rawTags = data.getRawTags();
        if (rawTags == null || rawTags.isEmpty()) {
            return false;
        }
        for (String tag : wantTags) {
            // Only the tag key has to be present; the tag's values are never compared.
            if (tag != null && rawTags.containsKey(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stamps {@code fallbackSourceId} onto an unstamped {@code ADD_STEP} modifier that has a step payload and insert anchor. Any
     * other modifier is returned untouched.
     */
    @Nonnull
    private static AbilityModifier sourceStamp(@Nonnull AbilityModifier m, @Nonnull String fallbackSourceId) {
        // Only a complete, unstamped ADD_STEP is rebuilt. Already-stamped modifiers keep their own
        // sourceId, and incomplete ones pass through without a stamp.
        if (m.shape != AbilityModifier.Shape.ADD_STEP || m.sourceId != null || m.stepPayload == null || m.insertAnchor == null) {
            return m;
        }
        AbilityModifier.Builder b = AbilityModifier.builder()
                .targetAbility(m.targetAbilityId)
                .targetSkill(m.targetSkillId)
                .paramKey(m.paramKey)
                .shape(m.shape)
                .stepPayload(m.stepPayload)
                .insertAnchor(m.insertAnchor)
                .sourceId(fallbackSourceId);
        // The combat target is copied so the rebuilt modifier stays swing-scoped;
        // sanitizeItemSourced then still recognises it and drops it.
        if (m.combatTarget != null) {
            b.combatTarget(m.combatTarget);
        } else if (m.customCombatTargetId != null) {
            b.combatTarget(m.customCombatTargetId);
        }
        return b.build();
    }

    /**
     * Applies the gear-safety rules to the collected list: drops any SET-shaped modifier, drops any combat-target (swing-scoped)
     * modifier, and keeps only the first {@code ADD_STEP} modifier per {@code sourceId}, target, anchor and step. A modifier with a
     * {@code null} {@code sourceId} is keyed by {@link System#identityHashCode}. Returns a fresh list (never mutates {@code raw}).
     */
    @Nonnull
    private static List<AbilityModifier> sanitizeItemSourced(@Nonnull List<AbilityModifier> raw) {
        // Returns the shared immutable empty list. Callers must not add to the result.
        if (raw.isEmpty()) {
            return Collections.emptyList();
        }
        List<AbilityModifier> out = new ArrayList<>(raw.size());
        Set<String> seenAddStepSourceIds = new LinkedHashSet<>();
        for (AbilityModifier m : raw) {
            if (m.shape == AbilityModifier.Shape.SET) {
                SafeLog.fine("GearAbilityModSource: dropping a SET modifier from an item source (banned - gear contributions are additive-only)");
                continue;
            }
            if (m.combatTarget != null || m.customCombatTargetId != null) {
                SafeLog.fine("GearAbilityModSource: dropping a swing-scoped (combatTarget) modifier from an item source (banned - would double-apply"
                        + " against native Weapon.StatModifiers)");
                continue;
            }
            if (m.shape == AbilityModifier.Shape.ADD_STEP) {
                // An unstamped ADD_STEP is keyed by its object identity, so only the same instance
                // appearing twice is collapsed; distinct unstamped instances are all kept.
                String key = m.sourceId != null
                        ? m.sourceId + "|" + m.targetAbilityId + "|" + m.insertAnchor + "|" + m.stepPayload
                        : ("@anon:" + System.identityHashCode(m));
                // The first occurrence wins. Order in raw therefore decides which one survives:
                // snapshot entries (held, utility, armor) come before live held-item entries.
                if (!seenAddStepSourceIds.add(key)) {
                    continue;
                }
            }
            out.add(m);
        }
        return out;
    }

    @Nullable
    private static UUID uuidOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        return playerRef != null ? playerRef.getUuid() : null;
    }

    // --- Shared ECS trigger abstractions ---------------------------------------------------------------------------------------------

    /**
     * {@link EntityEventSystem} that recomputes the player's gear snapshot on {@link InventorySetActiveSlotEvent}.
     */
    public abstract static class ActiveSlotTrigger extends EntityEventSystem<EntityStore, InventorySetActiveSlotEvent> {

        protected ActiveSlotTrigger() {
            super(InventorySetActiveSlotEvent.class);
        }

        @Override
        public final void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                                 @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                 @Nonnull InventorySetActiveSlotEvent event) {
            recompute(store, archetypeChunk.getReferenceTo(index));
        }

        public @Nullable Query<EntityStore> getQuery() {
            // Only entities with a Hotbar receive this event system.
            return InventoryComponent.Hotbar.getComponentType();
        }
    }

    /**
     * {@link EntityEventSystem} that recomputes the player's gear snapshot on an {@link InventoryChangeEvent} touching the armor or
     * the active hotbar slot.
     */
    public abstract static class ContentChangeTrigger extends EntityEventSystem<EntityStore, InventoryChangeEvent> {

        protected ContentChangeTrigger() {
            super(InventoryChangeEvent.class);
        }

        @Override
        public final void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                                 @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                 @Nonnull InventoryChangeEvent event) {
            Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
            if (!isRelevant(store, ref, event)) {
                return;
            }
            recompute(store, ref);
        }

        /**
         * Only react when the changed component is the armor, or the {@link InventoryComponent.Hotbar} when the active slot's own
         * stack was modified.
         */
        private boolean isRelevant(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull InventoryChangeEvent event) {
            if (event.getComponentType() == InventoryComponent.Armor.getComponentType()) {
                return true;
            }
            if (event.getComponentType() == InventoryComponent.Hotbar.getComponentType()) {
                InventoryComponent.Hotbar hotbar = PlayerAccess.hotbar(store, ref);
                if (hotbar == null) {
                    return false;
                }
                byte activeSlot = hotbar.getActiveSlot();
                // -1 means no active slot, so no hotbar change can affect the held item.
                if (activeSlot == -1) {
                    return false;
                }
                Transaction transaction = event.getTransaction();
                // A change to any other hotbar slot is ignored, because only the active slot is
                // walked as held.
                return transaction != null && transaction.wasSlotModified((short) activeSlot);
            }
            return false;
        }

        public @Nullable Query<EntityStore> getQuery() {
            return InventoryComponent.Hotbar.getComponentType();
        }
    }

    /**
     * {@link EntityEventSystem} that recomputes the player's gear snapshot on an {@link InventoryChangeEvent} for the
     * {@link InventoryComponent.Utility} component only.
     */
    public abstract static class UtilityContentChangeTrigger extends EntityEventSystem<EntityStore, InventoryChangeEvent> {

        protected UtilityContentChangeTrigger() {
            super(InventoryChangeEvent.class);
        }

        @Override
        public final void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                                 @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                 @Nonnull InventoryChangeEvent event) {
            // The Utility query alone does not filter event types; this type check limits
            // recomputes to changes in the utility container itself.
            if (event.getComponentType() != InventoryComponent.Utility.getComponentType()) {
                return;
            }
            recompute(store, archetypeChunk.getReferenceTo(index));
        }

        public @Nullable Query<EntityStore> getQuery() {
            return InventoryComponent.Utility.getComponentType();
        }
    }
}
