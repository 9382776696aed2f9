/*
 * Renders an admin page for the power-level configuration and turns its UI events into owner
 * overrides in PowerLevelConfig. build lays out a general card, a list of numeric rows addressed
 * by dotted path strings, and an edit strip. Each row shows its baseline value, its effective
 * value and whether an owner override is set. handleDataEvent keeps the selected path, the typed
 * text and a status message in instance fields and checks admin rights again before any change.
 * After a change it re-opens this same page object, so build redraws from those fields. The same
 * dotted strings pick labels and values through switch tables and are split on dots into config
 * path segments.
 */
package com.eltavan.mmoskilltree.pages.admin;

import com.google.gson.JsonPrimitive;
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
import com.eltavan.mmoskilltree.asset.type.PowerLevelAsset;
import com.eltavan.mmoskilltree.config.PowerLevelConfig;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.power.PowerLevelService;
import com.eltavan.mmoskilltree.power.PowerLevelSettings;
import com.eltavan.mmoskilltree.power.PowerMode;
import com.eltavan.mmoskilltree.reward.StatSourceAggregator;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Power Level config page: one enabled toggle, one default-mode dropdown and a
 * path-addressed numeric leaf table.
 *
 * <p>Every mutation re-runs {@link #recheckAdmin}, then writes through
 * {@code PowerLevelConfig.setOwnerLeaf} / {@code clearOwnerLeaf}, then refreshes
 * the page by re-opening it. Leaf addressing uses the closed catalog below:
 * {@link #numericLeaves} holds the declared leaves, and {@link #factorKeys} adds
 * one {@code Pillars.StatRewards.Factors.<KEY>} leaf per reward stat. A
 * selection or reset for a name outside the catalog is rejected before any
 * config mutation.
 *
 * <p>Leaves with an active owner override expose a Reset that drops only that
 * leaf ({@code clearOwnerLeaf}).
 */
public class PowerLevelPage extends AdminSectionPage<PowerLevelPage.PowerLevelEventData> {

    /** The shared section-header row template (relative .ui path). */
    private static final String HEADER_ROW_TEMPLATE = "Pages/AdminListHeaderRow.ui";

    // ── Closed leaf catalog (config path segments) ──────────────────

    /** Clamp leaves — directly under the top-level "Clamp" object. */
    private static final String[] CLAMP_LEAVES = {"Clamp.MinPower", "Clamp.MaxPower", "Clamp.BaseOffset"};

    /** Pillar factor/weight leaves (StatRewards factors are appended dynamically). */
    private static final String[] PILLAR_LEAVES = {
        "Pillars.Combat.Factor",
        "Pillars.MaxHealth.BaseHealth",
        "Pillars.MaxHealth.Factor",
        "Pillars.Abilities.Factor",
        "Pillars.Mastery.Factor",
        "Pillars.Achievements.Factor",
    };

    /** Per-mode pillar-weight keys (the Modes.* maps), in display order. */
    private static final String[] MODE_PILLARS = {
        "Combat", "StatRewards", "MaxHealth", "Abilities", "Mastery", "Achievements",
    };

    /** Dynamic StatRewards-factor leaves carry their {@link StatSourceAggregator.StatKey} name after this prefix. */
    private static final String FACTOR_LEAF_PREFIX = "Pillars.StatRewards.Factors.";

    /**
     * The closed set of declared numeric leaves; authorizes path-based
     * mutations. Dynamic factor leaves are accepted separately.
     */
    private static final Set<String> NUMERIC_LEAVES = numericLeaves();

    // ── UI state ────────────────────────────────────────────────────

    @Nullable private String selectedLeaf;
    /**
     * Raw text of the edit field, kept as typed. It is only parsed when a save is requested.
     */
    private String valueInput = "";

    /**
     * Outcome of the last action, painted by build. handleDataEvent clears it at the start of each
     * admin action so an older message does not linger.
     */
    @Nullable private Message statusMessage;
    private boolean statusIsError = false;

    /**
     * Hands the event codec to the base page so incoming events decode into PowerLevelEventData.
     */
    public PowerLevelPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, PowerLevelEventData.CODEC);
    }

    /**
     * Draws the whole page from current config and page state. It is called again on every
     * refresh, so all of its output depends only on the fields and the config.
     */
    public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store) {
        // The layout is appended first so that every selector set below already exists in the
        // page.
        cmd.append("Pages/PowerLevelPage.ui");

        Player player = store.getComponent(ref, Player.getComponentType());
        // A non-admin viewer gets only what requireAdmin paints, and no config is read.
        if (!requireAdmin(player, cmd, events)) return;

        // Three views are used: the config holds the override flags, effective is what the service
        // currently applies, and baseline is compared against it in each row.
        PowerLevelConfig config = PowerLevelConfig.getInstance();
        PowerLevelSettings effective = PowerLevelService.getInstance().getSettings();
        PowerLevelSettings baseline = config.baselineSettings();

        cmd.set("#PageTitle.TextSpans", Msg.tr("ui.powerlevel.title"));
        cmd.set("#BackButton.Text", Msg.tr("ui.button.back"));

        buildGeneralCard(cmd, events, config, effective);
        buildLeafList(cmd, events, config, effective, baseline);
        buildEditStrip(cmd, events);

        UIUtil.setStatus(cmd, "#ActionStatus", statusMessage, statusIsError);
        bindNavigation(events);
    }

    // ── General card (enabled toggle + default-mode dropdown) ───────

    private void buildGeneralCard(UICommandBuilder cmd, UIEventBuilder events,
                                  PowerLevelConfig config, PowerLevelSettings effective) {
        // The toggle shows the effective state, so the Enabled row can be on without any owner
        // override.
        cmd.set("#EnabledLabel.TextSpans", Msg.tr("ui.powerlevel.enabled_label"));
        UIUtil.paintToggle(cmd, "#EnabledToggle", effective.enabled());
        UIUtil.bindButton(events, "#EnabledToggle", "toggleEnabled");
        // "Enabled" and "DefaultMode" are single-segment leaves and are passed unsplit, unlike
        // table rows, which pass path(leaf).
        paintGeneralReset(cmd, events, config, "#EnabledStatus", "#EnabledResetBtn", "Enabled");

        cmd.set("#ModeLabel.TextSpans", Msg.tr("ui.powerlevel.mode_label"));
        // Marks the effective default mode as the dropdown's current choice.
        buildModeDropdown(cmd, effective.defaultMode());
        UIUtil.bindDropdown(events, "#ModeDropdown", "setMode");
        paintGeneralReset(cmd, events, config, "#ModeStatus", "#ModeResetBtn", "DefaultMode");

        paintAuditStatus(cmd, "#ValidatorStatus", "power_level");
        cmd.set("#PageHint.TextSpans", Msg.tr("ui.powerlevel.hint"));
    }

    /** Paints one general-card row's override status badge + its leaf-scoped reset button (hidden when no owner override exists). */
    private void paintGeneralReset(UICommandBuilder cmd, UIEventBuilder events, PowerLevelConfig config,
                                   String statusSelector, String resetSelector, String leaf) {
        // Without an override the reset button is hidden and gets no binding, so it cannot send
        // resetLeaf for that row.
        boolean overridden = config.isOwnerSet(leaf);
        paintOverrideStatus(cmd, statusSelector, overridden);
        if (overridden) {
            cmd.set(resetSelector + ".Text", Msg.tr("ui.button.reset"));
            // The button's event carries the leaf name under the Leaf key, which
            // PowerLevelEventData.leaf receives.
            UIUtil.bindButton(events, resetSelector, "resetLeaf", "Leaf", leaf);
        } else {
            cmd.set(resetSelector + ".Visible", false);
        }
    }

    /**
     * Builds parallel label and value arrays in PowerMode declaration order. Values are enum names
     * so setMode can parse them back, and labels are resolved in the viewer's language.
     */
    private void buildModeDropdown(UICommandBuilder cmd, PowerMode selected) {
        PowerMode[] modes = PowerMode.values();
        String[] labels = new String[modes.length];
        String[] values = new String[modes.length];
        for (int i = 0; i < modes.length; i++) {
            labels[i] = Messages.getForLang(lang(), modeLangKey(modes[i]));
            values[i] = modes[i].name();
        }
        UIUtil.populate(cmd, "#ModeDropdown", labels, values, selected.name());
    }

    // ── Leaf table (sectioned list of editable maps) ────────────────

    private void buildLeafList(UICommandBuilder cmd, UIEventBuilder events, PowerLevelConfig config,
                               PowerLevelSettings effective, PowerLevelSettings baseline) {
        // The list is cleared before rebuilding so that row indexes start at zero on every build.
        cmd.clear("#LeafList");
        // Running index of rows in #LeafList, headers included. Every append helper returns the
        // next free index, and it is used to address the row just appended.
        int i = 0;

        i = appendHeader(cmd, i, Msg.tr("ui.powerlevel.section.clamp"));
        for (String leaf : CLAMP_LEAVES) {
            i = appendLeafRow(cmd, events, config, effective, baseline, leaf, i);
        }

        i = appendHeader(cmd, i, Msg.tr("ui.powerlevel.section.pillars"));
        for (String leaf : PILLAR_LEAVES) {
            i = appendLeafRow(cmd, events, config, effective, baseline, leaf, i);
        }

        i = appendHeader(cmd, i, Msg.tr("ui.powerlevel.section.stat_factors"));
        // Factor rows are built from stat names plus the prefix, for example
        // "Pillars.StatRewards.Factors." + key. This is the same shape isNumericLeaf later
        // accepts.
        for (String key : factorKeys(effective, baseline)) {
            i = appendLeafRow(cmd, events, config, effective, baseline, FACTOR_LEAF_PREFIX + key, i);
        }

        // One section per mode with one row per MODE_PILLARS entry. For BALANCED and "Combat" the
        // leaf is "Modes.Balanced.Combat".
        for (PowerMode mode : PowerMode.values()) {
            i = appendHeader(cmd, i, Msg.tr("ui.powerlevel.section.mode", Msg.tr(modeLangKey(mode))));
            for (String pillar : MODE_PILLARS) {
                i = appendLeafRow(cmd, events, config, effective, baseline,
                        "Modes." + modeJsonKey(mode) + "." + pillar, i);
            }
        }
    }

    /**
     * Appends a header row and labels it. For example, with index 4 it writes to "#LeafList[4]
     * #HeaderLabel.TextSpans" and returns 5.
     */
    private int appendHeader(UICommandBuilder cmd, int index, @Nonnull Message text) {
        cmd.append("#LeafList", HEADER_ROW_TEMPLATE);
        cmd.set("#LeafList[" + index + "] #HeaderLabel.TextSpans", text);
        return index + 1;
    }

    /**
     * Resolves label, baseline value, effective value and override flag for one leaf and appends
     * its row. Either value can be null when the settings have no entry for that leaf.
     */
    private int appendLeafRow(UICommandBuilder cmd, UIEventBuilder events, PowerLevelConfig config,
                              PowerLevelSettings effective, PowerLevelSettings baseline, String leaf, int index) {
        return appendLeaf(cmd, events, index, labelFor(leaf),
                valueOf(baseline, leaf), valueOf(effective, leaf),
                config.isOwnerSet(path(leaf)), leaf);
    }

    // ── Leaf-edit strip ─────────────────────────────────────────────

    private void buildEditStrip(UICommandBuilder cmd, UIEventBuilder events) {
        // With nothing selected the strip shows a hint instead of a leaf label. The field always
        // shows valueInput.
        paintLeafEditStrip(cmd, events,
                selectedLeaf == null ? Msg.tr("ui.powerlevel.select_hint") : labelFor(selectedLeaf),
                valueInput);
    }

    // ── Event handling ──────────────────────────────────────────────

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull PowerLevelEventData data) {
        // Without a Player component the event is only acknowledged.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) { answer(); return; }

        // Typing into the value field syncs state only — no refresh.
        if (data.valueInput != null) {
            // Any event carrying @ValueInput is treated as typing. Its text is stored and the
            // Action is not examined.
            valueInput = data.valueInput;
            answer();
            return;
        }

        String action = data.action;
        if (action == null || action.isEmpty()) { answer(); return; }
        // Navigation actions are handled before the admin recheck and return here.
        if (handleNavigation(ref, store, player, action)) return;

        // Re-check admin rights before any mutation.
        if (!recheckAdmin(player)) return;

        statusMessage = null;
        statusIsError = false;
        PowerLevelConfig config = PowerLevelConfig.getInstance();

        switch (action) {
            case "toggleEnabled" -> {
                // The new state is the inverse of the effective setting, not of any stored
                // override. If the service reports enabled, false is written as an override.
                boolean newState = !PowerLevelService.getInstance().getSettings().enabled();
                config.setOwnerLeaf(new JsonPrimitive(newState), "Enabled");
                statusMessage = onOffStatus(Msg.tr("ui.powerlevel.enabled_label"), newState);
                refreshPage(ref, store, player);
            }
            case "setMode" -> {
                // An empty dropdown value is acknowledged without writing anything.
                if (data.dropdownValue == null || data.dropdownValue.isEmpty()) { answer(); return; }
                PowerMode mode = PowerMode.fromString(data.dropdownValue);
                // The override stores the enum name, so the JSON value matches the dropdown values
                // built in buildModeDropdown.
                config.setOwnerLeaf(new JsonPrimitive(mode.name()), "DefaultMode");
                statusMessage = Msg.tr("ui.powerlevel.status.mode_set", Msg.tr(modeLangKey(mode)));
                refreshPage(ref, store, player);
            }
            case "selectLeaf" -> {
                // Only catalog leaves can become selectedLeaf. Because of this, saveLeaf can write
                // selectedLeaf without checking it again.
                if (!isNumericLeaf(data.leaf)) {
                    // Rename guard: a stale/renamed leaf must never seed
                    // the edit field (or reach set/reset below).
                    pushStatus(Msg.tr("ui.powerlevel.status.unknown_leaf"), true);
                    return;
                }
                selectedLeaf = data.leaf;
                // Pre-fill the effective current value for quick adjustment.
                Double current = valueOf(PowerLevelService.getInstance().getSettings(), data.leaf);
                // When no effective value exists the field starts empty. Otherwise it shows the
                // formatted current number.
                valueInput = current == null ? "" : NumberFormatter.decimal(current);
                refreshPage(ref, store, player);
            }
            case "resetLeaf" -> {
                // Only the closed catalog — including the enabled/mode rows —
                // may be cleared.
                boolean known = isNumericLeaf(data.leaf)
                        || "Enabled".equals(data.leaf) || "DefaultMode".equals(data.leaf);
                if (!known) {
                    pushStatus(Msg.tr("ui.powerlevel.status.unknown_leaf"), true);
                    return;
                }
                // For example, "Clamp.MaxPower" clears path ["Clamp", "MaxPower"]. A false result
                // is reported as an error status saying there was no override to remove.
                if (config.clearOwnerLeaf(path(data.leaf))) {
                    statusMessage = Msg.tr("ui.powerlevel.status.reset");
                } else {
                    statusMessage = Msg.tr("ui.powerlevel.status.no_override");
                    statusIsError = true;
                }
                refreshPage(ref, store, player);
            }
            case "saveLeaf" -> {
                if (selectedLeaf == null) {
                    pushStatus(Msg.tr("ui.powerlevel.status.select_first"), true);
                    return;
                }
                // For example, "1.5" becomes 1.5, and unparsable text gives null.
                Double value = tryParseDouble(valueInput);
                // NaN and infinities are rejected along with unparsable text, so only finite
                // numbers reach the config.
                if (value == null || !Double.isFinite(value)) {
                    pushStatus(Msg.tr("ui.powerlevel.status.invalid_value"), true);
                    return;
                }
                // The number is written as a JSON primitive at the split path, for example
                // ["Pillars", "Combat", "Factor"] for the combat factor row.
                config.setOwnerLeaf(new JsonPrimitive(value), path(selectedLeaf));
                statusMessage = Msg.tr("ui.powerlevel.status.saved", value);
                refreshPage(ref, store, player);
            }
            default -> answer();
        }
    }

    // ── Refresh ─────────────────────────────────────────────────────

    private void refreshPage(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        // Re-opens this page object so the next build reads the updated fields and config.
        player.getPageManager().openCustomPage(ref, store, this);
    }

    // ── Leaf catalog + addressing ───────────────────────────────────

    /**
     * Builds the closed set of declared numeric leaves the mutation handler
     * validates against; dynamic factor leaves are accepted by prefix in
     * {@link #isNumericLeaf}.
     */
    @Nonnull
    private static Set<String> numericLeaves() {
        // Declared leaves: three clamp leaves, six pillar leaves and six weights for each of the
        // three modes the switch in modeJsonKey covers, which makes 27 entries. Factor leaves are
        // not listed here.
        Set<String> leaves = new LinkedHashSet<>();
        for (String leaf : CLAMP_LEAVES) leaves.add(leaf);
        for (String leaf : PILLAR_LEAVES) leaves.add(leaf);
        for (PowerMode mode : PowerMode.values()) {
            for (String pillar : MODE_PILLARS) {
                leaves.add("Modes." + modeJsonKey(mode) + "." + pillar);
            }
        }
        // The returned set is unmodifiable. It is only used for membership checks in
        // isNumericLeaf.
        return Set.copyOf(leaves);
    }

    /** Whether {@code leaf} is a known numeric leaf (declared, or a reward-stat factor). */
    private static boolean isNumericLeaf(@Nullable String leaf) {
        // Null is rejected first, because factorKeyOf requires a non-null leaf.
        return leaf != null && (NUMERIC_LEAVES.contains(leaf) || factorKeyOf(leaf) != null);
    }

    /** The StatRewards-factor rows to render: every stat, plus any key present in the effective or baseline factor maps. */
    @Nonnull
    private static Set<String> factorKeys(@Nonnull PowerLevelSettings effective, @Nonnull PowerLevelSettings baseline) {
        // Insertion order puts stats in StatKey declaration order, and the set drops names that
        // appear more than once.
        Set<String> keys = new LinkedHashSet<>();
        for (StatSourceAggregator.StatKey key : StatSourceAggregator.StatKey.values()) keys.add(key.name());
        for (StatSourceAggregator.StatKey key : effective.statRewardFactors().keySet()) keys.add(key.name());
        for (StatSourceAggregator.StatKey key : baseline.statRewardFactors().keySet()) keys.add(key.name());
        return keys;
    }

    /** Resolves a {@code Pillars.StatRewards.Factors.<KEY>} leaf to its stat, or {@code null} when the key is not a {@link StatSourceAggregator.StatKey} name. */
    @Nullable
    private static StatSourceAggregator.StatKey factorKeyOf(@Nonnull String leaf) {
        // Only the exact prefix is accepted. The remainder must match a StatKey name exactly and
        // case-sensitively.
        if (!leaf.startsWith(FACTOR_LEAF_PREFIX)) return null;
        try {
            // A bare prefix leaves an empty name, and valueOf rejects it like any unknown name,
            // giving null.
            return StatSourceAggregator.StatKey.valueOf(leaf.substring(FACTOR_LEAF_PREFIX.length()));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /** Splits a leaf id into its config path segments. */
    @Nonnull
    private static String[] path(@Nonnull String leaf) {
        // The argument is a regex, so the dot is escaped. "Modes.Balanced.Combat" becomes
        // ["Modes", "Balanced", "Combat"].
        return leaf.split("\\.");
    }

    // ── Label resolution ────────────────────────────────────────────

    @Nonnull
    private static Message labelFor(@Nonnull String leaf) {
        // Fixed leaves have their own keys. Other leaves fall through to the stat-factor label and
        // then to the per-mode weight label.
        return switch (leaf) {
            case "Clamp.MinPower" -> Msg.tr("ui.powerlevel.leaf.min_power");
            case "Clamp.MaxPower" -> Msg.tr("ui.powerlevel.leaf.max_power");
            case "Clamp.BaseOffset" -> Msg.tr("ui.powerlevel.leaf.base_offset");
            case "Pillars.Combat.Factor" -> Msg.tr("ui.powerlevel.leaf.combat_factor");
            case "Pillars.MaxHealth.BaseHealth" -> Msg.tr("ui.powerlevel.leaf.maxhealth_base");
            case "Pillars.MaxHealth.Factor" -> Msg.tr("ui.powerlevel.leaf.maxhealth_factor");
            case "Pillars.Abilities.Factor" -> Msg.tr("ui.powerlevel.leaf.abilities_factor");
            case "Pillars.Mastery.Factor" -> Msg.tr("ui.powerlevel.leaf.mastery_factor");
            case "Pillars.Achievements.Factor" -> Msg.tr("ui.powerlevel.leaf.achievements_factor");
            default -> {
                StatSourceAggregator.StatKey factor = factorKeyOf(leaf);
                yield factor != null
                        ? Msg.tr("ui.powerlevel.leaf.stat_factor", Msg.tr(factor.labelKey()))
                        : modeWeightLabel(leaf);
            }
        };
    }

    /** Per-mode weight row label (mode and pillar ride in as nested messages); falls back to the raw leaf id. */
    @Nonnull
    private static Message modeWeightLabel(@Nonnull String leaf) {
        // For "Modes.Completionist.Mastery" the mode is COMPLETIONIST and the pillar key is
        // "ui.powerlevel.pillar.mastery". A path without three parts, or with an unknown mode key,
        // gets the raw leaf text as its label.
        String[] parts = path(leaf);
        PowerMode mode = parts.length == 3 ? modeByJsonKey(parts[1]) : null;
        if (mode == null) return Msg.raw(leaf);
        return Msg.tr("ui.powerlevel.leaf.mode_weight",
                Msg.tr(modeLangKey(mode)),
                Msg.tr("ui.powerlevel.pillar." + parts[2].toLowerCase(Locale.ROOT)));
    }

    // ── Value accessors (null = no value) ───────────────────────────

    @Nullable
    private static Double valueOf(@Nonnull PowerLevelSettings s, @Nonnull String leaf) {
        // Maps each leaf to its value in the given settings. The same leaf strings as labelFor are
        // used, so the two tables must stay in step.
        return switch (leaf) {
            case "Clamp.MinPower" -> s.minPower();
            case "Clamp.MaxPower" -> s.maxPower();
            case "Clamp.BaseOffset" -> s.baseOffset();
            case "Pillars.Combat.Factor" -> s.combatFactor();
            case "Pillars.MaxHealth.BaseHealth" -> s.maxHealthBaseHealth();
            case "Pillars.MaxHealth.Factor" -> s.maxHealthFactor();
            case "Pillars.Abilities.Factor" -> s.abilitiesFactor();
            case "Pillars.Mastery.Factor" -> s.masteryFactor();
            case "Pillars.Achievements.Factor" -> s.achievementsFactor();
            default -> {
                StatSourceAggregator.StatKey factor = factorKeyOf(leaf);
                // A stat missing from the factor map yields null, and the row then shows no value
                // for that side.
                yield factor != null ? s.statRewardFactors().get(factor) : modeWeightOf(s, leaf);
            }
        };
    }

    /**
     * Returns the weight for a "Modes.<json key>.<pillar>" leaf. It returns null when the shape,
     * the first segment or the mode key does not match, and otherwise passes through whatever
     * weightOrNull gives.
     */
    @Nullable
    private static Double modeWeightOf(@Nonnull PowerLevelSettings s, @Nonnull String leaf) {
        String[] parts = path(leaf);
        if (parts.length != 3 || !"Modes".equals(parts[0])) return null;
        PowerMode mode = modeByJsonKey(parts[1]);
        if (mode == null) return null;
        // The pillar segment is passed through normalizePillarKey before lookup, not used as it
        // is.
        return s.weightOrNull(mode, PowerLevelAsset.normalizePillarKey(parts[2]));
    }

    // ── Mode json-key bridge ────────────────────────────────────────

    /** The JSON key used for a mode in the Modes.* leaf paths. */
    @Nonnull
    private static String modeJsonKey(@Nonnull PowerMode mode) {
        // This switch has no default, so a new PowerMode constant will not compile until it is
        // given a JSON key here.
        return switch (mode) {
            case COMBAT_ONLY -> "CombatOnly";
            case BALANCED -> "Balanced";
            case COMPLETIONIST -> "Completionist";
        };
    }

    /**
     * Reverse lookup through modeJsonKey by linear scan. Matching is exact, so "balanced" returns
     * null.
     */
    @Nullable
    private static PowerMode modeByJsonKey(@Nonnull String jsonKey) {
        for (PowerMode mode : PowerMode.values()) {
            if (modeJsonKey(mode).equals(jsonKey)) return mode;
        }
        return null;
    }

    /**
     * For example, COMBAT_ONLY gives "ui.powerlevel.mode.combat_only".
     */
    @Nonnull
    private static String modeLangKey(@Nonnull PowerMode mode) {
        return "ui.powerlevel.mode." + mode.name().toLowerCase(Locale.ROOT);
    }

    /** Page event data. */
    public static class PowerLevelEventData {
        /**
         * Action name matched by the switch in handleDataEvent. Null or empty is only
         * acknowledged.
         */
        public String action;
        /**
         * Leaf path sent by row select and reset buttons. It is checked against the catalog before
         * use.
         */
        public String leaf;
        public String dropdownValue;
        /**
         * Non-null only when the event carries the field's text, which is how handleDataEvent
         * tells typing apart from actions.
         */
        public String valueInput;

        /**
         * Maps four event keys onto the public fields. A key missing from an event leaves its
         * field unset.
         */
        public static final BuilderCodec<PowerLevelEventData> CODEC = BuilderCodec
                .<PowerLevelEventData>builder(PowerLevelEventData.class, PowerLevelEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING),
                        (data, val, info) -> data.action = val, (data, info) -> data.action).add()
                .append(new KeyedCodec<>("Leaf", Codec.STRING),
                        (data, val, info) -> data.leaf = val, (data, info) -> data.leaf).add()
                .append(new KeyedCodec<>("@DropdownValue", Codec.STRING),
                        (data, val, info) -> data.dropdownValue = val, (data, info) -> data.dropdownValue).add()
                .append(new KeyedCodec<>("@ValueInput", Codec.STRING),
                        (data, val, info) -> data.valueInput = val, (data, info) -> data.valueInput).add()
                .build();
    }
}
