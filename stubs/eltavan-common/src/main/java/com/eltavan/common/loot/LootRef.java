// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An authored {@code Loot} block: shared tables by id ({@code Lootables}) plus inline {@code Rolls}. */
public final class LootRef {

    public static final BuilderCodec<LootRef> CODEC = BuilderCodec.builder(LootRef.class, LootRef::new)
            .append(new KeyedCodec<>("Lootables", Codec.STRING_ARRAY, false), (l, v) -> l.lootables = v, l -> l.lootables).add()
            .append(new KeyedCodec<>("Rolls", new ArrayCodec<>(Roll.CODEC, Roll[]::new), false), (l, v) -> l.rolls = v,
                    l -> l.rolls).add()
            .build();

    private String[] lootables;
    private Roll[] rolls;

    private LootRef() {}

    @Nonnull
    public static LootRef of(@Nullable String[] lootables, @Nullable Roll[] rolls) {
        LootRef l = new LootRef();
        l.lootables = lootables;
        l.rolls = rolls;
        return l;
    }

    @Nonnull public List<String> lootables() { return lootables == null ? List.of() : List.of(lootables); }

    @Nonnull public List<Roll> rolls() { return rolls == null ? List.of() : List.of(rolls); }

    public boolean isEmpty() {
        return lootables().isEmpty() && rolls().isEmpty();
    }
}
