// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.asset;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One generator axis: the {@code Token} its values fill, and where the values come from, either listed
 * ({@code Values}) or enumerated from a registered source ({@code Source}, e.g. {@code skills?Category=COMBAT}).
 */
public final class GeneratorAxisAsset {

    private String token;
    private String source;
    private String[] values;

    public static final BuilderCodec<GeneratorAxisAsset> CODEC = BuilderCodec
            .builder(GeneratorAxisAsset.class, GeneratorAxisAsset::new)
            .append(new KeyedCodec<>("Token", Codec.STRING, false), (a, v) -> a.token = v, a -> a.token).add()
            .append(new KeyedCodec<>("Source", Codec.STRING, false), (a, v) -> a.source = v, a -> a.source).add()
            .append(new KeyedCodec<>("Values", Codec.STRING_ARRAY, false), (a, v) -> a.values = v, a -> a.values).add()
            .build();

    @Nullable
    public String token() {
        return token == null || token.isBlank() ? null : token.trim();
    }

    @Nullable
    public String source() {
        return source == null || source.isBlank() ? null : source.trim();
    }

    @Nonnull
    public List<String> values() {
        return values == null ? List.of() : List.of(values);
    }
}
