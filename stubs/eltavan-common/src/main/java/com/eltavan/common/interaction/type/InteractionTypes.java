// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.interaction.type;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.PluginBase;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/** Registers a plug-in's interaction Types on the server's interaction codec, one failure not stopping the rest. */
public final class InteractionTypes {

    private static final Logger LOG = Logger.getLogger(InteractionTypes.class.getName());

    private InteractionTypes() {}

    /** Registers one Type; returns whether it was registered. */
    public static <T extends Interaction> boolean register(@Nonnull PluginBase plugin, @Nonnull String typeName,
                                                           @Nonnull Class<T> type, @Nonnull Codec<T> codec) {
        try {
            plugin.getCodecRegistry(Interaction.CODEC).register(typeName, type, codec);
            return true;
        } catch (RuntimeException | LinkageError e) {
            LOG.log(Level.SEVERE, "Failed to register interaction Type " + typeName, e);
            return false;
        }
    }

    /** Registers every spec; returns how many were registered. */
    public static int registerAll(@Nonnull PluginBase plugin, @Nonnull List<? extends InteractionTypeSpec<?>> specs) {
        int n = 0;
        for (InteractionTypeSpec<?> spec : specs) {
            if (registerSpec(plugin, spec)) n++;
        }
        return n;
    }

    private static <T extends Interaction> boolean registerSpec(PluginBase plugin, InteractionTypeSpec<T> spec) {
        Codec<T> codec;
        try {
            codec = spec.codec().get();
        } catch (RuntimeException | LinkageError e) {
            LOG.log(Level.SEVERE, "Codec of interaction Type " + spec.typeName() + " failed to build", e);
            return false;
        }
        return register(plugin, spec.typeName(), spec.type(), codec);
    }
}
