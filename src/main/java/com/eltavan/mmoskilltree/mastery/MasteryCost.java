package com.eltavan.mmoskilltree.mastery;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltavan.common.cost.Cost;
import com.eltavan.common.cost.CostScaling;
import com.eltavan.common.cost.ItemCost;
import com.eltavan.mmoskilltree.util.JsonKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Pure-data base cost for one mastery node: the engine's {@link Cost} (combine mode + currency
 * amounts + item costs) plus an optional {@link MasteryStatSacrifice}.
 */
public final class MasteryCost {

    public static final String CURRENCY_KEY_PREFIX = "currency:";
    public static final String ITEM_KEY_PREFIX = "item:";
    public static final String STAT_SACRIFICE_KEY = "statSacrifice";

    /**
     * Shared instance with no components; isFree() is true for it.
     */
    public static final MasteryCost FREE = new MasteryCost(Cost.Combine.ALL,
            Collections.emptyMap(), Collections.emptyList(), null);

    @Nonnull public final Cost.Combine combine;
    @Nonnull public final Map<String, Long> currencies;
    @Nonnull public final List<ItemCost> items;
    @Nullable public final MasteryStatSacrifice statSacrifice;

    public MasteryCost(@Nonnull Cost.Combine combine,
                       @Nonnull Map<String, Long> currencies,
                       @Nonnull List<ItemCost> items,
                       @Nullable MasteryStatSacrifice statSacrifice) {
        this.combine = combine;
        // The inputs are copied into unmodifiable collections, so later changes by the caller do
        // not reach this cost. Insertion order is kept.
        this.currencies = Collections.unmodifiableMap(new LinkedHashMap<>(currencies));
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.statSacrifice = statSacrifice;
    }

    public MasteryCost(@Nonnull Cost base, @Nullable MasteryStatSacrifice statSacrifice) {
        this(base.combine(), base.currencies(), base.items(), statSacrifice);
    }

    /** The immutable engine cost view, without the stat sacrifice. */
    @Nonnull
    public Cost base() {
        return Cost.of(combine, currencies, items, null);
    }

    /**
     * Parse the uniform node cost blob:
     * {@code {"combine":"ALL|ANY","currencies":{id:amt},"items":[{"id","count"}]}}.
     * The {@code statSacrifice} key is ignored here.
     */
    @Nonnull
    public static Cost parseBase(@Nullable JsonObject json) {
        if (json == null) {
            return Cost.FREE;
        }
        final JsonElement combineEl = JsonKeys.get(json, "combine");
        final String combineWord = combineEl != null && combineEl.isJsonPrimitive() ? combineEl.getAsString() : null;
        // A missing, non-string or unknown combine word gives ALL. String.valueOf turns null into
        // "null", which also gives ALL.
        final Cost.Combine combine = "ANY".equalsIgnoreCase(String.valueOf(combineWord))
                ? Cost.Combine.ANY : Cost.Combine.ALL;

        final Map<String, Long> currencies = new LinkedHashMap<>();
        final JsonObject currenciesObj = JsonKeys.getObject(json, "currencies");
        if (currenciesObj != null) {
            for (Map.Entry<String, JsonElement> e : currenciesObj.entrySet()) {
                // Non-numeric amounts are skipped. A fractional amount such as 2.5 is taken as 2
                // by getAsLong, not rejected.
                if (e.getValue().isJsonPrimitive()) {
                    try {
                        currencies.put(e.getKey(), e.getValue().getAsLong());
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }

        final List<ItemCost> items = new ArrayList<>();
        final JsonArray itemsArr = JsonKeys.getArray(json, "items");
        if (itemsArr != null) {
            for (JsonElement e : itemsArr) {
                if (!e.isJsonObject()) continue;
                final JsonObject o = e.getAsJsonObject();
                final JsonElement idEl = JsonKeys.get(o, "id");
                final JsonElement countEl = JsonKeys.get(o, "count");
                final String itemId = idEl != null && idEl.isJsonPrimitive() ? idEl.getAsString() : null;
                // count defaults to 1. A non-numeric count throws NumberFormatException, which is
                // not caught here, unlike in the currency loop above.
                final int count = countEl != null && countEl.isJsonPrimitive() ? countEl.getAsInt() : 1;
                if (itemId != null && !itemId.isBlank()) {
                    items.add(ItemCost.of(itemId, count));
                }
            }
        }
        return Cost.of(combine, currencies, items, null);
    }

    /** True when this node is free (no currencies, no items, no stat sacrifice). */
    public boolean isFree() {
        return currencies.isEmpty() && items.isEmpty() && statSacrifice == null;
    }

    /** Component slot count of the owed set (currencies + items + stat sacrifice). */
    public int componentCount() {
        int n = currencies.size() + items.size();
        if (statSacrifice != null) n++;
        return n;
    }

    // --- component keys: namespaced keys, built and parsed in both directions here ---

    @Nonnull
    public static String currencyKey(@Nonnull String currencyId) {
        return CURRENCY_KEY_PREFIX + currencyId;
    }

    @Nonnull
    public static String itemKey(@Nonnull String itemId) {
        return ITEM_KEY_PREFIX + itemId;
    }

    @Nullable
    public static String parseCurrencyKey(@Nonnull String key) {
        return key.startsWith(CURRENCY_KEY_PREFIX) ? key.substring(CURRENCY_KEY_PREFIX.length()) : null;
    }

    @Nullable
    public static String parseItemKey(@Nonnull String key) {
        return key.startsWith(ITEM_KEY_PREFIX) ? key.substring(ITEM_KEY_PREFIX.length()) : null;
    }

    /**
     * The component an {@code ANY} cost is locked to: the first key in {@code contribs}, or
     * {@code null} when this cost is ALL or nothing has been contributed yet.
     */
    @Nullable
    public String anyLockedKey(@Nonnull Map<String, Long> contribs) {
        // With ANY, the first contributed component locks the choice. This relies on contribs
        // keeping insertion order, for example a LinkedHashMap.
        if (combine != Cost.Combine.ANY || contribs.isEmpty()) {
            return null;
        }
        return contribs.keySet().iterator().next();
    }

    /**
     * The owed-minus-held remainder of one component's requirement, clamped at 0 so an
     * over-deposited component reads satisfied.
     */
    public static long remaining(@Nonnull Map<String, Long> contribs, @Nonnull String key, long owed) {
        // Example: owed 10 and 14 held gives 0, not -4.
        return Math.max(0L, owed - contribs.getOrDefault(key, 0L));
    }

    /**
     * This cost scaled for a purchase count. Returns {@code this} for a null scaling or any
     * non-positive count. Currency amounts scale with {@link CostScaling#scaled}; each
     * {@link ItemCost} count scales too, saturated to int.
     */
    @Nonnull
    public MasteryCost scaled(int count, @Nullable CostScaling scaling) {
        // A count of 0 or less returns this cost unscaled, not a free one.
        if (scaling == null || count <= 0) {
            return this;
        }
        final Map<String, Long> scaledCurrencies = new LinkedHashMap<>();
        for (Map.Entry<String, Long> e : currencies.entrySet()) {
            scaledCurrencies.put(e.getKey(), CostScaling.scaled(e.getValue(), count, scaling));
        }
        final List<ItemCost> scaledItems = new ArrayList<>();
        for (ItemCost it : items) {
            final long c = CostScaling.scaled(it.count(), count, scaling);
            // The item count is clamped to Integer.MAX_VALUE before the cast so a large scaled
            // value cannot wrap negative.
            scaledItems.add(it.withCount((int) Math.min(Integer.MAX_VALUE, c)));
        }
        // The stat sacrifice is carried over as it is; it does not scale with the count.
        return new MasteryCost(combine, scaledCurrencies, scaledItems, statSacrifice);
    }
}
