// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.stamp;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Paints the tooltip lines of an item's stamped stats into its metadata. */
public final class StampTooltip {

    /** The metadata key the lines are written under. */
    public static final KeyedCodec<String[]> LINES = new KeyedCodec<>("StampTooltip", Codec.STRING_ARRAY);

    private StampTooltip() {}

    /**
     * A copy of {@code stack} whose tooltip lists one named line per stat (in map order), under an optional
     * {@code header} line. No stats clears the lines.
     */
    @Nonnull
    public static ItemStack apply(@Nonnull ItemStack stack, @Nullable Map<String, Double> stats, @Nullable String header) {
        if (stats == null || stats.isEmpty()) return stack.withMetadata(LINES, null);
        List<String> lines = new ArrayList<>();
        if (header != null && !header.isBlank()) lines.add(header);
        for (Map.Entry<String, Double> e : stats.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            lines.add(StatNamerRegistry.name(e.getKey(), e.getValue()).toPlainText());
        }
        return stack.withMetadata(LINES, lines.toArray(String[]::new));
    }
}
