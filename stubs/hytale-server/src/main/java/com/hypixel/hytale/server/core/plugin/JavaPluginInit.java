// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginManifest;

/** What the server hands a plug-in's constructor: its manifest. */
public class JavaPluginInit {
    private final PluginManifest manifest;

    public JavaPluginInit(PluginManifest manifest) {
        this.manifest = manifest;
    }

    public PluginManifest getManifest() {
        return manifest;
    }
}
