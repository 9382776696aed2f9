package com.eltavan.mmoskilltree.config;

import com.eltavan.common.factor.FactorContext;
import com.eltavan.common.factor.FactorFormula;
import com.eltavan.common.factor.FactorRegistry;
import com.eltavan.common.loot.LootGrants;
import com.eltavan.common.loot.LootRef;
import com.eltavan.common.loot.Roll;
import com.eltavan.common.loot.trigger.BonusChance;
import com.eltavan.common.loot.trigger.BonusEntry;
import com.eltavan.common.loot.trigger.BonusMoment;
import com.eltavan.common.loot.trigger.BonusRolls;
import com.eltavan.common.loot.trigger.BonusTable;
import com.eltavan.mmoskilltree.asset.type.BonusDropsAsset;
import com.eltavan.mmoskilltree.skill.MobDropEntry;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The resolved store for bonus drops: the shipped asset layer with the owner's override layer folded
 * over it, answering per-moment lookups for broken blocks, picked-up items and killed mobs.
 *
 * <p>Kills additionally consult the simple {@code mob-drop-commands.json} table, whose entry is
 * translated into a row and returned before the table's own row.
 */
public final class BonusDropsConfig {

    /**
     * A folded row: the moment kind it stands on, its match pattern, the source id, the loot it grants,
     * an optional chance formula and an optional notification.
     */
    public record Entry(
            @Nonnull BonusDropsAsset.Kind kind,
            @Nonnull String pattern,
            @Nonnull String sourceId,
            @Nonnull LootRef loot,
            @Nullable FactorFormula chance,
            @Nullable BonusDropsAsset.Notify note) implements BonusEntry {

        @Nonnull
        public BonusMoment moment() { return kind.moment(); }

        /**
         * The chance this row fires with on {@code ctx}; a row with no authored chance falls back to
         * its kind's default for {@code playerLuck}.
         */
        public double chanceFraction(@Nonnull FactorRegistry factors, @Nonnull FactorContext ctx,
                                     double playerLuck) {
            return BonusChance.fraction(
                    chance, kind.unauthoredChance(playerLuck),
                    factors, ctx, sourceId, SafeLog::warn);
        }
    }

    private BonusDropsConfig() {}

    private static BonusDropsConfig instance;

    @Nonnull
    public static synchronized BonusDropsConfig getInstance() {
        if (instance == null) {
            instance = new BonusDropsConfig();
        }
        return instance;
    }

    /** The shipped layer as last folded, keyed by row key. Immutable between folds. */
    private volatile java.util.Map<String, BonusDropsAsset> packLayer = java.util.Map.of();

    /** The effective table. Immutable. */
    private volatile BonusTable<Entry> table = BonusTable.fold(java.util.List.of());

    /**
     * Every row the last fold skipped for naming no moment, keyed by its source, valued by the raw
     * {@code When} kind it authored.
     */
    private volatile java.util.Map<String, String> momentless = java.util.Map.of();

    private final BonusRolls rolls = new BonusRolls(SafeLog::warn);

    /**
     * Replaces the shipped layer with the given assets, then re-folds it with the owner override layer.
     */
    public void foldAssetLayer(@Nonnull java.util.List<BonusDropsAsset> layer) {
        // Later assets with the same key replace earlier ones, while the LinkedHashMap keeps the
        // position of the key's first insertion, so the shipped order survives duplicates.
        var byId = new java.util.LinkedHashMap<String, BonusDropsAsset>();
        for (var asset : layer) {
            // Null slots in the incoming list are skipped rather than failing the whole fold.
            if (asset == null) continue;
            byId.put(keyOf(asset), asset);
        }
        // Unmodifiable so no reader sees it change under a later fold.
        packLayer = java.util.Collections.unmodifiableMap(byId);
        // The effective table is rebuilt at once, so a new shipped layer takes effect without
        // waiting for an override reload.
        applyOwnerLayer();
    }

    /**
     * The key a shipped row is stored under: its explicit {@code Id}, else its match, lowercased.
     */
    @Nonnull
    private static String keyOf(@Nonnull BonusDropsAsset asset) {
        String id = asset.getId();
        // An id that is null or blank falls back to the match pattern; lowercasing with the root
        // locale makes "Stone" and "stone" share one key regardless of the server locale.
        return (id != null && !id.isBlank() ? id : asset.match()).toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Rebuilds the effective table from the shipped layer with the owner override layer drawn over it.
     * Disabled rows are left out; rows naming no moment are recorded in {@link #momentlessRows} instead
     * of being folded.
     */
    public void applyOwnerLayer() {
        // The copy starts from the shipped layer so that putAll below lets an owner override with
        // the same key replace the shipped row, while unrelated shipped rows keep their order.
        java.util.Map<String, BonusDropsAsset> effective = new java.util.LinkedHashMap<>(packLayer);
        effective.putAll(BonusDropOverridesConfig.getInstance().resolveOverrideLayer(packLayer));

        java.util.List<BonusTable.Row<Entry>> rows = new java.util.ArrayList<>();
        // Rows skipped for naming no moment, by key and authored kind, for the audit.
        java.util.Map<String, String> noMoment = new java.util.LinkedHashMap<>();
        for (var e : effective.entrySet()) {
            BonusDropsAsset a = e.getValue();
            // A disabled row is dropped before the moment check, so it never shows up among the
            // momentless rows either.
            if (!a.isEnabled()) continue;
            BonusDropsAsset.Kind kind = a.kind();
            // A row that names no moment can never match, so it is recorded rather than folded.
            if (kind == null) {
                BonusDropsAsset.When w = a.getWhen();
                // An absent When group is recorded under an empty kind so the audit still lists
                // the row.
                noMoment.put(e.getKey(), w == null ? "" : w.rawKind());
                continue;
            }
            LootRef loot = a.getLoot();
            // The row's source id is its map key, so findings point back at the shipped or
            // override key that produced it.
            rows.add(BonusTable.Row.of(a.match(), new Entry(kind, a.match(), e.getKey(),
                    loot == null ? LootRef.of(null, null) : loot,
                    a.getChance(), a.getNotify())));
        }

        // The table, the momentless map and the roll reset are published in that order; a reader
        // between these writes can see the new table beside the previous momentless map.
        BonusTable<Entry> built = BonusTable.fold(rows);
        this.table = built;
        this.momentless = java.util.Collections.unmodifiableMap(noMoment);
        // Roll state is keyed by entries of the old table, so it is cleared whenever the table is
        // replaced.
        this.rolls.reset(); // the table changed, so start the rolls over
        SafeLog.info("Bonus-drop layer: folded " + built.size() + " row(s) from "
                + packLayer.size() + " shipped + "
                + BonusDropOverridesConfig.getInstance().size() + " owner override(s)"
                + (noMoment.isEmpty() ? "" : ", skipping " + noMoment.size()
                + " that named no moment"));
    }

    /**
     * The most specific live row for a moment and name, or null if none matches.
     */
    @Nullable
    public Entry bestFor(@Nonnull BonusDropsAsset.Kind kind, @Nullable String name) {
        // Lookups read the volatile table once, so one call always answers from a single fold.
        return table.bestFor(kind.moment(), name);
    }

    /** The row for a broken block, or null. */
    @Nullable
    public Entry onBreakBlock(@Nullable String blockId) {
        return bestFor(BonusDropsAsset.Kind.BREAK_BLOCK, blockId);
    }

    /** The row for a picked-up item, or null. */
    @Nullable
    public Entry onPickupItem(@Nullable String itemId) {
        return bestFor(BonusDropsAsset.Kind.PICKUP_ITEM, itemId);
    }

    /**
     * The rows for one mob kill, in order: the simple {@code mob-drop-commands.json} entry first, then
     * the table's row. Either may be absent.
     *
     * <p>A disabled simple entry suppresses the mob entirely, table row included.
     */
    @Nonnull
    public java.util.List<Entry> onKillMob(@Nullable String mobType) {
        // A null or empty mob type yields an empty immutable list, never null, and neither config
        // is consulted.
        if (mobType == null || mobType.isEmpty()) return java.util.List.of();
        java.util.List<Entry> out = new java.util.ArrayList<>(2);
        MobDropEntry simple = MobDropCommandsConfig.getInstance().getDropForMob(mobType);
        // A disabled simple entry returns before the table lookup, so it silences the table's own
        // row for this mob as well.
        if (simple != null && simple.isDisabled()) return java.util.List.of();
        if (simple != null) {
            // The simple entry is translated on every kill rather than cached, so it follows
            // MobDropCommandsConfig without needing a re-fold.
            Entry translated = translate(mobType, simple);
            if (translated != null) out.add(translated);
        }
        Entry row = bestFor(BonusDropsAsset.Kind.KILL_MOB, mobType);
        if (row != null) out.add(row);
        return out;
    }

    /** The rolls an entry fires through. */
    @Nonnull
    public java.util.List<Roll> rollsOf(@Nonnull Entry entry) {
        return rolls.rolls(entry);
    }

    /** The effective rows. */
    @Nonnull
    public java.util.List<Entry> entries() { return table.entries(); }

    @Nonnull
    public BonusTable<Entry> table() { return table; }

    /**
     * The rows the last fold skipped for naming no moment, mapped by source to the kind the row
     * authored, for the audit.
     */
    @Nonnull
    public java.util.Map<String, String> momentlessRows() { return momentless; }

    /**
     * Translates one simple mob drop into a kill row: one roll per pool that has a drop list or
     * commands, at the pool's chance. Null when no pool grants anything.
     */
    @Nullable
    private static Entry translate(@Nonnull String mobType, @Nonnull MobDropEntry entry) {
        java.util.List<Roll> rolls = new java.util.ArrayList<>();
        BonusDropsAsset.Notify note = null;
        for (MobDropEntry.MobDropPool pool : entry.getPools()) {
            boolean hasDropList = !pool.getDropList().isEmpty();
            boolean hasCommands = !pool.getCommands().isEmpty();
            // A pool with neither a drop list nor commands adds no roll and cannot supply the
            // notification.
            if (!hasDropList && !hasCommands) continue;
            // A pool's drop list and commands grant together on the pool's own roll; the first enabled
            // pool notification represents the row.
            LootGrants grants = LootGrants.of(null,
                    hasDropList ? new String[] { pool.getDropList() } : null,
                    hasCommands ? pool.getCommands().toArray(String[]::new) : null,
                    null);
            // Each pool becomes its own roll at the pool's own chance, so pools fire independently
            // of each other.
            rolls.add(Roll.of(null, null, pool.getChance(), null, grants, null));
            // Only the first pool that grants something and has an enabled notification sets the
            // note; notifications on later pools are ignored.
            if (note == null && pool.getNotification() != null && pool.getNotification().isEnabled()) {
                note = ownerNotify(pool.getNotification());
            }
        }
        // Returning null rather than an empty row keeps onKillMob from adding an entry that can
        // grant nothing.
        if (rolls.isEmpty()) return null;
        // The translated row carries no chance formula, so any chance applies per roll through
        // each pool's chance.
        return new Entry(BonusDropsAsset.Kind.KILL_MOB, mobType, "mob-drop-commands.json",
                LootRef.of(null, rolls.toArray(Roll[]::new)), null, note);
    }

    /**
     * Maps an enabled simple notification onto the row's notification.
     */
    @Nonnull
    private static BonusDropsAsset.Notify ownerNotify(@Nonnull MobDropEntry.MobDropNotification from) {
        return BonusDropsAsset.Notify.of(true, from.getColor(), from.getIcon(),
                from.getPrimaryKey(), from.getSecondaryKey());
    }
}
