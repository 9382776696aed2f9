package com.eltavan.mmoskilltree.pages.admin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.ability.modifier.ParamClampTable;
import com.eltavan.mmoskilltree.ability.modifier.ParamKeys;
import com.eltavan.mmoskilltree.asset.type.ParamClampAsset;
import com.eltavan.mmoskilltree.config.AbilityClampOverridesConfig;
import com.eltavan.mmoskilltree.event.CombatDamageEventSystem;
import com.eltavan.mmoskilltree.i18n.LocalizationConfig;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.pages.render.StatValueText;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.skilltree.SchoolResistStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Admin page for the ability-parameter clamps ({@link ParamClampTable}).
 *
 * <p>Edits are stored as overrides in {@link AbilityClampOverridesConfig} (the owner layer) rather than in the
 * shipped clamp assets (the asset layer); resetting a leaf clears its override.
 *
 * <p>A clamp axis can be {@code null} (unbounded); typing a value sets it.
 */
public class ModifierClampsPage extends AdminSectionPage<ModifierClampsPage.ClampEventData> {
    private static final String HEADER_ROW_TEMPLATE = "Pages/AdminClampHeaderRow.ui";
    /** Separates the clamp id from the axis in a leaf id: {@code <clampid>.<Axis>}. */
    private static final char LEAF_SEPARATOR = '.';

    /** The leaf selected for editing, or {@code null}. */
    @Nullable private String selectedLeaf;
    private String valueInput = "";
    @Nullable private Message statusMessage;
    private boolean statusIsError = false;

    public ModifierClampsPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, ClampEventData.CODEC);
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store) {
        cmd.append("Pages/ModifierClampsPage.ui");
        Player player = store.getComponent(ref, Player.getComponentType());
        // The page template is appended before the admin check so that the denial view has a page
        // to render into.
        if (!requireAdmin(player, cmd, events)) return;

        ParamClampTable table = ParamClampTable.getInstance();
        AbilityClampOverridesConfig config = AbilityClampOverridesConfig.getInstance();

        cmd.set("#PageTitle.TextSpans", Msg.tr("ui.clamps.title"));
        cmd.set("#BackButton.Text", Msg.tr("ui.button.back"));
        cmd.set("#SummaryLabel.TextSpans", Msg.tr("ui.clamps.summary",
            table.size(), overriddenAxisCount(config)));
        cmd.set("#PageHint.TextSpans", Msg.tr("ui.clamps.hint"));

        buildClampList(cmd, events, table, config);
        buildEditStrip(cmd, events);

        UIUtil.setStatus(cmd, "#ActionStatus", statusMessage, statusIsError);
        bindNavigation(events);
    }

    /** Number of overridden axes across every clamp, shown in the header summary. */
    private static int overriddenAxisCount(@Nonnull AbilityClampOverridesConfig config) {
        int count = 0;
        // Counts only owner overrides on recognised axes, so unknown axis entries in the config
        // are not counted.
        for (String id : config.ownerClampIds()) {
            for (String axis : AbilityClampOverridesConfig.AXES) {
                if (config.isOwnerSet(id, axis)) count++;
            }
        }
        return count;
    }

    // ---------------------------------------------------------------------
    // Clamp list
    // ---------------------------------------------------------------------

    private void buildClampList(UICommandBuilder cmd, UIEventBuilder events,
                                ParamClampTable table, AbilityClampOverridesConfig config) {
        cmd.clear("#LeafList");
        List<String> reserved = new ArrayList<>();
        List<String> paramKeys = new ArrayList<>();
        // The TreeSet gives a stable alphabetical row order across rebuilds. Row indices are
        // positional, so the order must be the same on every build.
        for (String id : new TreeSet<>(table.all().keySet())) {
            ParamClampAsset clamp = table.get(id);
            (clamp != null && !clamp.isParamKey() ? reserved : paramKeys).add(id);
        }

        // Headers and leaf rows share one "#LeafList" index space. Every append must advance i by
        // exactly one, or later "#LeafList[i]" selectors target the wrong row.
        int i = 0;
        i = appendSectionHeader(cmd, i, Msg.tr("ui.clamps.section.reserved"));
        for (String id : reserved) i = appendClamp(cmd, events, table, config, id, i);
        i = appendSectionHeader(cmd, i, Msg.tr("ui.clamps.section.paramkeys"));
        for (String id : paramKeys) i = appendClamp(cmd, events, table, config, id, i);
    }

    /** Appends a section divider within the leaf list; returns the next free index. */
    private int appendSectionHeader(UICommandBuilder cmd, int i, @Nonnull Message label) {
        cmd.append("#LeafList", HEADER_ROW_TEMPLATE);
        String row = "#LeafList[" + i + "]";
        cmd.set(row + " #HeaderLabel.TextSpans", label);
        cmd.set(row + " #HeaderNote.Visible", false);
        return i + 1;
    }

    /** Appends one clamp (a group header + one leaf row per axis); returns the next free index. */
    private int appendClamp(UICommandBuilder cmd, UIEventBuilder events, ParamClampTable table,
                            AbilityClampOverridesConfig config, String id, int i) {
        ParamClampAsset effective = table.get(id);
        // The baseline is read from the asset layer alone, so the row can show the shipped value
        // next to the live one. It is null when the clamp exists only through an override.
        ParamClampAsset baseline = table.assetLayer().get(id);

        // Reuse the section-header row as a clamp-group header: friendly name + an "about" line.
        cmd.append("#LeafList", HEADER_ROW_TEMPLATE);
        String row = "#LeafList[" + i + "]";
        cmd.set(row + " #HeaderLabel.TextSpans", nameFor(id));
        cmd.set(row + " #HeaderNote.TextSpans", aboutFor(id));
        // The group header occupies one index before the axis rows.
        i++;

        for (String axis : AbilityClampOverridesConfig.AXES) {
            i = appendLeafRow(cmd, events, config, id, axis,
                axisValue(baseline, axis), axisValue(effective, axis), i);
        }
        return i;
    }

    /** One leaf row (shipped and live value) for a single axis. */
    private int appendLeafRow(UICommandBuilder cmd, UIEventBuilder events, AbilityClampOverridesConfig config,
                              String id, String axis, @Nullable Double shipped, @Nullable Double live, int i) {
        return appendLeaf(cmd, events, i, axisLabel(axis), shipped, live,
            config.isOwnerSet(id, axis), id + LEAF_SEPARATOR + axis);
    }

    // ---------------------------------------------------------------------
    // Edit strip
    // ---------------------------------------------------------------------

    private void buildEditStrip(UICommandBuilder cmd, UIEventBuilder events) {
        Message selected = Msg.tr("ui.clamps.select_hint");
        if (selectedLeaf != null) {
            String id = clampIdOf(selectedLeaf);
            String axis = axisOf(selectedLeaf);
            // A selection that no longer splits into an id and an axis falls back to the generic
            // select hint instead of failing.
            if (id != null && axis != null) {
                selected = Msg.tr("ui.clamps.selected", nameFor(id), axisLabel(axis));
            }
        }
        paintLeafEditStrip(cmd, events, selected, valueInput);
    }

    // ---------------------------------------------------------------------
    // Event handling
    // ---------------------------------------------------------------------

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull ClampEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            answer();
            return;
        }
        // Capture the typed value; no rebuild needed.
        if (data.valueInput != null) {
            valueInput = data.valueInput;
            answer();
            return;
        }
        if (data.action == null || data.action.isEmpty()) {
            answer();
            return;
        }
        if (handleNavigation(ref, store, player, data.action)) return;
        // Navigation runs before the admin recheck so leaving the page still works after admin
        // rights are lost; every mutating action below is gated by the recheck.
        if (!recheckAdmin(player)) return;
        // Status is cleared only once a real action is being handled, so plain typing and
        // navigation keep the previous message on screen.
        statusMessage = null;
        statusIsError = false;
        AbilityClampOverridesConfig config = AbilityClampOverridesConfig.getInstance();

        switch (data.action) {
            case "selectLeaf" -> {
                if (!isKnownLeaf(data.leaf)) {
                    pushStatus(Msg.tr("ui.clamps.status.unknown_leaf"), true);
                    return;
                }
                selectedLeaf = data.leaf;
                // Pre-fill the input with the CURRENT effective value, so editing is a tweak, not a retype.
                Double current = axisValue(ParamClampTable.getInstance().get(clampIdOf(data.leaf)), axisOf(data.leaf));
                valueInput = current == null ? "" : NumberFormatter.decimal(current);
                refreshPage(ref, store, player);
            }
            case "resetLeaf" -> {
                if (!isKnownLeaf(data.leaf)) {
                    pushStatus(Msg.tr("ui.clamps.status.unknown_leaf"), true);
                    return;
                }
                // False means the leaf had no owner override, so nothing changed; this is reported
                // as an error rather than silently succeeding.
                if (config.clearOwnerLeaf(clampIdOf(data.leaf), axisOf(data.leaf))) {
                    statusMessage = Msg.tr("ui.clamps.status.reset");
                } else {
                    statusMessage = Msg.tr("ui.clamps.status.no_override");
                    statusIsError = true;
                }
                refreshPage(ref, store, player);
            }
            case "saveLeaf" -> {
                // Re-validates the stored selection because the loaded clamp table can change
                // between the select and the save.
                if (selectedLeaf == null || !isKnownLeaf(selectedLeaf)) {
                    pushStatus(Msg.tr("ui.clamps.status.select_first"), true);
                    return;
                }
                Double value = tryParseDouble(valueInput);
                // Rejects NaN and both infinities, which parse successfully. An unbounded axis
                // therefore cannot be restored by typing; only a reset clears the override.
                if (value == null || !Double.isFinite(value)) {
                    pushStatus(Msg.tr("ui.clamps.status.invalid_value"), true);
                    return;
                }
                config.setOwnerLeaf(clampIdOf(selectedLeaf), axisOf(selectedLeaf), value);
                statusMessage = Msg.tr("ui.clamps.status.saved", value);
                refreshPage(ref, store, player);
            }
            default -> answer();
        }
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private void refreshPage(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        // Reopening the same page instance rebuilds it from the current fields, which is how
        // selection, input and status reach the client.
        player.getPageManager().openCustomPage(ref, store, this);
    }

    /** True when the leaf names a known axis of a clamp the loaded table declares. */
    private static boolean isKnownLeaf(@Nullable String leaf) {
        String id = clampIdOf(leaf);
        String axis = axisOf(leaf);
        return id != null && AbilityClampOverridesConfig.isAxis(axis)
            && ParamClampTable.getInstance().get(id) != null;
    }

    @Nullable
    private static String clampIdOf(@Nullable String leaf) {
        if (leaf == null) return null;
        int cut = leaf.lastIndexOf(LEAF_SEPARATOR);
        // Splits at the last separator, so a clamp id that itself contains dots keeps them and
        // only the final segment is the axis. A cut at 0 (leading separator, empty id) gives null.
        // The id is lower-cased, so "DefenseReduction.Max" and "defensereduction.Max" name the
        // same clamp.
        return cut <= 0 ? null : leaf.substring(0, cut).toLowerCase(Locale.ROOT);
    }

    @Nullable
    private static String axisOf(@Nullable String leaf) {
        if (leaf == null) return null;
        int cut = leaf.lastIndexOf(LEAF_SEPARATOR);
        // The axis keeps its case and must match an AXES entry exactly; a missing separator or a
        // trailing one (empty axis) gives null.
        return cut < 0 || cut == leaf.length() - 1 ? null : leaf.substring(cut + 1);
    }

    /** The value of {@code axis} on {@code clamp}, or {@code null} if unbounded / unknown axis, or no clamp. */
    @Nullable
    private static Double axisValue(@Nullable ParamClampAsset clamp, @Nullable String axis) {
        if (clamp == null || axis == null) return null;
        return switch (axis) {
            case "Min" -> clamp.getMin();
            case "Max" -> clamp.getMax();
            case "MinTotalPercent" -> clamp.getMinTotalPercent();
            case "MaxTotalPercent" -> clamp.getMaxTotalPercent();
            default -> null;
        };
    }

    @Nonnull
    private static Message axisLabel(@Nonnull String axis) {
        return switch (axis) {
            case "Min" -> Msg.tr("ui.clamps.axis.min");
            case "Max" -> Msg.tr("ui.clamps.axis.max");
            case "MinTotalPercent" -> Msg.tr("ui.clamps.axis.min_total_percent");
            case "MaxTotalPercent" -> Msg.tr("ui.clamps.axis.max_total_percent");
            default -> Msg.raw(axis);
        };
    }

    /** Friendly row label for a clamp: a localized name when one exists, else the canonical param key, else the id. */
    @Nonnull
    private static Message nameFor(@Nonnull String id) {
        String key = "ui.clamps.name." + id;
        // The localized name is looked up under the id as given; ids from the table are used
        // unchanged, while leaf-derived ids are lower-cased first.
        if (LocalizationConfig.getInstance().hasKey(key)) return Msg.tr(key);
        String canonical = ParamKeys.canonical(id);
        return Msg.raw(canonical != null ? canonical : id);
    }

    /**
     * One-line description shown under each clamp group header. Keyed by clamp id ({@code ui.clamps.about.<id>});
     * falls back to a generic line naming the clamp when no description exists. The {@code defensereduction} and
     * {@code schoolResist} lines are parameterized with their live limits.
     */
    @Nonnull
    private static Message aboutFor(@Nonnull String id) {
        return switch (id) {
            // Parameterized with the live ceiling so the label tracks a clamp override.
            case "defensereduction" -> {
                double ceiling = CombatDamageEventSystem.defenseReductionCeiling();
                // The note gets the ceiling and the remaining share as percent points. For
                // example, a ceiling of 0.8 passes 0.8 and percentPoints(0.2).
                yield Msg.tr("ui.clamps.about." + id, ceiling, StatValueText.percentPoints(1.0 - ceiling));
            }
            default -> {
                // This is matched case-insensitively inside default because the switch labels are
                // case-sensitive. The localization key still uses the id exactly as passed.
                if (id.equalsIgnoreCase("schoolResist")) {
                    int maxPercent = SchoolResistStats.maxPercent();
                    // The note gets the cap and the remainder, for example 75 and 25.
                    yield Msg.tr("ui.clamps.about." + id, maxPercent, 100 - maxPercent);
                }
                String key = "ui.clamps.about." + id;
                yield LocalizationConfig.getInstance().hasKey(key)
                    ? Msg.tr(key)
                    : Msg.tr("ui.clamps.about.generic", nameFor(id));
            }
        };
    }

    // ---------------------------------------------------------------------
    // Event data codec
    // ---------------------------------------------------------------------

    public static class ClampEventData {
        public String action;
        public String leaf;       // clamp-axis leaf id ("<clampid>.<Axis>")
        public String valueInput; // "@ValueInput" — the value-to-set field

        public static final BuilderCodec<ClampEventData> CODEC = BuilderCodec
            .builder(ClampEventData.class, ClampEventData::new)
            .append(new KeyedCodec<>("Action", Codec.STRING), (d, v, info) -> d.action = v, (d, info) -> d.action).add()
            .append(new KeyedCodec<>("Leaf", Codec.STRING), (d, v, info) -> d.leaf = v, (d, info) -> d.leaf).add()
            .append(new KeyedCodec<>("@ValueInput", Codec.STRING), (d, v, info) -> d.valueInput = v, (d, info) -> d.valueInput).add()
            .build();
    }
}
