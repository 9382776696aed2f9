package com.eltavan.mmoskilltree.statistics;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Pure display logic for the character-sheet stations slice — which station sections show, and which
 * station-use counters are summed.
 *
 * <p><b>Disenchanting</b>: the section is detected by the table ids ({@link #DISENCHANTING_TABLES}),
 * not the input item. The counts are keyed off two per-station counters: a piece
 * <em>broken</em> at the table ({@code Station_Inputs_By_Station}) and an essence
 * <em>drawn</em> there ({@code Station_Items_By_Station}).
 */
public final class StationStatRows {

    /** The disenchanting table ids. */
    public static final List<String> DISENCHANTING_TABLES =
            List.of("Disenchanting_Table", "Disenchanting_Table_Greater");

    /** The essence item ids counted as drawn off a disenchanting table. */
    public static final List<String> ESSENCES = List.of(
            "Ingredient_Life_Essence", "Ingredient_Void_Essence", "Ingredient_Voidheart");

    private StationStatRows() {}

    /**
     * Show the disenchanting section only when stations are installed AND a disenchanting table is among
     * the loaded station ids (matched case-insensitively).
     */
    public static boolean sectionShown(boolean stationsInstalled, @Nonnull Collection<String> loadedStationIds) {
        // With stations not installed the section stays hidden even if table ids are loaded.
        if (!stationsInstalled) return false;
        for (String id : loadedStationIds) {
            // Matching ignores case, so "disenchanting_table" also shows the section.
            for (String table : DISENCHANTING_TABLES) if (table.equalsIgnoreCase(id)) return true;
        }
        return false;
    }

    /** Pieces broken down at a disenchanting table — all tables, all items. */
    public static long piecesUnmade(@Nullable StatisticsComponent stats) {
        // A missing component counts as zero rather than failing the sheet render.
        return stats == null ? 0L
                : stats.sumAtStations(StatisticsComponent.KEY_STATION_INPUTS_BY_STATION, DISENCHANTING_TABLES, null);
    }

    /** Essences drawn off a disenchanting table — all tables, only the {@link #ESSENCES} items. */
    public static long essenceDrawn(@Nullable StatisticsComponent stats) {
        // Only the listed essence items count; other outputs drawn from a disenchanting table are
        // left out.
        return stats == null ? 0L
                : stats.sumAtStations(StatisticsComponent.KEY_STATION_ITEMS_BY_STATION, DISENCHANTING_TABLES, ESSENCES);
    }
}
