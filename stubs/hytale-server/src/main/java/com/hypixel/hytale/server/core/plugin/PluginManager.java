// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.common.semver.SemverRange;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The loaded plug-ins: loads each by the main class its manifest names and drives its life. */
public class PluginManager {
    private static final PluginManager INSTANCE = new PluginManager();

    private final List<PluginBase> plugins = new CopyOnWriteArrayList<>();

    public static PluginManager get() {
        return INSTANCE;
    }

    /**
     * Loads the manifest's main class by name and constructs it with a {@link JavaPluginInit}.
     *
     * @throws ClassNotFoundException when the main class is not on the class path
     */
    public PluginBase load(PluginManifest manifest) throws ReflectiveOperationException {
        Class<?> main = Class.forName(manifest.getMain());
        if (!PluginBase.class.isAssignableFrom(main)) {
            throw new ClassCastException(manifest.getMain() + " is not a plug-in class");
        }
        Constructor<?> ctor = main.getConstructor(JavaPluginInit.class);
        PluginBase plugin = (PluginBase) ctor.newInstance(new JavaPluginInit(manifest));
        plugins.add(plugin);
        return plugin;
    }

    public void setup(PluginBase plugin) {
        plugin.setState(PluginState.SETUP);
        plugin.setup();
    }

    public void start(PluginBase plugin) {
        plugin.setState(PluginState.START);
        plugin.start();
        plugin.setState(PluginState.ENABLED);
    }

    /** Shuts the plug-ins down, last loaded first; one that fails is reported and the rest still shut down. */
    public void shutdownAll() {
        List<PluginBase> reversed = new ArrayList<>(plugins);
        java.util.Collections.reverse(reversed);
        for (PluginBase plugin : reversed) {
            if (plugin.getState() == PluginState.DISABLED) continue;
            plugin.setState(PluginState.SHUTDOWN);
            try {
                plugin.shutdown();
            } catch (RuntimeException e) {
                System.err.println("[PluginManager] " + plugin.getIdentifier() + " failed to shut down: " + e);
                e.printStackTrace();
            }
            plugin.setState(PluginState.DISABLED);
        }
    }

    public List<PluginBase> getPlugins() {
        return List.copyOf(plugins);
    }

    public PluginBase getPlugin(PluginIdentifier id) {
        for (PluginBase p : plugins) {
            if (p.getIdentifier().equals(id)) return p;
        }
        return null;
    }

    /** Whether a plug-in with this id is loaded and its version is in the range. */
    public boolean hasPlugin(PluginIdentifier id, SemverRange range) {
        PluginBase p = getPlugin(id);
        return p != null && range.satisfies(p.getManifest().getVersion());
    }
}
