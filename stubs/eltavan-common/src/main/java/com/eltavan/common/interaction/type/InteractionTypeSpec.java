// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.interaction.type;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/** One interaction Type to register: its JSON Type name, its class and (lazily) its codec. */
public record InteractionTypeSpec<T extends Interaction>(@Nonnull String typeName, @Nonnull Class<T> type,
                                                         @Nonnull Supplier<? extends Codec<T>> codec) {

    @Nonnull
    public static <T extends Interaction> InteractionTypeSpec<T> of(@Nonnull String typeName, @Nonnull Class<T> type,
                                                                    @Nonnull Supplier<? extends Codec<T>> codec) {
        return new InteractionTypeSpec<>(typeName, type, codec);
    }
}
