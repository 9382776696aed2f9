// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.asset;

import com.hypixel.hytale.codec.schema.metadata.Metadata;

import java.util.Arrays;

import javax.annotation.Nonnull;

/** Editor-schema metadata for codec fields: a default value and allowed values (dropdowns). */
public final class EditorSchema {

    private EditorSchema() {}

    /** The field's default as shown by the asset editor. */
    @Nonnull
    public static Metadata defaultValue(@Nonnull Object value) {
        return schema -> schema.setDefault(value);
    }

    /** A dropdown of the allowed values. */
    @Nonnull
    public static Metadata oneOf(@Nonnull String... values) {
        String[] copy = values.clone();
        return schema -> schema.setEnum(copy);
    }

    /**
     * A dropdown with a description per value, given as alternating {@code value, description} pairs.
     *
     * @throws IllegalArgumentException for an odd number of strings
     */
    @Nonnull
    public static Metadata oneOfDocumented(@Nonnull String... valueDescriptionPairs) {
        if (valueDescriptionPairs.length % 2 != 0) {
            throw new IllegalArgumentException("oneOfDocumented needs value/description pairs, got "
                    + Arrays.toString(valueDescriptionPairs));
        }
        int n = valueDescriptionPairs.length / 2;
        String[] values = new String[n];
        String[] descriptions = new String[n];
        for (int i = 0; i < n; i++) {
            values[i] = valueDescriptionPairs[2 * i];
            descriptions[i] = valueDescriptionPairs[2 * i + 1];
        }
        return schema -> {
            schema.setEnum(values);
            schema.setEnumDescriptions(descriptions);
        };
    }
}
