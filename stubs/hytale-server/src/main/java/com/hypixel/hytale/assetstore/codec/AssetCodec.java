// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.assetstore.codec;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;

/** Codec of a keyed asset: decodes one asset file, given its key in the extra info. */
public interface AssetCodec<K, T> extends Codec<T> {

    Codec<K> getKeyCodec();

    T decodeJsonAsset(RawJsonReader reader, AssetExtraInfo extraInfo) throws IOException;

    /** Decodes an asset on top of {@code parent} (null for none): what the file leaves out of inherited fields comes from the parent. */
    T decodeAndInheritJsonAsset(RawJsonReader reader, T parent, AssetExtraInfo extraInfo) throws IOException;
}
