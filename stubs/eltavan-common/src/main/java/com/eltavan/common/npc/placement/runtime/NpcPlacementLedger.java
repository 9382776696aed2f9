// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Which entity stands for which placement anchor in which world. */
public final class NpcPlacementLedger {

    /** One standing NPC: its placement, world, anchor and entity UUID. */
    public record Row(@Nonnull String placementId, @Nonnull String worldName, @Nonnull String anchorKey,
                      @Nonnull UUID uuid) {}

    private static final NpcPlacementLedger INSTANCE = new NpcPlacementLedger();

    private final List<Row> rows = new ArrayList<>();

    private NpcPlacementLedger() {}

    @Nonnull
    public static NpcPlacementLedger getInstance() {
        return INSTANCE;
    }

    @Nonnull
    public synchronized List<Row> rowsInWorld(@Nonnull String worldName) {
        List<Row> out = new ArrayList<>();
        for (Row r : rows) if (r.worldName().equalsIgnoreCase(worldName)) out.add(r);
        return out;
    }

    @Nullable
    public synchronized Row find(@Nonnull String worldName, @Nonnull String placementId, @Nonnull String anchorKey) {
        for (Row r : rows) {
            if (r.worldName().equalsIgnoreCase(worldName) && r.placementId().equalsIgnoreCase(placementId)
                    && r.anchorKey().equals(anchorKey)) {
                return r;
            }
        }
        return null;
    }

    /** The row of the entity with this UUID, or null when it stands for no placement. */
    @Nullable
    public synchronized Row rowOf(@Nonnull UUID uuid) {
        for (Row r : rows) if (r.uuid().equals(uuid)) return r;
        return null;
    }

    public synchronized boolean isLedgered(@Nonnull UUID uuid) {
        return rowOf(uuid) != null;
    }

    /** Records (or replaces) the entity standing for a placement anchor. */
    public synchronized void put(@Nonnull Row row) {
        rows.removeIf(r -> r.worldName().equalsIgnoreCase(row.worldName())
                && r.placementId().equalsIgnoreCase(row.placementId()) && r.anchorKey().equals(row.anchorKey()));
        rows.add(row);
    }

    public synchronized void remove(@Nonnull Row row) {
        rows.remove(row);
    }
}
