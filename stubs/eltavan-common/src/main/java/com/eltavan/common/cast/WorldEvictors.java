// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.cast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Per-world state holders register here to drop a world's state when the world is removed; the host calls
 * {@link #evict} from its world-removal listener. Also resolves the world of a store or an entity.
 */
public final class WorldEvictors {

    private static final Logger LOG = Logger.getLogger(WorldEvictors.class.getName());
    private static final List<Consumer<World>> EVICTORS = new CopyOnWriteArrayList<>();

    private WorldEvictors() {}

    public static void registerEvictor(@Nonnull Consumer<World> evictor) {
        EVICTORS.add(evictor);
    }

    /** Runs every registered evictor for the removed world; one failing does not stop the rest. */
    public static void evict(@Nonnull World world) {
        for (Consumer<World> evictor : EVICTORS) {
            try {
                evictor.accept(world);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "world evictor failed for " + world.getName(), e);
            }
        }
    }

    @Nonnull
    public static World worldOf(@Nonnull Store<EntityStore> store) {
        return store.getExternalData().getWorld();
    }

    @Nonnull
    public static World worldOf(@Nonnull Ref<EntityStore> ref) {
        return worldOf(ref.getStore());
    }
}
