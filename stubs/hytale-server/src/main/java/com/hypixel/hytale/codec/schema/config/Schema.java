// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.codec.schema.config;

/**
 * An editor schema for one value: its JSON type (null when untyped), a description, a default,
 * allowed values and alternatives.
 */
public class Schema {

    private final String type;
    private String description;
    private Object defaultValue;
    private String[] enumValues;
    private String[] enumDescriptions;
    private Schema[] anyOf;

    public Schema() {
        this(null);
    }

    public Schema(String type) {
        this.type = type;
    }

    /** A schema that accepts a value matching any of {@code alternatives}. */
    public static Schema anyOf(Schema... alternatives) {
        Schema s = new Schema();
        s.anyOf = alternatives.clone();
        return s;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDefault(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setEnum(String[] values) {
        this.enumValues = values;
    }

    public void setEnumDescriptions(String[] descriptions) {
        this.enumDescriptions = descriptions;
    }
}
