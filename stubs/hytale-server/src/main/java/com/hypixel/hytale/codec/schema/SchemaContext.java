// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.codec.schema;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Shared state of one schema build: remembers which codecs are being described, so a codec that
 * refers to itself (directly or through children) is described once instead of forever.
 */
public class SchemaContext {

    private final Map<Object, Boolean> inProgress = new IdentityHashMap<>();

    public SchemaContext() {
    }

    /** Marks {@code codec} as being described; false when it already was (a cycle). */
    public boolean enter(Object codec) {
        return inProgress.put(codec, Boolean.TRUE) == null;
    }

    public void exit(Object codec) {
        inProgress.remove(codec);
    }
}
