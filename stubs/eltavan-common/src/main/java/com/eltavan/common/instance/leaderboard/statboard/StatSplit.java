// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.instance.leaderboard.statboard;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.LongFunction;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A records section split by "thing" (for example one skill): ranked columns per thing (the total when none is
 * picked), things grouped for the filter, and which things a viewer may see. Off the all-time board other columns
 * (and a meta value beside the name) can apply.
 */
public final class StatSplit {

    /** A ranked column: the stat, its header and the value of a player with no record. */
    public record Column(@Nonnull String stat, @Nonnull Message header, long base) {}

    /** A value shown beside the name: the stat, its default and its text. */
    public record Meta(@Nonnull String stat, long base, @Nonnull LongFunction<Message> text) {}

    /** One thing the split ranks per (its id is the stat target). */
    public record Thing(@Nonnull String id, @Nonnull Message name) {}

    /** A filter group of things. */
    public record Group(@Nonnull String id, @Nonnull Message label, @Nonnull List<Thing> things) {}

    private final List<Column> columns;
    private final Message totalLabel;
    private final Message allLabel;
    private final Supplier<List<Group>> groups;
    private final BiPredicate<PlayerRef, String> visible;
    @Nullable
    private final List<Column> offAllTimeColumns;
    @Nullable
    private final Meta offAllTimeMeta;

    public StatSplit(@Nonnull List<Column> columns, @Nonnull Message totalLabel, @Nonnull Message allLabel,
                     @Nonnull Supplier<List<Group>> groups, @Nonnull BiPredicate<PlayerRef, String> visible) {
        this(columns, totalLabel, allLabel, groups, visible, null, null);
    }

    private StatSplit(List<Column> columns, Message totalLabel, Message allLabel, Supplier<List<Group>> groups,
                      BiPredicate<PlayerRef, String> visible, @Nullable List<Column> offColumns, @Nullable Meta offMeta) {
        this.columns = List.copyOf(columns);
        this.totalLabel = totalLabel;
        this.allLabel = allLabel;
        this.groups = groups;
        this.visible = visible;
        this.offAllTimeColumns = offColumns == null ? null : List.copyOf(offColumns);
        this.offAllTimeMeta = offMeta;
    }

    /** A copy whose non-all-time boards rank {@code columns} and show {@code meta} beside the name. */
    @Nonnull
    public StatSplit offAllTime(@Nonnull List<Column> columns, @Nullable Meta meta) {
        return new StatSplit(this.columns, totalLabel, allLabel, groups, visible, columns, meta);
    }

    /** The columns of the all-time board, or of the other boards. */
    @Nonnull
    public List<Column> columns(boolean allTime) {
        return allTime || offAllTimeColumns == null ? columns : offAllTimeColumns;
    }

    @Nullable
    public Meta meta(boolean allTime) {
        return allTime ? null : offAllTimeMeta;
    }

    @Nonnull public Message totalLabel() { return totalLabel; }

    @Nonnull public Message allLabel() { return allLabel; }

    @Nonnull public List<Group> groups() { return groups.get(); }

    public boolean visibleTo(@Nullable PlayerRef viewer, @Nonnull String thingId) {
        return viewer == null || visible.test(viewer, thingId);
    }
}
