// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.factor;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** What a factor is read about: the subject entity and its store, an other entity, an item, a param and a payload. */
public final class FactorContext {

    @Nullable private final Store<EntityStore> store;
    @Nullable private final Ref<EntityStore> subject;
    @Nullable private final Ref<EntityStore> other;
    @Nullable private final ItemStack item;
    @Nullable private final String param;
    @Nullable private final Object payload;

    private FactorContext(Builder b) {
        this.store = b.store;
        this.subject = b.subject;
        this.other = b.other;
        this.item = b.item;
        this.param = b.param;
        this.payload = b.payload;
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /** A context about {@code subject} acting on {@code other} (e.g. a killer and its victim). */
    @Nonnull
    public static FactorContext about(@Nonnull Store<EntityStore> store, @Nullable Ref<EntityStore> subject,
                                      @Nullable Ref<EntityStore> other) {
        return builder().store(store).subject(subject).other(other).build();
    }

    @Nullable public Store<EntityStore> store() { return store; }
    @Nullable public Ref<EntityStore> subject() { return subject; }
    @Nullable public Ref<EntityStore> other() { return other; }
    @Nullable public ItemStack item() { return item; }
    @Nullable public String param() { return param; }

    /** Whether the context has a store and a subject whose ref is still valid. */
    public boolean hasLiveSubject() {
        return store != null && subject != null && subject.isValid();
    }

    /** The payload when it is of that type, else null. */
    @Nullable
    public <T> T payload(@Nonnull Class<T> type) {
        return type.isInstance(payload) ? type.cast(payload) : null;
    }

    /** This context with another param. */
    @Nonnull
    public FactorContext withParam(@Nullable String newParam) {
        Builder b = new Builder();
        b.store = store;
        b.subject = subject;
        b.other = other;
        b.item = item;
        b.payload = payload;
        b.param = newParam;
        return b.build();
    }

    public static final class Builder {
        private Store<EntityStore> store;
        private Ref<EntityStore> subject;
        private Ref<EntityStore> other;
        private ItemStack item;
        private String param;
        private Object payload;

        private Builder() {}

        public Builder store(@Nullable Store<EntityStore> v) { store = v; return this; }
        public Builder subject(@Nullable Ref<EntityStore> v) { subject = v; return this; }
        public Builder other(@Nullable Ref<EntityStore> v) { other = v; return this; }
        public Builder item(@Nullable ItemStack v) { item = v; return this; }
        public Builder param(@Nullable String v) { param = v; return this; }
        public Builder payload(@Nullable Object v) { payload = v; return this; }

        @Nonnull
        public FactorContext build() {
            return new FactorContext(this);
        }
    }
}
