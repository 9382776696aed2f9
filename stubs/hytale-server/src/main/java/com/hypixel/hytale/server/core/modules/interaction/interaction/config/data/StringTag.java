// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.data;

import java.util.Objects;

/** A {@link CollectorTag} named by a string, such as "OnHit" or "Next". */
public final class StringTag implements CollectorTag {
    private final String tag;

    private StringTag(String tag) {
        this.tag = Objects.requireNonNull(tag);
    }

    public static StringTag of(String tag) {
        return new StringTag(tag);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag t && t.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag;
    }
}
