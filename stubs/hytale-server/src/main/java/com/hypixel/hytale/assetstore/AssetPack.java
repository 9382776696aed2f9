// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.common.plugin.PluginManifest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A tree of assets with its name ({@code Group:Name}), the root the {@code Server/} folder sits
 * in, where the pack lives on disk (the folder itself, or the zip its root belongs to) and, when
 * it has one, its manifest.
 */
public class AssetPack {

    private final String name;
    private final Path root;
    private final Path packLocation;
    private final PluginManifest manifest;

    public AssetPack(String name, Path root, Path packLocation, PluginManifest manifest) {
        this.name = name;
        this.root = root;
        this.packLocation = packLocation;
        this.manifest = manifest;
    }

    /** A pack for a folder, named from its {@code manifest.json} or, lacking one, after the folder. */
    public static AssetPack fromDirectory(Path root) throws IOException {
        Path file = root.resolve("manifest.json");
        if (Files.isRegularFile(file)) {
            PluginManifest manifest = PluginManifest.CODEC.decodeJson(
                    RawJsonReader.fromJsonString(Files.readString(file)), new ExtraInfo());
            if (manifest != null && manifest.getName() != null) {
                String group = manifest.getGroup() != null ? manifest.getGroup() : manifest.getName();
                return new AssetPack(new PluginIdentifier(group, manifest.getName()).toString(), root, root, manifest);
            }
        }
        Path folder = root.toAbsolutePath().normalize().getFileName();
        return new AssetPack(folder != null ? folder.toString() : root.toString(), root, root, null);
    }

    public String getName() {
        return name;
    }

    public Path getRoot() {
        return root;
    }

    public Path getPackLocation() {
        return packLocation;
    }

    public PluginManifest getManifest() {
        return manifest;
    }
}
