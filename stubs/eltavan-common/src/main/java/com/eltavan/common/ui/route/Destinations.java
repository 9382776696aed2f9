// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.route;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The shared registry of destination types. Mods register their screens here under an owner
 * tag; anything holding a {@link Destination} opens it through {@link #open}.
 */
public final class Destinations {

    private static final Logger LOG = Logger.getLogger(Destinations.class.getName());

    /** Type ids, lower-cased, to their registration; in registration order. */
    private static final Map<String, Registered> BY_ID = new LinkedHashMap<>();
    private static final Map<Class<?>, Registered> BY_CLASS = new LinkedHashMap<>();

    private record Registered(@Nonnull String owner, @Nonnull DestinationType<?> type) {
    }

    private Destinations() {
    }

    /**
     * Registers a type under an owner. Registering the same id again replaces the earlier entry,
     * so a plugin reload re-registers cleanly; a clash between two owners is logged.
     */
    public static synchronized void register(@Nonnull String owner, @Nonnull DestinationType<?> type) {
        String key = type.id().toLowerCase(Locale.ROOT);
        Registered old = BY_ID.get(key);
        if (old != null) {
            if (!old.owner().equals(owner)) {
                LOG.warning("Destination type '" + type.id() + "' of " + old.owner() + " is replaced by " + owner);
            }
            BY_CLASS.remove(old.type().type());
        }
        Registered entry = new Registered(owner, type);
        BY_ID.put(key, entry);
        BY_CLASS.put(type.type(), entry);
    }

    /** The registered type ids, in registration order. */
    @Nonnull
    public static synchronized List<String> registeredTypes() {
        List<String> out = new ArrayList<>(BY_ID.size());
        for (Registered r : BY_ID.values()) out.add(r.type().id());
        return out;
    }

    /** The registered type with this id (case-insensitive), or {@code null}. */
    @Nullable
    public static synchronized DestinationType<?> type(@Nullable String typeId) {
        if (typeId == null) return null;
        Registered r = BY_ID.get(typeId.trim().toLowerCase(Locale.ROOT));
        return r == null ? null : r.type();
    }

    /** The registered type of a destination, or {@code null} when its class was never registered. */
    @Nullable
    public static synchronized DestinationType<?> typeOf(@Nullable Destination destination) {
        if (destination == null) return null;
        Registered r = BY_CLASS.get(destination.getClass());
        return r == null ? null : r.type();
    }

    /** The type id of a destination, or {@code null} for null or an unregistered class. */
    @Nullable
    public static String typeIdOf(@Nullable Destination destination) {
        DestinationType<?> type = typeOf(destination);
        return type == null ? null : type.id();
    }

    /**
     * Opens the page a destination names for the context's player. Returns false for a null or
     * unregistered destination, when the handler refuses, or when it throws.
     */
    public static boolean open(@Nullable Destination destination, @Nonnull DestinationContext ctx) {
        DestinationType<?> type = typeOf(destination);
        if (type == null) return false;
        try {
            return type.open(destination, ctx);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Destination '" + type.id() + "' failed to open", e);
            return false;
        }
    }
}
