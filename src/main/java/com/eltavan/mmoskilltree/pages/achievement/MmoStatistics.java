package com.eltavan.mmoskilltree.pages.achievement;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.ui.kit.DetailBlock;
import com.eltavan.common.ui.kit.DetailLine;
import com.eltavan.common.ui.kit.DetailView;
import com.eltavan.common.ui.kit.LedgerContext;
import com.eltavan.common.ui.kit.LedgerRow;
import com.eltavan.common.ui.kit.LedgerSection;
import com.eltavan.common.ui.kit.LedgerSource;
import com.eltavan.common.ui.kit.Mark;
import com.eltavan.common.ui.kit.Picture;
import com.eltavan.common.ui.kit.Tick;
import com.eltavan.common.ui.kit.Tone;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.objective.TargetNameResolver;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.integration.stations.RpgStationsBridge;
import com.eltavan.mmoskilltree.pages.render.DurationText;
import com.eltavan.mmoskilltree.statistics.StationStatRows;
import com.eltavan.mmoskilltree.statistics.StatisticsComponent;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToLongFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * MmoSkillTree's lifetime statistics, contributed to the shared ledger as grouped rows with a
 * per-stat detail page. Station counters are shown only when the stations section applies.
 */
public final class MmoStatistics implements LedgerSource {

    /** Stable source id. */
    public static final String ID = "mmoskilltree:statistics";

    /** Sort order of this source in the ledger. */
    public static final int ORDER = 10;

    /** Maximum number of rows in a breakdown; the caption says how many rows were cut. */
    public static final int BREAKDOWN_CAP = 100;


    /** Station-stat counter keys. */
    public static final String PIECES_UNMADE = "Pieces_Unmade";
    /**
     * These ids double as row ids and must match the Stat entries in the stations group.
     */
    public static final String ESSENCE_DRAWN = "Essence_Drawn";

    /**
     * The only instance, since the constructor is private.
     */
    public static final MmoStatistics SOURCE = new MmoStatistics();

    /**
     * What a stat breaks down by: the objective type whose target names name its rows, and
     * whether rows carry an item picture.
     */
    public enum Breakdown {
        MOBS(ObjectiveType.KILL_ENTITY, false),
        ITEMS(ObjectiveType.BREAK_BLOCK, true),
        SKILLS(ObjectiveType.GAIN_XP, false);

        private final ObjectiveType nameType;
        private final boolean pictured;

        Breakdown(@Nonnull ObjectiveType nameType, boolean pictured) {
            this.nameType = nameType;
            this.pictured = pictured;
        }
    }

    /** Resolves the display name of one breakdown entry. */
    @FunctionalInterface
    public interface Names {

        /** The shipped resolver: {@link TargetNameResolver#resolveMsg} with the breakdown's name type. */
        Names TARGETS = (kind, id) -> TargetNameResolver.resolveMsg(kind.nameType, id);

        /** The name of one entry id under one breakdown. */
        @Nonnull
        Message name(@Nonnull Breakdown kind, @Nonnull String id);
    }


    private enum Format { COUNT, DISTANCE, PLAYTIME }

    /**
     * @param breakdownKey map-counter key to break down, or {@code null} for a scalar row
     */
    private record Stat(@Nonnull String id, @Nonnull String nameKey, @Nonnull Format format,
                       @Nonnull ToLongFunction<StatisticsComponent> total,
                       @Nullable String breakdownKey, @Nullable Breakdown breakdown) { }

    private record Group(@Nonnull String id, @Nonnull String labelKey,
                        @Nonnull List<Stat> stats, boolean stations) { }

    /**
     * Groups and stats are listed in display order. Row ids come from the counter keys and must be
     * unique across all groups, because page() returns the first match.
     */
    private static final List<Group> GROUPS = List.of(
            new Group("combat", "ui.achievements.stats.combat", List.of(
                    counted("Mob_Kills", "ui.achievements.stats.mob_kills", Breakdown.MOBS),
                    counted("Damage_Dealt", "ui.achievements.stats.damage_dealt", null),
                    counted("Damage_Taken", "ui.achievements.stats.damage_taken", null),
                    counted("Deaths", "ui.achievements.stats.deaths", null)
            ), false),
            new Group("gathering", "ui.achievements.stats.gathering", List.of(
                    counted("Blocks_Broken", "ui.achievements.stats.blocks_broken", Breakdown.ITEMS),
                    counted("Blocks_Placed", "ui.achievements.stats.blocks_placed", Breakdown.ITEMS),
                    counted("Fish_Caught", "ui.achievements.stats.fish_caught", Breakdown.ITEMS),
                    counted("Items_Pickedup", "ui.achievements.stats.items_pickedup", Breakdown.ITEMS)
            ), false),
            new Group("movement", "ui.achievements.stats.movement", List.of(
                    measured("Sprint_Distance_Meters", "ui.achievements.stats.sprint_distance", Format.DISTANCE),
                    measured("Swim_Distance_Meters", "ui.achievements.stats.swim_distance", Format.DISTANCE)
            ), false),
            new Group("leveling", "ui.achievements.stats.leveling", List.of(
                    counted("Xp_Earned", "ui.achievements.stats.xp_earned", Breakdown.SKILLS)
            ), false),
            // Station counters have no breakdown.
            new Group("stations", "ui.achievements.stats.stations", List.of(
                    new Stat(PIECES_UNMADE, "ui.achievements.stats.pieces_unmade", Format.COUNT,
                            StationStatRows::piecesUnmade, null, null),
                    new Stat(ESSENCE_DRAWN, "ui.achievements.stats.essence_drawn", Format.COUNT,
                            StationStatRows::essenceDrawn, null, null)
            ), true),
            new Group("playtime", "ui.achievements.stats.playtime", List.of(
                    measured("Playtime_Seconds", "ui.achievements.stats.playtime_hours", Format.PLAYTIME)
            ), false)
    );

    /**
     * Sorts by count, highest first. Ties are broken by id ignoring case, so the order is stable,
     * e.g. {b=5, A=5, c=9} gives c, A, b.
     */
    private static final Comparator<Map.Entry<String, Long>> MOST_FIRST = Map.Entry
            .<String, Long>comparingByValue().reversed()
            .thenComparing(e -> e.getKey().toLowerCase(Locale.ROOT));

    private MmoStatistics() { }

    @Nonnull @Override
    public String id() {
        return ID;
    }

    @Override
    public int order() {
        return ORDER;
    }

    /** {@inheritDoc} On any failure the section list is empty. */
    @Nonnull @Override
    public List<LedgerSection> sections(@Nonnull LedgerContext ctx) {
        // A failure while reading statistics leaves this source empty but does not break the
        // ledger.
        try {
            return sections(MMOSkillTreeAPI.getStatistics(ctx.store(), ctx.ref()),
                    stationsShown(), Names.TARGETS);
        } catch (Throwable t) {
            SafeLog.warn("[stats] the statistics sections could not be read", t);
            return List.of();
        }
    }

    /** {@inheritDoc} On any failure the page is {@code null}. */
    @Nullable @Override
    public DetailView page(@Nonnull String rowId, @Nonnull LedgerContext ctx) {
        try {
            return page(rowId, MMOSkillTreeAPI.getStatistics(ctx.store(), ctx.ref()),
                    stationsShown(), Names.TARGETS);
        } catch (Throwable t) {
            SafeLog.warn("[stats] the statistics page for " + rowId + " could not be read", t);
            return null;
        }
    }

    private static boolean stationsShown() {
        return StationStatRows.sectionShown(RpgStationsBridge.isPresent(), RpgStationsBridge.loadedStationIds());
    }


    /**
     * The ledger sections in group order; groups with no non-zero stat are left out, as is the
     * stations group when it is not shown.
     *
     * @param stats         {@code null} when the component is absent
     * @param stationsShown whether the stations group is shown
     */
    @Nonnull
    public static List<LedgerSection> sections(@Nullable StatisticsComponent stats, boolean stationsShown,
                                               @Nonnull Names names) {
        if (stats == null) return List.of();
        List<LedgerSection> out = new ArrayList<>();
        for (Group group : GROUPS) {
            // Station stats are skipped entirely when the stations section does not apply, both
            // here and in page().
            if (group.stations() && !stationsShown) continue;
            boolean counted = false;
            List<LedgerRow> rows = new ArrayList<>(group.stats().size());
            for (Stat stat : group.stats()) {
                long total = stat.total().applyAsLong(stats);
                // Every row is added, zero totals included. The group as a whole is dropped only
                // if all of its totals are zero or below.
                counted |= total > 0;
                rows.add(row(stat, total, stats, names));
            }
            // Only groups with at least one non-zero stat are shown.
            if (counted) out.add(new LedgerSection(group.id(), Msg.tr(group.labelKey()), rows, true));
        }
        return List.copyOf(out);
    }

    /** The detail page for a stat id: its total plus a breakdown where it has one.
     *  {@code null} for an unknown id. */
    @Nullable
    public static DetailView page(@Nonnull String rowId, @Nullable StatisticsComponent stats, boolean stationsShown,
                                  @Nonnull Names names) {
        for (Group group : GROUPS) {
            // A station row id asked for while stations are hidden resolves to null, the same as
            // an unknown id.
            if (group.stations() && !stationsShown) continue;
            for (Stat stat : group.stats()) {
                // Ids are compared ignoring case, so "mob_kills" finds Mob_Kills.
                if (stat.id().equalsIgnoreCase(rowId)) {
                    // A missing component is replaced by an empty one, so a known stat still gets
                    // a page that shows zero.
                    return page(group, stat, stats == null ? new StatisticsComponent() : stats, names);
                }
            }
        }
        return null;
    }


    @Nonnull
    private static LedgerRow row(@Nonnull Stat stat, long total, @Nonnull StatisticsComponent stats,
                                 @Nonnull Names names) {
        Message most = null;
        Breakdown breakdown = stat.breakdown();
        // Both the breakdown and the key are null for scalar stats, and counted() sets them
        // together.
        if (breakdown != null && stat.breakdownKey() != null) {
            // The row summary only needs the single top entry.
            List<Map.Entry<String, Long>> top = ranked(stats.category(stat.breakdownKey()), 1);
            if (!top.isEmpty()) {
                Map.Entry<String, Long> first = top.get(0);
                most = Msg.tr("ui.stats.row.most", names.name(breakdown, first.getKey()), first.getValue());
            }
        }
        // Rows with a zero total are dimmed.
        return new LedgerRow(stat.id(), Msg.tr(stat.nameKey()), most, Picture.NONE, Tone.NEUTRAL, null,
                value(stat.format(), total), null, Mark.NONE, total <= 0);
    }

    @Nonnull
    private static DetailView page(@Nonnull Group group, @Nonnull Stat stat,
                                   @Nonnull StatisticsComponent stats, @Nonnull Names names) {
        long total = stat.total().applyAsLong(stats);
        List<DetailBlock> blocks = List.of();
        Message hint = null;
        Breakdown breakdown = stat.breakdown();
        if (breakdown != null && stat.breakdownKey() != null) {
            Map<String, Long> entries = stats.category(stat.breakdownKey());
            // A breakdown with no positive entry shows an empty hint instead of a block.
            List<Map.Entry<String, Long>> ranked = ranked(entries, BREAKDOWN_CAP);
            if (ranked.isEmpty()) {
                hint = Msg.tr("ui.stats.empty");
            } else {
                // The full pre-cap count is passed on so that the caption can report how many
                // entries were left out.
                blocks = List.of(breakdownBlock(breakdown, ranked, countedEntries(entries), names));
            }
        }
        return new DetailView(Picture.NONE, Msg.tr(stat.nameKey()), Msg.tr(group.labelKey()),
                null, List.of(), null, null, null,
                Msg.tr("ui.stats.page.total", value(stat.format(), total)),
                blocks, List.of(), hint);
    }

    @Nonnull
    private static DetailBlock breakdownBlock(@Nonnull Breakdown breakdown,
                                              @Nonnull List<Map.Entry<String, Long>> ranked, int counted,
                                              @Nonnull Names names) {
        List<DetailLine> lines = new ArrayList<>(ranked.size());
        for (int i = 0; i < ranked.size(); i++) {
            Map.Entry<String, Long> e = ranked.get(i);
            Picture picture = breakdown.pictured ? Picture.item(e.getKey()) : Picture.NONE;
            // Ranks start at 1, following list position after sorting.
            Message name = Msg.tr("ui.stats.page.rank", i + 1, names.name(breakdown, e.getKey()));
            lines.add(new DetailLine(picture, name, Msg.num(e.getValue()),
                    null, Tick.NONE, null, false));
        }
        // When entries were cut, the caption says how many are shown out of how many.
        Message cut = counted > ranked.size()
                ? Msg.tr("ui.stats.page.top", ranked.size(), counted) : null;
        return new DetailBlock("breakdown", Msg.tr("ui.stats.page.caption"), cut, lines);
    }

    /** Highest count first, ties broken by id; blank ids and non-positive counts are skipped. */
    @Nonnull
    private static List<Map.Entry<String, Long>> ranked(@Nonnull Map<String, Long> entries, int cap) {
        return entries.entrySet().stream()
                .filter(e -> e.getKey() != null && !e.getKey().isBlank()
                        && e.getValue() != null && e.getValue() > 0)
                .sorted(MOST_FIRST)
                .limit(cap)
                .toList();
    }

    /** The number of entries that would rank, before the cap. */
    private static int countedEntries(@Nonnull Map<String, Long> entries) {
        int n = 0;
        for (Map.Entry<String, Long> e : entries.entrySet()) {
            // Uses the same filter as ranked(). If the two drift apart, the cut caption will be
            // wrong.
            if (e.getKey() != null && !e.getKey().isBlank() && e.getValue() != null && e.getValue() > 0) n++;
        }
        return n;
    }


    @Nonnull
    private static Message value(@Nonnull Format format, long total) {
        return switch (format) {
            case COUNT -> Msg.num(total);
            case DISTANCE -> Msg.tr("ui.achievements.stats.distance_blocks", total);
            // The total is taken as seconds, e.g. 7384 gives 2 hours and 3 minutes, with leftover
            // seconds dropped.
            case PLAYTIME -> DurationText.hoursMinutes(total / 3600, (total % 3600) / 60);
        };
    }

    @Nonnull
    private static Stat counted(@Nonnull String key, @Nonnull String nameKey, @Nullable Breakdown breakdown) {
        // The breakdown key equals the counter key whenever there is a breakdown, and it is null
        // otherwise.
        return new Stat(key, nameKey, Format.COUNT, s -> s.getTotal(key), breakdown == null ? null : key, breakdown);
    }

    @Nonnull
    private static Stat measured(@Nonnull String key, @Nonnull String nameKey, @Nonnull Format format) {
        return new Stat(key, nameKey, format, s -> s.getTotal(key), null, null);
    }
}
