// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import org.bson.BsonDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** A plug-in's view of a store kind's {@link ComponentRegistry}: its systems go away on shutdown. */
public class ComponentRegistryProxy<ECS_TYPE> {
    private final ComponentRegistry<ECS_TYPE> registry;
    private final List<ISystem<ECS_TYPE>> systems = new ArrayList<>();

    public ComponentRegistryProxy(ComponentRegistry<ECS_TYPE> registry) {
        this.registry = registry;
    }

    /** A transient component made by its constructor. */
    public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(Class<? super T> type, Supplier<T> factory) {
        return registry.registerComponent(type, factory);
    }

    /** A component saved with the entity under {@code id} through {@code codec}. */
    public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(Class<? super T> type, String id,
                                                                                     BuilderCodec<T> codec) {
        return registry.registerComponent(type, id, codec, () -> codec.decode(new BsonDocument(), new ExtraInfo()));
    }

    public void registerSystem(ISystem<ECS_TYPE> system) {
        registry.registerSystem(system);
        systems.add(system);
    }

    public void shutdown() {
        systems.forEach(registry::unregisterSystem);
        systems.clear();
    }
}
