// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.plugin;

/** A plug-in loaded from a jar (here: from the class path) by the class its manifest names. */
public abstract class JavaPlugin extends PluginBase {

    protected JavaPlugin(JavaPluginInit init) {
        super(init);
    }
}
