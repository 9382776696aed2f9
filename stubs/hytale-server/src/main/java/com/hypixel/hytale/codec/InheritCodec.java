// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.codec;

import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;

import org.bson.BsonValue;

/**
 * A codec that can decode on top of a parent value: what the input leaves out is taken from the
 * parent. An inherited field whose codec is one of these merges per leaf instead of being replaced.
 */
public interface InheritCodec<T> extends Codec<T> {

    T decodeAndInherit(BsonValue value, T parent, ExtraInfo extraInfo);

    T decodeAndInheritJson(RawJsonReader reader, T parent, ExtraInfo extraInfo) throws IOException;
}
