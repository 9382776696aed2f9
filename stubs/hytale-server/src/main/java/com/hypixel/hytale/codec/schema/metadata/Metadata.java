// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.codec.schema.metadata;

import com.hypixel.hytale.codec.schema.config.Schema;

/** Extra editor information that a codec field attaches to its schema. */
@FunctionalInterface
public interface Metadata {

    void modify(Schema schema);
}
