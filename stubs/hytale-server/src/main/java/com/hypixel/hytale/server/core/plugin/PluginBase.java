// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.plugin.registry.CodecMapRegistry;
import com.hypixel.hytale.server.core.plugin.registry.CommandRegistry;
import com.hypixel.hytale.server.core.plugin.registry.ComponentRegistryProxy;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

/**
 * A plug-in: the server calls {@link #setup()}, then {@link #start()}, and {@link #shutdown()} when
 * it stops or unloads it. Everything registered through the plug-in's registries is removed on
 * shutdown.
 */
public abstract class PluginBase {
    private final PluginManifest manifest;
    private final HytaleLogger logger;
    private final EventRegistry eventRegistry;
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final ComponentRegistryProxy<EntityStore> entityStoreRegistry =
            new ComponentRegistryProxy<>(EntityStore.REGISTRY);
    private final List<CodecMapRegistry<?>> codecRegistries = new ArrayList<>();
    private volatile PluginState state = PluginState.NONE;

    protected PluginBase(JavaPluginInit init) {
        this.manifest = init.getManifest();
        this.logger = HytaleLogger.get(manifest != null ? manifest.getName() : getClass().getSimpleName());
        this.eventRegistry = new EventRegistry(HytaleServer.get().getEventBus());
    }

    public PluginManifest getManifest() {
        return manifest;
    }

    public PluginIdentifier getIdentifier() {
        return new PluginIdentifier(manifest.getGroup(), manifest.getName());
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public PluginState getState() {
        return state;
    }

    void setState(PluginState state) {
        this.state = state;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    /** Entity component types and systems of every world. */
    public ComponentRegistryProxy<EntityStore> getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    /** Adds types to a polymorphic codec (such as the interaction codec) under ids. */
    public <T> CodecMapRegistry<T> getCodecRegistry(CodecMapCodec<T> codec) {
        CodecMapRegistry<T> registry = new CodecMapRegistry<>(codec);
        synchronized (codecRegistries) {
            codecRegistries.add(registry);
        }
        return registry;
    }

    protected void setup() {
    }

    protected void start() {
    }

    /** Removes what the plug-in registered; subclasses call it last. */
    protected void shutdown() {
        eventRegistry.shutdown();
        commandRegistry.shutdown();
        entityStoreRegistry.shutdown();
        synchronized (codecRegistries) {
            codecRegistries.forEach(CodecMapRegistry::shutdown);
            codecRegistries.clear();
        }
    }
}
