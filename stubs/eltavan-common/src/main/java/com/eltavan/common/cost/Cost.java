// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.cost;

import com.eltavan.common.progress.gate.GateSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A price: currency amounts and item counts, combined as ALL (everything is charged) or ANY (exactly one leg is
 * charged), optionally behind a gate the payer must pass.
 */
public final class Cost {

    public enum Combine { ALL, ANY }

    public static final Cost FREE = new Cost(Combine.ALL, Map.of(), List.of(), null);

    private final Combine combine;
    private final Map<String, Long> currencies;
    private final List<ItemCost> items;
    @Nullable
    private final GateSpec requires;

    private Cost(@Nonnull Combine combine, @Nonnull Map<String, Long> currencies, @Nonnull List<ItemCost> items,
                 @Nullable GateSpec requires) {
        this.combine = combine;
        this.currencies = currencies;
        this.items = items;
        this.requires = requires;
    }

    /** Builds a cost; non-positive amounts and blank ids are dropped. */
    @Nonnull
    public static Cost of(@Nullable Combine combine, @Nullable Map<String, Long> currencies,
                          @Nullable List<ItemCost> items, @Nullable GateSpec requires) {
        Map<String, Long> c = new LinkedHashMap<>();
        if (currencies != null) {
            currencies.forEach((id, amount) -> {
                if (id != null && !id.isBlank() && amount != null && amount > 0) c.put(id, amount);
            });
        }
        List<ItemCost> i = new ArrayList<>();
        if (items != null) {
            for (ItemCost it : items) if (it != null && !it.item().isBlank() && it.count() > 0) i.add(it);
        }
        return new Cost(combine == null ? Combine.ALL : combine, Collections.unmodifiableMap(c),
                Collections.unmodifiableList(i), requires);
    }

    @Nonnull public Combine combine() { return combine; }

    @Nonnull public Map<String, Long> currencies() { return currencies; }

    @Nonnull public List<ItemCost> items() { return items; }

    @Nullable public GateSpec requires() { return requires; }

    public boolean isFree() {
        return currencies.isEmpty() && items.isEmpty();
    }

    @Override
    public String toString() {
        return "Cost{" + combine + " " + currencies + " " + items + "}";
    }
}
