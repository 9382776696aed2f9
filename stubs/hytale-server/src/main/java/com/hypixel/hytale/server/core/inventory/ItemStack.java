// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

/** An immutable stack of one item type: id, quantity and a metadata document. */
public class ItemStack {
    public static final String EMPTY_ID = "Empty";

    private final String itemId;
    private final int quantity;
    @Nullable
    private final BsonDocument metadata;

    public ItemStack(@Nonnull String itemId, int quantity) {
        this(itemId, quantity, null);
    }

    public ItemStack(@Nonnull String itemId, int quantity, @Nullable BsonDocument metadata) {
        this.itemId = Objects.requireNonNull(itemId, "itemId");
        this.quantity = quantity;
        this.metadata = metadata == null || metadata.isEmpty() ? null : metadata.clone();
    }

    @Nonnull
    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    /** The item asset of this stack, or null when no asset has this id. */
    @Nullable
    public Item getItem() {
        return Item.getAssetMap().getAsset(itemId);
    }

    public boolean isEmpty() {
        return quantity <= 0 || EMPTY_ID.equals(itemId);
    }

    public static boolean isEmpty(@Nullable ItemStack stack) {
        return stack == null || stack.isEmpty();
    }

    /** A copy of the metadata document, or null when the stack has none. */
    @Nullable
    public BsonDocument getMetadata() {
        return metadata == null ? null : metadata.clone();
    }

    @Nonnull
    public ItemStack withQuantity(int newQuantity) {
        return new ItemStack(itemId, newQuantity, metadata);
    }

    /** A copy of this stack with {@code value} stored under the codec key (null removes the key). */
    @Nonnull
    public <T> ItemStack withMetadata(@Nonnull KeyedCodec<T> codec, @Nullable T value) {
        BsonDocument doc = metadata == null ? new BsonDocument() : metadata.clone();
        codec.put(doc, value, new ExtraInfo());
        return new ItemStack(itemId, quantity, doc);
    }

    /** The value stored under the codec key, decoded, or null when absent. */
    @Nullable
    public <T> T getFromMetadataOrNull(@Nonnull KeyedCodec<T> codec) {
        if (metadata == null) return null;
        return codec.get(metadata, new ExtraInfo()).orElse(null);
    }

    /** Same item id and metadata, so the two can share a slot. */
    public boolean isStackableWith(@Nullable ItemStack other) {
        return other != null && itemId.equals(other.itemId) && Objects.equals(metadata, other.metadata);
    }

    /** The most of this item one slot holds. */
    public int getMaxStack() {
        Item item = getItem();
        return item != null ? item.getMaxStack() : Item.DEFAULT_MAX_STACK;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && quantity == s.quantity && isStackableWith(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemId, quantity, metadata);
    }

    @Override
    public String toString() {
        return "ItemStack[" + itemId + " x" + quantity + (metadata != null ? " " + metadata.toJson() : "") + "]";
    }
}
