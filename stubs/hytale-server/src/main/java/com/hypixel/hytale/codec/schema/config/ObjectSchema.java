// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.codec.schema.config;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Schema of a JSON object: its known properties, in declaration order, and which are required. */
public class ObjectSchema extends Schema {

    private final Map<String, Schema> properties = new LinkedHashMap<>();
    private final Set<String> required = new LinkedHashSet<>();

    public ObjectSchema() {
        super("object");
    }

    public void addProperty(String key, Schema schema, boolean isRequired) {
        properties.put(key, schema);
        if (isRequired) required.add(key);
    }
}
