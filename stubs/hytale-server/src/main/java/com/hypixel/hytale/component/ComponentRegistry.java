// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.system.ISystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * What one kind of store knows: its component types, resource types, system groups and systems.
 * Engine components register here from their static {@code getComponentType()}; plug-ins through
 * their entity-store registry.
 */
public final class ComponentRegistry<ECS_TYPE> {
    private final List<ComponentType<ECS_TYPE, ?>> types = new ArrayList<>();
    private final Map<String, ComponentType<ECS_TYPE, ?>> byId = new HashMap<>();
    private final List<SystemGroup<ECS_TYPE>> groups = new ArrayList<>();
    private final List<ISystem<ECS_TYPE>> systems = new ArrayList<>();
    private volatile List<ISystem<ECS_TYPE>> ordered = List.of();

    /** A transient component made by its constructor. */
    public synchronized <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(
            Class<? super T> type, Supplier<T> factory) {
        ComponentType<ECS_TYPE, T> ct = new ComponentType<>(types.size(), type, null, factory, null);
        types.add(ct);
        return ct;
    }

    /** A persisted component with its id and codec. */
    public synchronized <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(
            Class<? super T> type, String id, Codec<T> codec, Supplier<T> factory) {
        if (byId.containsKey(id)) {
            throw new IllegalArgumentException("Component id already registered: " + id);
        }
        ComponentType<ECS_TYPE, T> ct = new ComponentType<>(types.size(), type, id, factory, codec);
        types.add(ct);
        byId.put(id, ct);
        return ct;
    }

    public synchronized ComponentType<ECS_TYPE, ?> getComponentType(String id) {
        return byId.get(id);
    }

    public <T extends Resource<ECS_TYPE>> ResourceType<ECS_TYPE, T> registerResource(Class<T> type, Supplier<T> factory) {
        return new ResourceType<>(type, factory);
    }

    /** A new group; groups run in the order they were created. */
    public synchronized SystemGroup<ECS_TYPE> registerSystemGroup() {
        SystemGroup<ECS_TYPE> g = new SystemGroup<>(groups.size());
        groups.add(g);
        return g;
    }

    public synchronized void registerSystem(ISystem<ECS_TYPE> system) {
        for (ISystem<ECS_TYPE> s : systems) {
            if (s.getClass() == system.getClass() && !system.getClass().isAnonymousClass()) {
                throw new IllegalArgumentException("System already registered: " + system.getClass().getName());
            }
        }
        systems.add(system);
        ordered = order(systems);
    }

    public synchronized void unregisterSystem(ISystem<ECS_TYPE> system) {
        systems.remove(system);
        ordered = order(systems);
    }

    /** The registered systems: by group, then so that every BEFORE/AFTER dependency holds. */
    public List<ISystem<ECS_TYPE>> getSystems() {
        return ordered;
    }

    private static <E> List<ISystem<E>> order(List<ISystem<E>> all) {
        List<ISystem<E>> byGroup = new ArrayList<>(all);
        byGroup.sort((a, b) -> Integer.compare(groupIndex(a), groupIndex(b)));
        // Edges "a must run before b" from each system's dependencies.
        Map<ISystem<E>, List<ISystem<E>>> after = new LinkedHashMap<>();
        Map<ISystem<E>, Integer> incoming = new HashMap<>();
        for (ISystem<E> s : byGroup) {
            after.put(s, new ArrayList<>());
            incoming.put(s, 0);
        }
        for (ISystem<E> s : byGroup) {
            for (Dependency<E> d : s.getDependencies()) {
                if (!(d instanceof SystemDependency<?, ?> sd)) continue;
                for (ISystem<E> other : byGroup) {
                    if (other == s || !sd.getSystemClass().isInstance(other)) continue;
                    ISystem<E> first = d.getOrder() == Order.BEFORE ? s : other;
                    ISystem<E> second = first == s ? other : s;
                    after.get(first).add(second);
                    incoming.merge(second, 1, Integer::sum);
                }
            }
        }
        List<ISystem<E>> out = new ArrayList<>();
        List<ISystem<E>> ready = new ArrayList<>();
        for (ISystem<E> s : byGroup) if (incoming.get(s) == 0) ready.add(s);
        while (!ready.isEmpty()) {
            ISystem<E> s = ready.remove(0);
            out.add(s);
            for (ISystem<E> n : after.get(s)) {
                if (incoming.merge(n, -1, Integer::sum) == 0) {
                    int at = 0;
                    while (at < ready.size() && byGroup.indexOf(ready.get(at)) < byGroup.indexOf(n)) at++;
                    ready.add(at, n);
                }
            }
        }
        if (out.size() != byGroup.size()) {
            throw new IllegalArgumentException("Cyclic system dependencies");
        }
        return Collections.unmodifiableList(out);
    }

    private static int groupIndex(ISystem<?> s) {
        SystemGroup<?> g = s.getGroup();
        return g == null ? Integer.MAX_VALUE : g.getIndex();
    }
}
