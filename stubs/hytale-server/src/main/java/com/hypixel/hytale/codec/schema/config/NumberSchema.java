// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.codec.schema.config;

/** Schema of a JSON number. */
public class NumberSchema extends Schema {

    public NumberSchema() {
        super("number");
    }
}
