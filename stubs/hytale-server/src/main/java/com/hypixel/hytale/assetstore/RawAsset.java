// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;

import java.nio.file.Path;

/**
 * An asset not yet decoded: its key, its parent's key (null for none) and its JSON text, with the
 * file it came from (null when made in memory) and the line its text starts at there. The
 * container data and contained-asset mode of the constructor are not kept: how inline assets
 * are read is set by each {@link ContainedAssetCodec}.
 */
public class RawAsset<K> {

    private final Path path;
    private final K key;
    private final K parentKey;
    private final int lineOffset;
    private final char[] buffer;

    public RawAsset(Path path, K key, K parentKey, int lineOffset, char[] buffer,
                    AssetExtraInfo.Data containerData, ContainedAssetCodec.Mode containedAssetMode) {
        this.path = path;
        this.key = key;
        this.parentKey = parentKey;
        this.lineOffset = lineOffset;
        this.buffer = buffer;
    }

    public Path getPath() {
        return path;
    }

    public K getKey() {
        return key;
    }

    public K getParentKey() {
        return parentKey;
    }

    /** Lines of the file before this asset's text. */
    public int getLineOffset() {
        return lineOffset;
    }

    public char[] getBuffer() {
        return buffer;
    }
}
