// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.interaction.param;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The per-cast state a fired chain carries: the scope id (e.g. the ability id), the caster and a host payload. */
public record CastScope(@Nullable String scopeId, @Nullable UUID casterId, @Nullable Object payload) {

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String scopeId;
        private UUID casterId;
        private Object payload;

        private Builder() {}

        public Builder scopeId(@Nullable String v) { scopeId = v; return this; }
        public Builder casterId(@Nullable UUID v) { casterId = v; return this; }
        public Builder payload(@Nullable Object v) { payload = v; return this; }

        @Nonnull
        public CastScope build() {
            return new CastScope(scopeId, casterId, payload);
        }
    }
}
