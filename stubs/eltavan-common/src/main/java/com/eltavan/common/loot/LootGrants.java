// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot;

import com.eltavan.common.codec.JsonTreeCodec;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.quest.asset.QuestDefinition;
import com.google.gson.JsonArray;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What a roll hands over when it fires: Items ([{Item, Min, Max}] or [{Item, Count}]), DropLists (native drop list
 * ids), Commands (run with the placeholders) and Rewards (reward specs).
 */
public final class LootGrants {

    /** An item grant of a random count in {@code min..max}. {@code @harvest} names the harvested item. */
    public static final class Item {
        public static final BuilderCodec<Item> CODEC = BuilderCodec.builder(Item.class, Item::new)
                .append(new KeyedCodec<>("Item", Codec.STRING, false), (i, v) -> i.item = v, i -> i.item).add()
                .append(new KeyedCodec<>("Count", Codec.INTEGER, false), (i, v) -> i.min = i.max = v, i -> null).add()
                .append(new KeyedCodec<>("Min", Codec.INTEGER, false), (i, v) -> i.min = v, i -> i.min).add()
                .append(new KeyedCodec<>("Max", Codec.INTEGER, false), (i, v) -> i.max = v, i -> i.max).add()
                .build();

        private String item;
        private Integer min;
        private Integer max;

        @Nullable public String item() { return item; }

        public int min() { return min == null ? 1 : Math.max(0, min); }

        public int max() { return Math.max(min(), max == null ? min() : max); }
    }

    public static final LootGrants NONE = new LootGrants(null, null, null, null);

    public static final BuilderCodec<LootGrants> CODEC = BuilderCodec.builder(LootGrants.class, LootGrants::new)
            .append(new KeyedCodec<>("Items", new ArrayCodec<>(Item.CODEC, Item[]::new), false),
                    (g, v) -> g.items = v, g -> g.items).add()
            .append(new KeyedCodec<>("DropLists", Codec.STRING_ARRAY, false), (g, v) -> g.dropLists = v, g -> g.dropLists).add()
            .append(new KeyedCodec<>("Commands", Codec.STRING_ARRAY, false), (g, v) -> g.commands = v, g -> g.commands).add()
            .append(new KeyedCodec<>("Rewards", JsonTreeCodec.array(), false),
                    (g, v) -> g.rewards = QuestDefinition.rewards("loot", v, f -> { }).toArray(RewardSpec[]::new),
                    g -> null).add()
            .build();

    private Item[] items;
    private String[] dropLists;
    private String[] commands;
    private RewardSpec[] rewards;

    private LootGrants() {}

    private LootGrants(@Nullable Item[] items, @Nullable String[] dropLists, @Nullable String[] commands,
                       @Nullable RewardSpec[] rewards) {
        this.items = items;
        this.dropLists = dropLists;
        this.commands = commands;
        this.rewards = rewards;
    }

    @Nonnull
    public static LootGrants of(@Nullable Item[] items, @Nullable String[] dropLists, @Nullable String[] commands,
                                @Nullable RewardSpec[] rewards) {
        return new LootGrants(items, dropLists, commands, rewards);
    }

    @Nonnull public List<Item> items() { return items == null ? List.of() : List.of(items); }

    @Nonnull public List<String> dropLists() { return dropLists == null ? List.of() : List.of(dropLists); }

    @Nonnull public List<String> commands() { return commands == null ? List.of() : List.of(commands); }

    @Nonnull public List<RewardSpec> rewards() { return rewards == null ? List.of() : List.of(rewards); }

    public boolean isEmpty() {
        return items().isEmpty() && dropLists().isEmpty() && commands().isEmpty() && rewards().isEmpty();
    }
}
