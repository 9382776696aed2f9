// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.stats;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stat entries stamped on one item stack (stat id → points), kept in the stack's metadata under
 * {@code StackStats}. The equip bridge applies them while the item is worn or held.
 */
public final class StackStats {

    public static final KeyedCodec<Map<String, Double>> KEYED_CODEC =
            new KeyedCodec<>("StackStats", new MapCodec<>(Codec.DOUBLE, LinkedHashMap::new));

    private StackStats() {}

    /** The stamped entries; empty for a null stack or one without stats. */
    @Nonnull
    public static Map<String, Double> entriesOf(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return Map.of();
        Map<String, Double> stamped = stack.getFromMetadataOrNull(KEYED_CODEC);
        return stamped == null ? Map.of() : new LinkedHashMap<>(stamped);
    }

    /** The stack's entries with {@code added} summed in key by key. */
    @Nonnull
    public static Map<String, Double> mergeWith(@Nullable ItemStack stack, @Nonnull Map<String, Double> added) {
        Map<String, Double> out = new LinkedHashMap<>(entriesOf(stack));
        for (Map.Entry<String, Double> e : added.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) out.merge(e.getKey(), e.getValue(), Double::sum);
        }
        out.values().removeIf(v -> v == 0.0);
        return out;
    }

    /** A copy of the stack whose stamped entries are exactly {@code entries} (none when empty). */
    @Nonnull
    public static ItemStack stampReplacing(@Nonnull ItemStack stack, @Nonnull Map<String, Double> entries) {
        return stack.withMetadata(KEYED_CODEC, entries.isEmpty() ? null : new LinkedHashMap<>(entries));
    }
}
