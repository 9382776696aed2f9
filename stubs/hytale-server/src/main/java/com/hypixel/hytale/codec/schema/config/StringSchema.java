// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.codec.schema.config;

/** Schema of a JSON string. */
public class StringSchema extends Schema {

    public StringSchema() {
        super("string");
    }
}
