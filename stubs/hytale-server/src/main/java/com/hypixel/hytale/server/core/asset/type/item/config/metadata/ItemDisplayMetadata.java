// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset.type.item.config.metadata;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nullable;

/**
 * Item-stack metadata that overrides the name and hover description the client shows for the
 * stack. The texts are kept as plain text in the stack metadata.
 */
public class ItemDisplayMetadata {

    public static final BuilderCodec<ItemDisplayMetadata> CODEC = BuilderCodec.builder(ItemDisplayMetadata.class, ItemDisplayMetadata::new)
            .append(new KeyedCodec<>("Name", Codec.STRING), (m, v) -> m.name = Message.raw(v),
                    m -> m.name == null ? null : m.name.toPlainText()).add()
            .append(new KeyedCodec<>("Description", Codec.STRING), (m, v) -> m.description = Message.raw(v),
                    m -> m.description == null ? null : m.description.toPlainText()).add()
            .build();

    public static final KeyedCodec<ItemDisplayMetadata> KEYED_CODEC = new KeyedCodec<>("Display", CODEC);

    @Nullable
    private Message name;
    @Nullable
    private Message description;

    protected ItemDisplayMetadata() {
    }

    public ItemDisplayMetadata(@Nullable Message name, @Nullable Message description) {
        this.name = name;
        this.description = description;
    }
}
