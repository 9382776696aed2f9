// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.common.plugin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.common.semver.Semver;

/** A plug-in's or pack's {@code manifest.json}: group, name, version and, for a plug-in, its main class. */
public class PluginManifest {

    /** Reads {@code Group}, {@code Name}, {@code Version} and {@code Main} of a manifest. */
    public static final BuilderCodec<PluginManifest> CODEC = BuilderCodec.builder(PluginManifest.class, PluginManifest::new)
            .append(new KeyedCodec<>("Group", Codec.STRING), (m, v) -> m.group = v, m -> m.group).add()
            .append(new KeyedCodec<>("Name", Codec.STRING), (m, v) -> m.name = v, m -> m.name).add()
            .append(new KeyedCodec<>("Version", Codec.STRING),
                    (m, v) -> m.version = Semver.fromString(v), m -> m.version == null ? null : m.version.toString()).add()
            .append(new KeyedCodec<>("Main", Codec.STRING), (m, v) -> m.main = v, m -> m.main).add()
            .build();

    private String group;
    private String name;
    private Semver version;
    private String main;

    public PluginManifest() {
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public Semver getVersion() {
        return version;
    }

    /** The plug-in's main class name ({@code Main}), or null for a pack. */
    public String getMain() {
        return main;
    }
}
