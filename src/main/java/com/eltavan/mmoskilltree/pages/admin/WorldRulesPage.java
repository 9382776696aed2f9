/*
 * Provides an admin page that lists the configured world rule entries and lets an admin flip the
 * master switch, enable or disable single rules, drop owner overrides, and edit one selected rule.
 * build renders from the WorldRulesConfig singleton and from this page's pending-edit fields.
 * handleDataEvent changes either those fields or the config, then usually reopens this same page
 * instance so build runs again with the new state. Selecting a rule first copies its current
 * values into the pending fields. A save then merges those fields into a JSON body and stores it
 * as an owner rule for that id.
 */
package com.eltavan.mmoskilltree.pages.admin;

import com.google.gson.JsonObject;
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
import com.eltavan.mmoskilltree.config.WorldRulesConfig;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.pages.render.StatValueText;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.world.WorldRules;
import com.eltavan.mmoskilltree.world.WorldRulesMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WorldRulesPage extends AdminSectionPage<WorldRulesPage.WorldRulesEventData> {

    /**
     * Appended once per rule into #RulesList, so row selectors can address each copy by its index.
     */
    private static final String RULE_ROW_TEMPLATE = "Pages/WorldRuleRow.ui";

    /**
     * Holds the id exactly as the config spells it, copied from the matched entry. If the rule
     * later vanishes from the config, buildEditCard finds no match and hides the card.
     */
    @Nullable private String selectedRuleId;

    /**
     * Pending edit state, kept as raw typed text and parsed only on save. The three flags default
     * to true until syncPendingFrom overwrites them from a selected rule.
     */
    private String xpInput = "";
    private String disabledSkillsInput = "";
    private String enabledSkillsInput = "";
    private boolean pendAbilities = true;
    private boolean pendCombat = true;
    private boolean pendStats = true;

    /**
     * Read by build, so a message set before refreshPage survives the rebuild. It is cleared at
     * the start of every admin action.
     */
    @Nullable private Message statusMessage;
    private boolean statusIsError = false;

    public WorldRulesPage(@Nonnull PlayerRef playerRef) {
        // The codec decodes every client event for this page into a WorldRulesEventData.
        super(playerRef, WorldRulesEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // The page layout is appended before the admin check, so a denied viewer gets only what
        // requireAdmin adds on top of it.
        cmd.append("Pages/WorldRulesPage.ui");
        Player player = store.getComponent(ref, Player.getComponentType());
        if (!requireAdmin(player, cmd, events)) {
            return;
        }
        WorldRulesConfig config = WorldRulesConfig.getInstance();

        cmd.set("#PageTitle.TextSpans", Msg.tr("ui.worldrules.title"));
        cmd.set("#BackButton.Text", Msg.tr("ui.button.back"));

        cmd.set("#MasterLabel.TextSpans", Msg.tr("ui.worldrules.master_label"));
        UIUtil.paintToggle(cmd, "#MasterToggle", config.isEnabled());
        paintAuditStatus(cmd, "#ValidatorStatus", "world_rules");
        cmd.set("#PageHint.TextSpans", Msg.tr("ui.worldrules.hint"));
        UIUtil.bindButton(events, "#MasterToggle", "toggleMaster");

        cmd.set("#RulesHeader.TextSpans", Msg.tr("ui.worldrules.rules_header"));
        // Row indices follow this list's order, and the empty-state label shows only when the list
        // has no entries.
        List<WorldRulesMatcher.Entry> entries = config.entries();
        cmd.set("#RulesEmpty.TextSpans", Msg.tr("ui.worldrules.rules_empty"));
        cmd.set("#RulesEmpty.Visible", entries.isEmpty());
        buildRuleRows(cmd, events, config, entries);

        buildEditCard(cmd, events, config);
        UIUtil.setStatus(cmd, "#ActionStatus", statusMessage, statusIsError);
        bindNavigation(events);
    }

    private void buildRuleRows(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                               @Nonnull WorldRulesConfig config,
                               @Nonnull List<WorldRulesMatcher.Entry> entries) {
        // Clearing first lets repeated builds start from index 0 each time; i must advance in step
        // with each append, or the selectors hit the wrong row.
        cmd.clear("#RulesList");
        int i = 0;
        for (WorldRulesMatcher.Entry entry : entries) {
            cmd.append("#RulesList", RULE_ROW_TEMPLATE);
            // For the third entry, i is 2 and the selector is "#RulesList[2]".
            String row = "#RulesList[" + i + "]";
            cmd.set(row + ".Background", UIUtil.rowBackground(i));
            cmd.set(row + " #RuleName.Text", entry.id);
            cmd.set(row + " #WhereSummary.Text", entry.describeWhere());
            WorldRules r = entry.rules;
            // Summarizes the XP factor and the on/off state of abilities, combat bonuses and stat
            // bonuses in a single localized line.
            cmd.set(row + " #KnobsSummary.TextSpans", Msg.tr("ui.worldrules.row_knobs",
                    StatValueText.factor(r.xpMultiplier()), UIUtil.onOffText(r.abilitiesEnabled()),
                    UIUtil.onOffText(r.combatBonusesEnabled()), UIUtil.onOffText(r.statBonusesEnabled())));

            paintOverrideStatus(cmd, row + " #Status", config.hasOwnerRule(entry.id));

            UIUtil.paintToggle(cmd, row + " #ToggleBtn", entry.enabled);
            // Each row button carries the rule id under the "Rule" key, which arrives in
            // handleDataEvent as data.rule.
            UIUtil.bindButton(events, row + " #ToggleBtn",
                    "toggleRule", "Rule", entry.id);

            cmd.set(row + " #EditBtn.Text", Msg.tr("ui.button.edit"));
            UIUtil.bindButton(events, row + " #EditBtn",
                    "selectRule", "Rule", entry.id);

            // Reset is only offered when an owner override exists for this rule
            if (config.hasOwnerRule(entry.id)) {
                cmd.set(row + " #ResetBtn.Text", Msg.tr("ui.button.reset"));
                UIUtil.bindButton(events, row + " #ResetBtn",
                        "resetRule", "Rule", entry.id);
            } else {
                cmd.set(row + " #ResetBtn.Visible", false);
            }
            i++;
        }
    }

    private void buildEditCard(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                               @Nonnull WorldRulesConfig config) {
        // The entry is looked up again on each build rather than cached, so edits to the config
        // show at once.
        WorldRulesMatcher.Entry entry = selectedRuleId == null ? null
                : findEntry(config, selectedRuleId);
        if (entry == null) {
            cmd.set("#EditHeader.TextSpans", Msg.tr("ui.worldrules.select_hint"));
            cmd.set("#EditCard.Visible", false);
            return;
        }
        cmd.set("#EditHeader.TextSpans", Msg.tr("ui.worldrules.edit_header", entry.id));
        cmd.set("#WhereCaption.TextSpans", Msg.tr("ui.worldrules.where_caption"));
        cmd.set("#WhereLabel.Text", entry.describeWhere());
        cmd.set("#XpMultLabel.TextSpans", Msg.tr("ui.worldrules.xp_label"));
        // Fields show the pending values, not the stored ones, so unsaved edits survive a full
        // page refresh.
        cmd.set("#XpMultField.Value", xpInput);

        cmd.set("#AbilitiesLabel.TextSpans", Msg.tr("ui.worldrules.abilities_label"));
        UIUtil.paintToggle(cmd, "#AbilitiesToggle", pendAbilities);
        cmd.set("#CombatLabel.TextSpans", Msg.tr("ui.worldrules.combat_label"));
        UIUtil.paintToggle(cmd, "#CombatToggle", pendCombat);
        cmd.set("#StatsLabel.TextSpans", Msg.tr("ui.worldrules.stats_label"));
        UIUtil.paintToggle(cmd, "#StatsToggle", pendStats);

        cmd.set("#DisabledSkillsLabel.TextSpans", Msg.tr("ui.worldrules.disabled_skills_label"));
        cmd.set("#DisabledSkillsField.Value", disabledSkillsInput);
        cmd.set("#EnabledSkillsLabel.TextSpans", Msg.tr("ui.worldrules.enabled_skills_label"));
        cmd.set("#EnabledSkillsField.Value", enabledSkillsInput);
        cmd.set("#SkillsHint.TextSpans", Msg.tr("ui.worldrules.skills_hint"));

        cmd.set("#SaveRuleBtn.Text", Msg.tr("ui.admin.save"));
        // These keys match the "@" keys in the codec, so typing sends only the field text and no
        // action.
        UIUtil.bindTextField(events, "#XpMultField", "@XpInput");
        UIUtil.bindTextField(events, "#DisabledSkillsField", "@DisabledSkillsInput");
        UIUtil.bindTextField(events, "#EnabledSkillsField", "@EnabledSkillsInput");
        UIUtil.bindButton(events, "#AbilitiesToggle", "toggleAbilities");
        UIUtil.bindButton(events, "#CombatToggle", "toggleCombat");
        UIUtil.bindButton(events, "#StatsToggle", "toggleStats");
        UIUtil.bindButton(events, "#SaveRuleBtn", "saveRule");
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull WorldRulesEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // Without a Player component, the event is acknowledged and ignored.
        if (player == null) { answer(); return; }

        // Text field edits only update the pending input without re-rendering
        if (data.xpInput != null) { xpInput = data.xpInput; answer(); return; }
        if (data.disabledSkillsInput != null) { disabledSkillsInput = data.disabledSkillsInput; answer(); return; }
        if (data.enabledSkillsInput != null) { enabledSkillsInput = data.enabledSkillsInput; answer(); return; }

        if (data.action == null || data.action.isEmpty()) { answer(); return; }
        // Navigation is tried before the admin recheck. Only the actions in the switch below
        // require it.
        if (handleNavigation(ref, store, player, data.action)) return;

        if (!recheckAdmin(player)) return;
        statusMessage = null;
        statusIsError = false;
        WorldRulesConfig config = WorldRulesConfig.getInstance();

        switch (data.action) {
            case "toggleMaster" -> {
                // The master switch is written to the config at once; unlike the rule toggles on
                // the edit card, it is never held as a pending value.
                boolean newState = !config.isEnabled();
                config.setEnabled(newState);
                statusMessage = onOffStatus(Msg.tr("ui.worldrules.master_label"), newState);
                refreshPage(ref, store, player);
            }
            case "toggleAbilities" -> {
                // Card toggles stay pending until saveRule. Only the one toggle is repainted,
                // without reopening the page.
                pendAbilities = !pendAbilities;
                pushPendingToggle("#AbilitiesToggle", pendAbilities);
            }
            case "toggleCombat" -> {
                pendCombat = !pendCombat;
                pushPendingToggle("#CombatToggle", pendCombat);
            }
            case "toggleStats" -> {
                pendStats = !pendStats;
                pushPendingToggle("#StatsToggle", pendStats);
            }
            case "selectRule" -> {
                WorldRulesMatcher.Entry entry = findEntry(config, data.rule);
                if (entry == null) {
                    pushStatus(unknownRule(data.rule), true);
                } else {
                    // Any unsaved edits for a previously selected rule are discarded when the
                    // pending fields are reloaded from this entry.
                    selectedRuleId = entry.id;
                    syncPendingFrom(entry);
                    refreshPage(ref, store, player);
                }
            }
            case "toggleRule" -> {
                WorldRulesMatcher.Entry entry = findEntry(config, data.rule);
                if (entry == null) {
                    pushStatus(unknownRule(data.rule), true);
                } else {
                    // Writes an owner rule that copies every current value with only the enabled
                    // flag flipped. Skill sets are sorted for a stable order, and the pending edit
                    // fields are left alone.
                    boolean newState = !entry.enabled;
                    WorldRules r = entry.rules;
                    JsonObject body = ruleBody(config, entry, newState, r.xpMultiplier(),
                            r.abilitiesEnabled(), r.combatBonusesEnabled(), r.statBonusesEnabled(),
                            sorted(r.disabledSkillsLower()), sorted(r.enabledSkillsLower()));
                    if (config.putOwnerRule(entry.id, body)) {
                        statusMessage = onOffStatus(Msg.tr("ui.worldrules.rule_label", entry.id), newState);
                    } else {
                        statusMessage = Msg.tr("ui.worldrules.status.save_failed");
                        statusIsError = true;
                    }
                    refreshPage(ref, store, player);
                }
            }
            case "resetRule" -> {
                // Reset needs a rule id. If removeOwnerRule reports false, the rule had no
                // override and an error status is shown.
                if (data.rule == null) { pushStatus(unknownRule(null), true); return; }
                if (config.removeOwnerRule(data.rule)) {
                    statusMessage = Msg.tr("ui.worldrules.status.reset", data.rule);
                    // Reloading from the entry after removal shows the rule's remaining values in
                    // the card; if no entry is left, the selection is dropped.
                    if (selectedRuleId != null && selectedRuleId.equalsIgnoreCase(data.rule)) {
                        WorldRulesMatcher.Entry entry = findEntry(config, selectedRuleId);
                        if (entry == null) selectedRuleId = null; else syncPendingFrom(entry);
                    }
                } else {
                    statusMessage = Msg.tr("ui.worldrules.status.no_override", data.rule);
                    statusIsError = true;
                }
                refreshPage(ref, store, player);
            }
            case "saveRule" -> {
                WorldRulesMatcher.Entry entry = selectedRuleId == null ? null
                        : findEntry(config, selectedRuleId);
                if (entry == null) { pushStatus(Msg.tr("ui.worldrules.select_hint"), true); return; }
                // The XP input must parse to a finite, non-negative number: "1.5" and "0" pass,
                // while "-1" and "Infinity" are rejected with an error.
                Double xp = tryParseDouble(xpInput);
                if (xp == null || !Double.isFinite(xp) || xp < 0.0) {
                    pushStatus(Msg.tr("ui.worldrules.status.invalid_xp"), true); return;
                }
                // Keeps the entry's current enabled flag; only the edit-card values come from the
                // pending state.
                JsonObject body = ruleBody(config, entry, entry.enabled, xp,
                        pendAbilities, pendCombat, pendStats,
                        parseSkillList(disabledSkillsInput), parseSkillList(enabledSkillsInput));
                if (config.putOwnerRule(entry.id, body)) {
                    statusMessage = Msg.tr("ui.worldrules.status.saved", entry.id);
                    // After a successful save, the pending fields are re-synced from the stored
                    // entry, so the card shows the values as the config now holds them, with
                    // skills in sorted order.
                    WorldRulesMatcher.Entry saved = findEntry(config, entry.id);
                    if (saved != null) { syncPendingFrom(saved); }
                } else {
                    statusMessage = Msg.tr("ui.worldrules.status.save_failed");
                    statusIsError = true;
                }
                refreshPage(ref, store, player);
            }
            // Unknown actions are acknowledged with no change.
            default -> answer();
        }
    }

    private void pushPendingToggle(@Nonnull String selector, boolean isOn) {
        // A fresh builder carries only this toggle's paint, and the empty event builder adds no
        // new bindings.
        UICommandBuilder cmd = new UICommandBuilder();
        UIUtil.paintToggle(cmd, selector, isOn);
        sendUpdate(cmd, new UIEventBuilder(), false);
    }

    private void refreshPage(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        // Reopening this same instance keeps its fields, including the status and selection, and
        // triggers build again.
        player.getPageManager().openCustomPage(ref, store, this);
    }

    private void syncPendingFrom(@Nonnull WorldRulesMatcher.Entry entry) {
        WorldRules r = entry.rules;
        xpInput = NumberFormatter.decimal(r.xpMultiplier());
        pendAbilities = r.abilitiesEnabled();
        pendCombat = r.combatBonusesEnabled();
        pendStats = r.statBonusesEnabled();
        // Skill sets are joined as "a, b", the same comma format parseSkillList splits back on
        // save.
        disabledSkillsInput = String.join(", ", sorted(r.disabledSkillsLower()));
        enabledSkillsInput = String.join(", ", sorted(r.enabledSkillsLower()));
    }

    /**
     * Runs a linear, case-insensitive scan and returns the first match; a null or blank id yields
     * null without scanning.
     */
    @Nullable
    private static WorldRulesMatcher.Entry findEntry(@Nonnull WorldRulesConfig config, @Nullable String id) {
        if (id == null || id.isBlank()) return null;
        for (WorldRulesMatcher.Entry entry : config.entries()) {
            if (entry.id.equalsIgnoreCase(id)) return entry;
        }
        return null;
    }

    @Nonnull
    private static Message unknownRule(@Nullable String id) {
        // A missing id is shown as an empty string in the message.
        return Msg.tr("ui.worldrules.status.unknown_rule", id == null ? "" : id);
    }

    /**
     * Passes the rule's current owner body from the config, so WorldRuleBodies can build the new
     * body from it together with the given values.
     */
    @Nonnull
    private static JsonObject ruleBody(@Nonnull WorldRulesConfig config, @Nonnull WorldRulesMatcher.Entry entry,
                                       boolean enabled, double xpMultiplier, boolean abilities,
                                       boolean combat, boolean stats,
                                       @Nonnull List<String> disabledSkills, @Nonnull List<String> enabledSkills) {
        return WorldRuleBodies.ruleBody(config.ownerRuleBody(entry.id), entry, enabled, xpMultiplier,
                abilities, combat, stats, disabledSkills, enabledSkills);
    }

    /**
     * Splits on commas and trims each part, dropping empty pieces but not duplicates and keeping
     * the case: "mining, , Axe " gives ["mining", "Axe"].
     */
    @Nonnull
    private static List<String> parseSkillList(@Nullable String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) return out;
        for (String part : raw.split(",")) {
            String id = part.trim();
            if (!id.isEmpty()) out.add(id);
        }
        return out;
    }

    /**
     * The TreeSet drops duplicates and orders by natural string order: {"wood", "axe"} becomes
     * ["axe", "wood"].
     */
    @Nonnull
    private static List<String> sorted(@Nonnull Set<String> ids) {
        return new ArrayList<>(new TreeSet<>(ids));
    }

    /**
     * Fields left unset in an event stay null, which is how handleDataEvent tells text edits from
     * actions.
     */
    public static class WorldRulesEventData {
        public String action;
        public String rule;
        public String xpInput;
        public String disabledSkillsInput;
        public String enabledSkillsInput;

        /**
         * "Action" and "Rule" come from button bindings; the "@"-prefixed keys come from the text
         * field bindings in buildEditCard.
         */
        public static final BuilderCodec<WorldRulesEventData> CODEC =
                BuilderCodec.builder(WorldRulesEventData.class, WorldRulesEventData::new)
                        .append(new KeyedCodec<>("Action", Codec.STRING),
                                (d, v, ex) -> d.action = v, (d, ex) -> d.action).add()
                        .append(new KeyedCodec<>("Rule", Codec.STRING),
                                (d, v, ex) -> d.rule = v, (d, ex) -> d.rule).add()
                        .append(new KeyedCodec<>("@XpInput", Codec.STRING),
                                (d, v, ex) -> d.xpInput = v, (d, ex) -> d.xpInput).add()
                        .append(new KeyedCodec<>("@DisabledSkillsInput", Codec.STRING),
                                (d, v, ex) -> d.disabledSkillsInput = v, (d, ex) -> d.disabledSkillsInput).add()
                        .append(new KeyedCodec<>("@EnabledSkillsInput", Codec.STRING),
                                (d, v, ex) -> d.enabledSkillsInput = v, (d, ex) -> d.enabledSkillsInput).add()
                        .build();
    }
}
