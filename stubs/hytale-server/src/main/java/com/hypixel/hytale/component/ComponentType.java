// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.query.Query;

import java.util.function.Supplier;

/** Handle of a registered component class; also a query matching entities that have it. */
public final class ComponentType<ECS_TYPE, T extends Component<ECS_TYPE>> implements Query<ECS_TYPE> {
    private final int index;
    private final Class<? super T> type;
    private final String id;
    private final Supplier<T> factory;
    private final Codec<T> codec;

    ComponentType(int index, Class<? super T> type, String id, Supplier<T> factory, Codec<T> codec) {
        this.index = index;
        this.type = type;
        this.id = id;
        this.factory = factory;
        this.codec = codec;
    }

    public int getIndex() {
        return index;
    }

    /** The persistence id, or null for a transient component. */
    public String getId() {
        return id;
    }

    /** The codec it was registered with, or null. */
    public Codec<T> getCodec() {
        return codec;
    }

    /** A fresh value, made by the registered constructor (null when registered with a codec only). */
    public T newInstance() {
        return factory != null ? factory.get() : null;
    }

    @Override
    public boolean test(Archetype<ECS_TYPE> archetype) {
        return archetype.contains(this);
    }

    @Override
    public String toString() {
        return "ComponentType[" + index + " " + (id != null ? id : type.getSimpleName()) + "]";
    }
}
