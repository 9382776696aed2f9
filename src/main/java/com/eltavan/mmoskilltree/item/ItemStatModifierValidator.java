/*
 * Audits every loaded item asset for Multiplicative stat modifiers on stats whose max value is 0
 * and reports each one as a warning Finding. validate walks the item asset map and gathers the
 * Weapon, Armor and Utility modifier maps present on each item. It hands each map to
 * findInertMultiplicative, together with lookups that turn a stat index into an id and an id into
 * its max. A failed lookup skips only the affected stat. Any other failure ends the audit with a
 * log line and returns the findings gathered so far.
 */
package com.eltavan.mmoskilltree.item;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemArmor;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemUtility;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemWeapon;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.eltavan.common.validation.Finding;
import com.eltavan.mmoskilltree.util.SafeLog;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ItemStatModifierValidator {

    static final String DOMAIN = "item_stats";

    static final String CODE_INERT_MULTIPLICATIVE = "MULTIPLICATIVE_ON_BASE_ZERO";

    private ItemStatModifierValidator() {
    }

    @Nonnull
    public static List<Finding> validate() {
        List<Finding> out = new ArrayList<>();
        try {
            IntFunction<String> indexToStatId = ItemStatModifierValidator::statIdForIndex;
            ToDoubleFunction<String> baseMax = ItemStatModifierValidator::baseMaxForStatId;
            for (Map.Entry<String, Item> e : Item.getAssetMap().getAssetMap().entrySet()) {
                Item asset = e.getValue();
                if (asset == null) {
                    continue;
                }
                // The LinkedHashMap keeps each item's findings in Weapon, Armor, Utility order.
                Map<String, Int2ObjectMap<StaticModifier[]>> blocks = new LinkedHashMap<>();
                ItemWeapon weapon = asset.getWeapon();
                if (weapon != null) {
                    blocks.put("Weapon", weapon.getStatModifiers());
                }
                ItemArmor armor = asset.getArmor();
                if (armor != null) {
                    blocks.put("Armor", armor.getStatModifiers());
                }
                ItemUtility utility = asset.getUtility();
                if (utility != null) {
                    blocks.put("Utility", utility.getStatModifiers());
                }
                for (Map.Entry<String, Int2ObjectMap<StaticModifier[]>> block : blocks.entrySet()) {
                    out.addAll(findInertMultiplicative(e.getKey(), block.getKey(), block.getValue(),
                        indexToStatId, baseMax));
                }
            }
        } catch (Throwable t) {
            SafeLog.warn("[ItemStatModifierValidator] item stat-modifier audit failed: " + t.getMessage(), t);
        }
        return out;
    }

    @Nonnull
    static List<Finding> findInertMultiplicative(
        @Nonnull String itemId,
        @Nonnull String blockName,
        @Nullable Int2ObjectMap<StaticModifier[]> mods,
        @Nonnull IntFunction<String> indexToStatId,
        @Nonnull ToDoubleFunction<String> baseMaxForStat
    ) {
        if (mods == null || mods.isEmpty()) {
            return List.of();
        }
        List<Finding> out = new ArrayList<>();
        for (Int2ObjectMap.Entry<StaticModifier[]> e : mods.int2ObjectEntrySet()) {
            String statId = indexToStatId.apply(e.getIntKey());
            StaticModifier[] arr = e.getValue();
            // Indices without a resolvable id, and absent arrays, are skipped rather than
            // reported.
            if (statId == null || statId.isEmpty() || arr == null) {
                continue;
            }
            boolean anyMultiplicative = false;
            // One Multiplicative modifier is enough to flag the stat; null elements are ignored.
            for (StaticModifier m : arr) {
                if (m != null && m.getCalculationType() == StaticModifier.CalculationType.MULTIPLICATIVE) {
                    anyMultiplicative = true;
                    break;
                }
            }
            if (!anyMultiplicative) {
                continue;
            }
            double base;
            // A lookup that throws, as baseMaxForStatId does for an unknown id, skips just this
            // stat.
            try {
                base = baseMaxForStat.applyAsDouble(statId);
            } catch (Throwable t) {
                continue;
            }
            // Only an exact 0.0 max triggers a warning, and each stat yields at most one finding
            // per block.
            if (base == 0.0) {
                out.add(Finding.warning(DOMAIN, CODE_INERT_MULTIPLICATIVE,
                    "item '" + itemId + "' " + blockName + ".StatModifiers." + statId
                        + " authors a Multiplicative modifier on a base-0 stat: additive applies first,"
                        + " multiplicative second, so 0 * x = 0 and the entry is silently inert."
                        + " Author Additive instead (percent-points on MMO percent channels).",
                    itemId));
            }
        }
        return out;
    }

    @Nullable
    private static String statIdForIndex(int index) {
        try {
            EntityStatType type = EntityStatType.getAssetMap().getAsset(index);
            return type != null ? type.getId() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The stat's max value is the base being checked.
     */
    private static double baseMaxForStatId(@Nonnull String statId) {
        EntityStatType type = EntityStatType.getAssetMap().getAsset(statId);
        if (type == null) {
            throw new IllegalStateException("unknown stat " + statId);
        }
        return type.getMax();
    }
}
