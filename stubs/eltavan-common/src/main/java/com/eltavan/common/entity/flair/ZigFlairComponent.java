// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.entity.flair;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

/** The flair (cosmetic station looks) a player has unlocked, saved with the player; ids are kept lower-case. */
public class ZigFlairComponent implements Component<EntityStore> {

    /** Set when the component type is registered (see {@code EntityBootstrap}); null until then. */
    public static ComponentType<EntityStore, ZigFlairComponent> TYPE;

    public static final BuilderCodec<ZigFlairComponent> CODEC = BuilderCodec
            .builder(ZigFlairComponent.class, ZigFlairComponent::new)
            .append(new KeyedCodec<>("Unlocked", Codec.STRING_ARRAY),
                    (c, v) -> {
                        c.unlocked.clear();
                        if (v != null) for (String id : v) c.unlock(id);
                    },
                    c -> c.unlocked.isEmpty() ? null : c.unlocked.toArray(new String[0]))
            .add()
            .build();

    private final Set<String> unlocked = new LinkedHashSet<>();

    public ZigFlairComponent() {
    }

    /** Unlocks a flair; true when it was not unlocked yet. */
    public synchronized boolean unlock(@Nonnull String flairId) {
        String id = flairId.trim().toLowerCase(Locale.ROOT);
        return !id.isEmpty() && unlocked.add(id);
    }

    /** Takes a flair back; true when it was unlocked. */
    public synchronized boolean revoke(@Nonnull String flairId) {
        return unlocked.remove(flairId.trim().toLowerCase(Locale.ROOT));
    }

    /** The unlocked ids, sorted. */
    @Nonnull
    public synchronized List<String> unlocked() {
        List<String> out = new ArrayList<>(unlocked);
        out.sort(null);
        return out;
    }
}
