// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;

import java.util.ArrayList;
import java.util.List;

/** A plug-in's additions to one polymorphic codec; removed on shutdown. */
public class CodecMapRegistry<T> {
    private final CodecMapCodec<T> codec;
    private final List<Class<? extends T>> registered = new ArrayList<>();

    public CodecMapRegistry(CodecMapCodec<T> codec) {
        this.codec = codec;
    }

    public CodecMapRegistry<T> register(String id, Class<? extends T> type, Codec<? extends T> typeCodec) {
        codec.register(id, type, typeCodec);
        registered.add(type);
        return this;
    }

    public void shutdown() {
        registered.forEach(codec::remove);
        registered.clear();
    }
}
