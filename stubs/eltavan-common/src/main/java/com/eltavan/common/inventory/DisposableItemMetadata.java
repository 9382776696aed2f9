// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.inventory;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

/**
 * Item metadata keys that mods declare disposable: derived data that may be dropped from a stack (for
 * example before stacks are compared or merged) because it is rebuilt from the rest.
 */
public final class DisposableItemMetadata {

    private static final Set<String> KEYS = ConcurrentHashMap.newKeySet();

    private DisposableItemMetadata() {}

    public static void declare(@Nonnull String[] metadataKeys) {
        for (String key : metadataKeys) {
            if (key != null && !key.isBlank()) KEYS.add(key.trim());
        }
    }

    /** A copy of the stack without its disposable metadata (the same stack when it carries none). */
    @Nullable
    public static ItemStack strip(@Nullable ItemStack stack) {
        BsonDocument meta = stack == null ? null : stack.getMetadata();
        if (meta == null || KEYS.stream().noneMatch(meta::containsKey)) return stack;
        BsonDocument kept = meta.clone();
        KEYS.forEach(kept::remove);
        return new ItemStack(stack.getItemId(), stack.getQuantity(), kept.isEmpty() ? null : kept);
    }
}
