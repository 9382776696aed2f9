// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hooks of one kind, in registration order. */
public final class HookRegistry<T> {
    private final List<T> hooks = new CopyOnWriteArrayList<>();

    public void register(T hook) {
        hooks.add(hook);
    }

    public List<T> all() {
        return List.copyOf(hooks);
    }
}
