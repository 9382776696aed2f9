package com.eltavan.mmoskilltree.statistics;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.counter.CounterMap;
import com.eltavan.common.counter.CounterStore;
import com.eltavan.common.counter.Counters;
import com.eltavan.common.playerstats.StatsView;
import com.eltavan.common.subject.Subject;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-player lifetime event tallies (character sheet). Thin wrapper over the common
 * {@link CounterMap} engine: scalar {@code Totals} map + per-category {@code category/element} breakdown
 * fields, persisted as encoded string fields.
 */
public class StatisticsComponent implements Component<EntityStore>, CounterStore {

    /**
     * Set during component registration; null until then.
     */
    public static ComponentType<EntityStore, StatisticsComponent> TYPE;

    // Canonical counter keys.
    /** Mob / NPC kills. */
    public static final String KEY_MOB_KILLS = "Mob_Kills";
    /** Blocks broken. */
    public static final String KEY_BLOCKS_BROKEN = "Blocks_Broken";
    /** Blocks placed. */
    public static final String KEY_BLOCKS_PLACED = "Blocks_Placed";
    /** Items crafted. */
    public static final String KEY_ITEMS_CRAFTED = "Items_Crafted";
    /** Items picked up. */
    public static final String KEY_ITEMS_PICKEDUP = "Items_Pickedup";
    /** Total damage dealt by the player. */
    public static final String KEY_DAMAGE_DEALT = "Damage_Dealt";
    /** Total damage taken by the player. */
    public static final String KEY_DAMAGE_TAKEN = "Damage_Taken";
    /** Player deaths. */
    public static final String KEY_DEATHS = "Deaths";
    /** Fish caught. */
    public static final String KEY_FISH_CAUGHT = "Fish_Caught";
    /** XP earned across all skills. */
    public static final String KEY_XP_EARNED = "Xp_Earned";
    /** Whole seconds played. */
    public static final String KEY_PLAYTIME_SECONDS = "Playtime_Seconds";
    /** Whole metres sprinted. */
    public static final String KEY_SPRINT_DISTANCE_METERS = "Sprint_Distance_Meters";
    /** Whole metres swum. */
    public static final String KEY_SWIM_DISTANCE_METERS = "Swim_Distance_Meters";
    /** Abilities cast. */
    public static final String KEY_ABILITY_CASTS = "Ability_Casts";
    /** Animals bred. */
    public static final String KEY_BREEDING_COUNT = "Breeding_Count";
    /** Companions fed. */
    public static final String KEY_COMPANIONS_FED = "Companions_Fed";
    /** Companions harvested. */
    public static final String KEY_COMPANIONS_HARVESTED = "Companions_Harvested";
    /** Companion attacks. */
    public static final String KEY_COMPANION_ATTACKS = "Companion_Attacks";
    /** Bounties completed. */
    public static final String KEY_BOUNTIES_COMPLETED = "Bounties_Completed";
    /** NPCs talked to. */
    public static final String KEY_NPCS_TALKED = "Npcs_Talked";
    /** Items consumed. */
    public static final String KEY_ITEMS_CONSUMED = "Items_Consumed";
    /** Currency spent. */
    public static final String KEY_CURRENCY_SPENT = "Currency_Spent";

    /** Completed station/recipe cycles, with a per-station breakdown. */
    public static final String KEY_STATION_CYCLES = "Station_Cycles";
    /** Units pulled out across all station cycles. */
    public static final String KEY_STATION_ITEMS = "Station_Items";
    /** Materials broken down at stations. */
    public static final String KEY_STATION_INPUTS = "Station_Inputs";
    /** Items drawn off station output slots, keyed {@code itemId@station} (see {@link #atStation}). */
    public static final String KEY_STATION_ITEMS_BY_STATION = "Station_Items_By_Station";
    /** Materials fed into station input slots, keyed {@code itemId@station} — the split counterpart of
     *  {@link #KEY_STATION_INPUTS}. */
    public static final String KEY_STATION_INPUTS_BY_STATION = "Station_Inputs_By_Station";
    /** Separator in {@code <item-id>@<station-id>} breakdown names; see {@link #atStation} and
     *  {@link #sumAtStations}. */
    public static final String AT_STATION = "@";
    /** Encounters defeated — per-encounter breakdown via {@link #addPer(String, String, long)}. */
    public static final String KEY_ENCOUNTERS_DEFEATED = "Encounters_Defeated";

    /** All counters. */
    public CounterMap counters = new CounterMap();

    /** Per-category breakdown fields: persisted field name and the counter category it stores. */
    private static final List<Breakdown> BREAKDOWNS = List.of(
            new Breakdown("PerMobKills", KEY_MOB_KILLS),
            new Breakdown("PerBlockBroken", KEY_BLOCKS_BROKEN),
            new Breakdown("PerBlockPlaced", KEY_BLOCKS_PLACED),
            new Breakdown("PerItemCrafted", KEY_ITEMS_CRAFTED),
            new Breakdown("PerItemPickedUp", KEY_ITEMS_PICKEDUP),
            new Breakdown("PerFishCaught", KEY_FISH_CAUGHT),
            new Breakdown("PerSkillXp", KEY_XP_EARNED),
            new Breakdown("PerAbilityCast", KEY_ABILITY_CASTS),
            new Breakdown("PerNpcTalked", KEY_NPCS_TALKED),
            new Breakdown("PerItemConsumed", KEY_ITEMS_CONSUMED),
            new Breakdown("PerCurrencySpent", KEY_CURRENCY_SPENT),
            new Breakdown("PerStationCycles", KEY_STATION_CYCLES),
            new Breakdown("PerStationItems", KEY_STATION_ITEMS),
            new Breakdown("PerEncounterDefeated", KEY_ENCOUNTERS_DEFEATED),
            new Breakdown("PerStationInputs", KEY_STATION_INPUTS),
            new Breakdown("PerStationInputsByStation", KEY_STATION_INPUTS_BY_STATION),
            new Breakdown("PerStationItemsByStation", KEY_STATION_ITEMS_BY_STATION));

    /** The subject used for every engine call; each player owns its own component instance. */
    private static final Subject SELF = Subject.of(new UUID(0L, 0L), "self");

    /** Serialize a map as {@code key:count|key:count} for persistence. Empty in → empty out. */
    private static String serialize(@Nonnull Map<String, Long> map) {
        // Entries are written in the map's iteration order; keys containing ':' or '|' would not
        // parse back cleanly.
        if (map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> e : map.entrySet()) {
            if (sb.length() > 0) sb.append("|");
            sb.append(e.getKey()).append(":").append(e.getValue());
        }
        return sb.toString();
    }

    /** Parse {@code key:count|key:count} into {@code into} under {@code prefix} (empty for Totals). Missing/empty/malformed → no-op. */
    private static void deserializeInto(@Nonnull CounterMap into, String str, @Nonnull String prefix) {
        if (str == null || str.isEmpty()) return;
        // '|' is escaped because split takes a regular expression.
        for (String entry : str.split("\\|")) {
            // The last colon is used, so keys may contain colons themselves: "a:b:5" parses as key
            // "a:b", count 5.
            int colon = entry.lastIndexOf(':');
            // Entries with no key or no count, such as ":5" or "a:", are skipped.
            if (colon <= 0 || colon >= entry.length() - 1) continue;
            try {
                // The prefix places breakdown entries back under their category, e.g.
                // "Fish_Caught/" + "Cod".
                into.set(prefix + entry.substring(0, colon), Long.parseLong(entry.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
                // skip corrupt pair, keep the rest
            }
        }
    }

    /** The Totals field — the scalar counters, i.e. every counter NOT namespaced under a breakdown category. */
    @Nonnull
    private Map<String, Long> totalsField() {
        // A TreeMap gives a sorted, stable Totals string between saves.
        Map<String, Long> out = new TreeMap<>();
        for (Map.Entry<String, Long> e : counters.all().entrySet()) {
            if (!isKnownBreakdownKey(e.getKey())) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /** True when {@code key} is namespaced under a known breakdown category ({@code category/...}). */
    private static boolean isKnownBreakdownKey(@Nonnull String key) {
        for (Breakdown b : BREAKDOWNS) {
            String prefix = b.category() + "/";
            // The prefix test ignores case, so any key starting with a breakdown category and '/'
            // in any case is left out of Totals and saved in that category's field instead.
            if (key.regionMatches(true, 0, prefix, 0, prefix.length())) return true;
        }
        return false;
    }

    /**
     * A read view of a {@link StatsView}'s counters in the {@link StatisticsComponent} shape. Every
     * non-null key/value pair is copied as-is.
     */
    @Nonnull
    public static StatisticsComponent viewOf(@Nonnull StatsView stats) {
        StatisticsComponent v = new StatisticsComponent();
        for (Map.Entry<String, Long> e : stats.all().entrySet()) {
            // Null keys or values are dropped because the counter map stores primitive counts.
            if (e.getKey() != null && e.getValue() != null) v.counters.set(e.getKey(), e.getValue());
        }
        return v;
    }

    // ── CounterStore binding ──
    // Each player owns a private component instance, so the subject is ignored and keys map straight
    // onto the CounterMap.

    @Override
    public long get(@Nonnull Subject subject, @Nonnull String key) {
        // The subject is ignored; each component holds one player's counters only.
        return counters.get(key);
    }

    @Override
    public void put(@Nonnull Subject subject, @Nonnull String key, long value) {
        counters.set(key, value);
    }

    @Nonnull
    @Override
    public Map<String, Long> all(@Nonnull Subject subject) {
        return counters.all();
    }

    @Override
    public void clear(@Nonnull Subject subject) {
        counters.clear();
    }

    // ── Delegating helpers ──

    private Counters engine() {
        // A new engine wrapper is made per call, binding it to this component's store.
        return new Counters(this);
    }

    /** Read a scalar total. */
    public long getTotal(@Nonnull String key) {
        return engine().get(SELF, key);
    }

    /** Read a per-element count ({@code category[name]}). */
    public long getPer(@Nonnull String category, @Nonnull String name) {
        return engine().get(SELF, category, name);
    }

    /** Add {@code delta} to a scalar total. */
    public void addTotal(@Nonnull String key, long delta) {
        engine().add(SELF, key, delta);
    }

    /** Add {@code delta} to the per-element count for {@code name} within {@code category}. Null/empty name → no-op. */
    public void addPer(@Nonnull String category, String name, long delta) {
        // Empty or null names are dropped so no nameless breakdown element is stored.
        if (name == null || name.isEmpty()) return;
        engine().add(SELF, category, name, delta);
    }

    /**
     * Snapshot of one breakdown category ({@code element → count}).
     */
    @Nonnull
    public Map<String, Long> category(@Nonnull String category) {
        return engine().category(SELF, category);
    }

    /** The {@code itemId@stationId} breakdown name used in the {@code *_BY_STATION} categories. */
    @Nonnull
    public static String atStation(@Nonnull String itemId, @Nonnull String stationId) {
        // With itemId "Cod" and stationId "Smoker" this gives "Cod@Smoker".
        return itemId + AT_STATION + stationId;
    }

    /**
     * Sum a {@code *_BY_STATION} category over the given stations (and, when given, items). Station and
     * item ids match case-insensitively; a null {@code itemIds} sums every item at those stations.
     */
    public long sumAtStations(@Nonnull String byStationCategory, @Nonnull Collection<String> stationIds,
                              @Nullable Collection<String> itemIds) {
        Set<String> stations = folded(stationIds);
        Set<String> items = itemIds == null ? null : folded(itemIds);
        long sum = 0L;
        for (Map.Entry<String, Long> e : category(byStationCategory).entrySet()) {
            String key = e.getKey();
            // The last '@' splits item from station, so an item id may contain '@' but a station
            // id must not.
            int at = key.lastIndexOf(AT_STATION);
            // Keys with nothing before or after the '@' are skipped.
            if (at <= 0 || at == key.length() - 1) continue; // not <item>@<station>
            String station = key.substring(at + 1).toLowerCase(Locale.ROOT);
            String item = key.substring(0, at).toLowerCase(Locale.ROOT);
            if (!stations.contains(station)) continue;
            if (items != null && !items.contains(item)) continue;
            sum += e.getValue();
        }
        return sum;
    }

    private static @Nonnull Set<String> folded(@Nonnull Collection<String> ids) {
        Set<String> out = new HashSet<>();
        // Null ids are skipped; the rest are lower-cased with the root locale so matching does not
        // depend on the server's locale.
        for (String id : ids) if (id != null) out.add(id.toLowerCase(Locale.ROOT));
        return out;
    }

    @Override
    public StatisticsComponent clone() {
        StatisticsComponent c = new StatisticsComponent();
        // The counter map is copied so the clone and the original can change independently.
        c.counters = counters.copy();
        return c;
    }

    /** A per-category breakdown field — the persisted field name mapped to its counter category. */
    private record Breakdown(@Nonnull String field, @Nonnull String category) {}

    public static final BuilderCodec<StatisticsComponent> CODEC;

    static {
        // Totals plus one string field per breakdown category.
        BuilderCodec.Builder<StatisticsComponent> builder = BuilderCodec.builder(StatisticsComponent.class, StatisticsComponent::new)
                .append(new KeyedCodec<>("Totals", Codec.STRING),
                        (c, v, info) -> deserializeInto(c.counters, v, ""),
                        (c, info) -> serialize(c.totalsField())).add();
        for (Breakdown b : BREAKDOWNS) {
            // The prefix is computed once per category and captured by the decode lambda.
            String prefix = b.category() + "/";
            builder.append(new KeyedCodec<>(b.field(), Codec.STRING),
                    (c, v, info) -> deserializeInto(c.counters, v, prefix),
                    (c, info) -> serialize(c.category(b.category())))
                    .add();
        }
        CODEC = builder.build();
    }
}
