// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.factor;

import com.eltavan.common.registry.RegistryLedger;

import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** On/off features that mods publish under a namespace ({@code namespace:id}), read as 1 or 0. */
public final class FeatureFlags {

    private static final RegistryLedger<BooleanSupplier> FLAGS = new RegistryLedger<>("feature flag");

    private FeatureFlags() {}

    public static void register(@Nonnull String namespace, @Nonnull String id, @Nonnull String owner,
                                @Nonnull BooleanSupplier enabled) {
        FLAGS.register(owner, key(namespace, id), enabled);
    }

    public static boolean isKnown(@Nonnull String namespace, @Nonnull String id) {
        return FLAGS.get(key(namespace, id)) != null;
    }

    /** 1.0 when the flag is on, 0.0 when off, null when unknown or its check fails. */
    @Nullable
    public static Double read(@Nonnull String namespace, @Nonnull String id) {
        String key = key(namespace, id);
        BooleanSupplier flag = FLAGS.get(key);
        if (flag == null) return null;
        try {
            return flag.getAsBoolean() ? 1.0 : 0.0;
        } catch (RuntimeException e) {
            FLAGS.recordFailure(key, e.getMessage());
            return null;
        }
    }

    private static String key(String namespace, String id) {
        return RegistryLedger.normalize(namespace) + ":" + RegistryLedger.normalize(id);
    }
}
