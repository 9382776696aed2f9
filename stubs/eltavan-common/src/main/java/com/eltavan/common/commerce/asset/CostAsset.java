// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.asset;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The authored {@code Cost} block: Currencies (id to amount), Items ([{Item, Count}]) and Combine (All/Any). */
public final class CostAsset {

    /** One authored item leg. */
    public static final class ItemCostAsset {
        public static final BuilderCodec<ItemCostAsset> CODEC = BuilderCodec.builder(ItemCostAsset.class, ItemCostAsset::new)
                .append(new KeyedCodec<>("Item", Codec.STRING, false), (a, v) -> a.item = v, a -> a.item).add()
                .append(new KeyedCodec<>("Count", Codec.INTEGER, false), (a, v) -> a.count = v, a -> a.count).add()
                .build();

        private String item;
        private Integer count;

        public String getItem() { return item; }

        @Nullable public Integer getCount() { return count; }
    }

    public static final BuilderCodec<CostAsset> CODEC = BuilderCodec.builder(CostAsset.class, CostAsset::new)
            .append(new KeyedCodec<Map<String, Long>>("Currencies", new MapCodec<>(Codec.LONG, LinkedHashMap::new), false),
                    (a, v) -> a.currencies = v, a -> a.currencies).add()
            .append(new KeyedCodec<>("Items", new ArrayCodec<>(ItemCostAsset.CODEC, ItemCostAsset[]::new), false),
                    (a, v) -> a.items = v, a -> a.items).add()
            .append(new KeyedCodec<>("Combine", Codec.STRING, false), (a, v) -> a.combine = v, a -> a.combine).add()
            .build();

    private Map<String, Long> currencies;
    private ItemCostAsset[] items;
    private String combine;

    @Nonnull
    public Map<String, Long> currencyAmounts() {
        return currencies == null ? Map.of() : currencies;
    }

    @Nonnull
    public List<ItemCostAsset> itemCosts() {
        return items == null ? List.of() : List.of(items);
    }

    public boolean combinesAny() {
        return "ANY".equalsIgnoreCase(combine);
    }
}
