/*
 * Admin page for two HUD overlays, the ability cooldown HUD and the quest HUD, each with an enable
 * toggle, anchor and alignment dropdowns and X/Y offset text fields, plus a button that opens the
 * HUD bar settings. build paints labels and current values and binds each widget to an event key;
 * handleDataEvent receives the decoded HudEventData and dispatches on it. Offset text edits are
 * held in four pending-input fields and only reach configuration when a save action parses them.
 * Ability HUD positions go to HudLayoutConfig and are then refreshed on AbilityCooldownHud, while
 * quest HUD positions go through MmoQuestHudDeps. Every position change copies the current
 * position and replaces only the edited part.
 */
package com.eltavan.mmoskilltree.pages.admin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.function.consumer.TriConsumer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.ui.hud.HudPosition;
import com.eltavan.common.ui.hud.settings.HudSettingsPages;
import com.eltavan.mmoskilltree.config.AbilitySettingsConfig;
import com.eltavan.mmoskilltree.config.HudLayoutConfig;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.quest.MmoQuestHudDeps;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.ui.hud.AbilityCooldownHud;

import java.util.Locale;

import javax.annotation.Nonnull;

public class AdminHudPage extends AdminSectionPage<AdminHudPage.HudEventData> {

    /**
     * Raw, unvalidated text of the four offset fields, which may be non-numeric or empty. They are
     * seeded from configuration by syncFromConfig, overwritten on each text-field event and read
     * only by the two apply actions.
     */
    private String hudOffsetXInput;
    private String hudOffsetYInput;
    private String questHudOffsetXInput;
    private String questHudOffsetYInput;

    /**
     * Passing HudEventData.CODEC to the base page makes incoming UI events decode into
     * HudEventData before handleDataEvent sees them.
     */
    public AdminHudPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, HudEventData.CODEC);
        syncFromConfig();
    }

    /**
     * Converts the stored integer offsets to field text, e.g. an offset of -12 becomes "-12". It
     * is called only from the constructor, so saving offsets later does not reset these strings.
     */
    private void syncFromConfig() {
        HudPosition pos = abilityHudPosition();
        hudOffsetXInput = String.valueOf(pos.getOffsetX());
        hudOffsetYInput = String.valueOf(pos.getOffsetY());
        HudPosition questPos = MmoQuestHudDeps.position();
        questHudOffsetXInput = String.valueOf(questPos.getOffsetX());
        questHudOffsetYInput = String.valueOf(questPos.getOffsetY());
    }

    @Nonnull
    private static HudPosition abilityHudPosition() {
        return HudLayoutConfig.getInstance().getPosition(
                "mmoskilltree.ability_cooldown",
                AbilityCooldownHud.defaultPosition());
    }

    /**
     * Offset fields are painted from the pending-input strings rather than from configuration, so
     * unsaved edits survive a rebuild; toggles and dropdowns are painted from the live
     * configuration.
     */
    @Override
    public void build(Ref<EntityStore> ref,
                      UICommandBuilder cmd,
                      UIEventBuilder events,
                      Store<EntityStore> store) {
        // The layout must be appended first because every later set call targets element IDs
        // defined in it.
        cmd.append("Pages/AdminHudPage.ui");

        Player player = store.getComponent(ref, Player.getComponentType());
        // When requireAdmin returns false, nothing below is painted or bound.
        if (!requireAdmin(player, cmd, events)) return;

        cmd.set("#PageTitle.TextSpans", Msg.tr("ui.admin.hud_section"));

        cmd.set("#BackButton.Text", Msg.tr("ui.button.back"));

        HudPosition hudPos = abilityHudPosition();
        cmd.set("#AbilityHudHeader.TextSpans", Msg.tr("ui.admin.abilities_section"));
        cmd.set("#AbilitiesEnabledLabel.TextSpans", Msg.tr("ui.admin.abilities_label"));
        cmd.set("#AbilityHudAnchorLabel.TextSpans", Msg.tr("ui.admin.ability_hud_anchor_label"));
        cmd.set("#AbilityHudAlignLabel.TextSpans", Msg.tr("ui.admin.ability_hud_align_label"));
        cmd.set("#AbilityHudOffsetXLabel.TextSpans", Msg.tr("ui.admin.ability_hud_offset_x_label"));
        cmd.set("#AbilityHudOffsetYLabel.TextSpans", Msg.tr("ui.admin.ability_hud_offset_y_label"));
        cmd.set("#AbilityHudOffsetXField.Value", hudOffsetXInput);
        cmd.set("#AbilityHudOffsetYField.Value", hudOffsetYInput);
        cmd.set("#ApplyAbilityHudOffsetsBtn.Text", Msg.tr("ui.admin.save"));
        cmd.set("#AbilityHudNote.TextSpans", Msg.tr("ui.admin.ability_hud_note"));
        UIUtil.paintToggle(cmd, "#ToggleAbilities", AbilitySettingsConfig.getInstance().isEnabled());
        buildAnchorDropdown(cmd, "#AbilityHudAnchorDropdown", hudPos.getAnchorEdge());
        buildAlignDropdown(cmd, "#AbilityHudAlignDropdown", hudPos.getHorizontalEdge());

        HudPosition questHudPos = MmoQuestHudDeps.position();
        cmd.set("#QuestHudHeader.TextSpans", Msg.tr("ui.admin.quest_hud_section"));
        cmd.set("#QuestHudEnabledLabel.TextSpans", Msg.tr("ui.admin.quest_hud_enabled_label"));
        // The quest section reuses the ability HUD label keys for anchor, alignment and offset
        // labels, so editing those translations changes both sections.
        cmd.set("#QuestHudAnchorLabel.TextSpans", Msg.tr("ui.admin.ability_hud_anchor_label"));
        cmd.set("#QuestHudAlignLabel.TextSpans", Msg.tr("ui.admin.ability_hud_align_label"));
        cmd.set("#QuestHudOffsetXLabel.TextSpans", Msg.tr("ui.admin.ability_hud_offset_x_label"));
        cmd.set("#QuestHudOffsetYLabel.TextSpans", Msg.tr("ui.admin.ability_hud_offset_y_label"));
        cmd.set("#QuestHudOffsetXField.Value", questHudOffsetXInput);
        cmd.set("#QuestHudOffsetYField.Value", questHudOffsetYInput);
        cmd.set("#ApplyQuestHudOffsetsBtn.Text", Msg.tr("ui.admin.save"));
        cmd.set("#QuestHudNote.TextSpans", Msg.tr("ui.admin.quest_hud_note"));

        cmd.set("#HudBarsHeader.TextSpans", Msg.tr("ui.admin.hud_bars_section"));
        cmd.set("#HudBarsLabel.TextSpans", Msg.tr("ui.admin.hud_bars_label"));
        cmd.set("#OpenHudBarsBtn.Text", Msg.tr("ui.admin.hud_bars_open"));
        cmd.set("#HudBarsNote.TextSpans", Msg.tr("ui.admin.hud_bars_note"));
        UIUtil.paintToggle(cmd, "#ToggleQuestHud", MmoQuestHudDeps.isEnabled());
        buildAnchorDropdown(cmd, "#QuestHudAnchorDropdown", questHudPos.getAnchorEdge());
        buildAlignDropdown(cmd, "#QuestHudAlignDropdown", questHudPos.getHorizontalEdge());

        // Button and dropdown action names must match the switch cases in handleDataEvent, and the
        // "@" keys on text fields must match the CODEC keys so each field's value lands in the
        // matching HudEventData field.
        UIUtil.bindButton(events, "#ToggleAbilities", "toggleAbilities");
        UIUtil.bindDropdown(events, "#AbilityHudAnchorDropdown", "hudAnchor");
        UIUtil.bindDropdown(events, "#AbilityHudAlignDropdown", "hudAlign");
        UIUtil.bindTextField(events, "#AbilityHudOffsetXField", "@HudOffsetXInput");
        UIUtil.bindTextField(events, "#AbilityHudOffsetYField", "@HudOffsetYInput");
        UIUtil.bindButton(events, "#ApplyAbilityHudOffsetsBtn", "applyHudOffsets");
        UIUtil.bindButton(events, "#ToggleQuestHud", "toggleQuestHud");
        UIUtil.bindDropdown(events, "#QuestHudAnchorDropdown", "questHudAnchor");
        UIUtil.bindDropdown(events, "#QuestHudAlignDropdown", "questHudAlign");
        UIUtil.bindTextField(events, "#QuestHudOffsetXField", "@QuestHudOffsetXInput");
        UIUtil.bindTextField(events, "#QuestHudOffsetYField", "@QuestHudOffsetYInput");
        UIUtil.bindButton(events, "#ApplyQuestHudOffsetsBtn", "applyQuestHudOffsets");
        UIUtil.bindButton(events, "#OpenHudBarsBtn", "openHudBars");
        bindNavigation(events);
    }

    /**
     * Display labels and values are paired by position, so the three labels must stay in the same
     * order as TOP, CENTER, BOTTOM. Values are enum constant names so parseAnchor can map a
     * selection back with valueOf, and current.name() marks the selected entry.
     */
    private void buildAnchorDropdown(UICommandBuilder cmd, String selector,
                                     HudPosition.AnchorEdge current) {
        String lang = lang();
        UIUtil.populate(cmd, selector,
                new String[]{
                        Messages.getForLang(lang, "ui.admin.ability_hud_anchor.top"),
                        Messages.getForLang(lang, "ui.admin.ability_hud_anchor.center"),
                        Messages.getForLang(lang, "ui.admin.ability_hud_anchor.bottom")},
                new String[]{"TOP", "CENTER", "BOTTOM"},
                current.name());
    }

    /**
     * Same pairing as the anchor dropdown: labels and the LEFT, CENTER, RIGHT values must stay in
     * matching order, and values are the HorizontalEdge constant names that parseAlign reads back.
     */
    private void buildAlignDropdown(UICommandBuilder cmd, String selector,
                                    HudPosition.HorizontalEdge current) {
        String lang = lang();
        UIUtil.populate(cmd, selector,
                new String[]{
                        Messages.getForLang(lang, "ui.admin.ability_hud_align.left"),
                        Messages.getForLang(lang, "ui.admin.ability_hud_align.center"),
                        Messages.getForLang(lang, "ui.admin.ability_hud_align.right")},
                new String[]{"LEFT", "CENTER", "RIGHT"},
                current.name());
    }

    /**
     * Writes configuration first, then hands the same position to
     * AbilityCooldownHud.refreshPositionForAllOnline.
     */
    private static void applyAbilityHudPosition(@Nonnull HudPosition next) {
        HudLayoutConfig.getInstance().setPosition("mmoskilltree.ability_cooldown", next);
        AbilityCooldownHud.refreshPositionForAllOnline(next);
    }

    /**
     * Checks run in a fixed order: missing player, pending text input, empty action, navigation,
     * admin recheck, and only then the action switch.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull HudEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // Without a Player component there is nothing to act on, so the event is answered and
        // dropped.
        if (player == null) {
            answer();
            return;
        }

        // Text field edits only update the pending input; offsets are applied by the save buttons
        if (data.hudOffsetXInput != null) { hudOffsetXInput = data.hudOffsetXInput; answer(); return; }
        // Each branch returns, so an event carrying both an input value and an action never
        // reaches the switch, and only the first non-null input in this order is stored.
        if (data.hudOffsetYInput != null) { hudOffsetYInput = data.hudOffsetYInput; answer(); return; }
        if (data.questHudOffsetXInput != null) { questHudOffsetXInput = data.questHudOffsetXInput; answer(); return; }
        if (data.questHudOffsetYInput != null) { questHudOffsetYInput = data.questHudOffsetYInput; answer(); return; }

        if (data.action == null || data.action.isEmpty()) {
            answer(); return;
        }
        // Navigation actions are handled before the admin recheck and end processing when
        // handleNavigation returns true.
        if (handleNavigation(ref, store, player, data.action)) return;

        // Every configuration change below runs only after recheckAdmin returns true.
        if (!recheckAdmin(player)) return;

        switch (data.action) {
            case "openHudBars": {
                // A status line is pushed only on failure; a successful open pushes nothing here.
                if (!HudSettingsPages.open(store, ref, player)) {
                    pushStatus(Msg.tr("ui.admin.status.hud_bars_failed"), true);
                }
                break;
            }
            case "toggleAbilities": {
                // Reads then flips the stored flag, e.g. enabled true gives newState false;
                // newState is passed both as the toggle's painted state and as the status message
                // argument.
                boolean newState = !AbilitySettingsConfig.getInstance().isEnabled();
                AbilitySettingsConfig.getInstance().setEnabled(newState);
                pushToggleStatus("#ToggleAbilities", newState, Msg.tr("ui.admin.status.hotbar_abilities"), newState);
                break;
            }
            case "toggleQuestHud": {
                boolean newState = !MmoQuestHudDeps.isEnabled();
                MmoQuestHudDeps.setEnabled(newState);
                pushToggleStatus("#ToggleQuestHud", newState, Msg.tr("ui.admin.status.quest_hud"), newState);
                break;
            }
            case "hudAnchor": {
                // A dropdown event without a value changes nothing and is just answered.
                if (data.dropdownValue == null) { answer(); break; }
                HudPosition.AnchorEdge edge = parseAnchor(data.dropdownValue);
                // valueOf is case-sensitive, so a value such as "top" fails and the raw value is
                // echoed in an error status.
                if (edge == null) {
                    pushStatus(Msg.tr("ui.admin.status.invalid_anchor", data.dropdownValue), true);
                    break;
                }
                HudPosition cur = abilityHudPosition();
                // Only the anchor changes; horizontal edge and both offsets are copied from the
                // current position.
                applyAbilityHudPosition(new HudPosition(edge, cur.getHorizontalEdge(), cur.getOffsetX(), cur.getOffsetY()));
                pushStatus(Msg.tr("ui.admin.status.hud_anchor_set", anchorLabel(edge)), false);
                break;
            }
            case "hudAlign": {
                if (data.dropdownValue == null) { answer(); break; }
                HudPosition.HorizontalEdge hEdge = parseAlign(data.dropdownValue);
                if (hEdge == null) {
                    pushStatus(Msg.tr("ui.admin.status.invalid_align", data.dropdownValue), true);
                    break;
                }
                HudPosition cur = abilityHudPosition();
                applyAbilityHudPosition(new HudPosition(cur.getAnchorEdge(), hEdge, cur.getOffsetX(), cur.getOffsetY()));
                pushStatus(Msg.tr("ui.admin.status.hud_align_set", alignLabel(hEdge)), false);
                break;
            }
            case "applyHudOffsets": {
                // The save event carries only its action, so offsets come from the pending
                // strings; both must parse or nothing is written, e.g. "15" and "abc" yields a
                // null y and the invalid-offsets status.
                Integer x = tryParseInt(hudOffsetXInput);
                Integer y = tryParseInt(hudOffsetYInput);
                if (x == null || y == null) {
                    pushStatus(Msg.tr("ui.admin.status.invalid_offsets"), true);
                    break;
                }
                HudPosition cur = abilityHudPosition();
                // Anchor and alignment are kept; only the two offsets are replaced.
                applyAbilityHudPosition(new HudPosition(cur.getAnchorEdge(), cur.getHorizontalEdge(), x, y));
                pushStatus(Msg.tr("ui.admin.status.hud_offsets_set", x, y), false);
                break;
            }
            case "questHudAnchor": {
                if (data.dropdownValue == null) { answer(); break; }
                HudPosition.AnchorEdge edge = parseAnchor(data.dropdownValue);
                if (edge == null) {
                    pushStatus(Msg.tr("ui.admin.status.invalid_anchor", data.dropdownValue), true);
                    break;
                }
                // Quest HUD changes go through MmoQuestHudDeps.setPosition; this page makes no
                // separate refresh call for it.
                HudPosition cur = MmoQuestHudDeps.position();
                MmoQuestHudDeps.setPosition(new HudPosition(edge, cur.getHorizontalEdge(), cur.getOffsetX(), cur.getOffsetY()));
                pushStatus(Msg.tr("ui.admin.status.quest_hud_anchor_set", anchorLabel(edge)), false);
                break;
            }
            case "questHudAlign": {
                if (data.dropdownValue == null) { answer(); break; }
                HudPosition.HorizontalEdge hEdge = parseAlign(data.dropdownValue);
                if (hEdge == null) {
                    pushStatus(Msg.tr("ui.admin.status.invalid_align", data.dropdownValue), true);
                    break;
                }
                HudPosition cur = MmoQuestHudDeps.position();
                MmoQuestHudDeps.setPosition(new HudPosition(cur.getAnchorEdge(), hEdge, cur.getOffsetX(), cur.getOffsetY()));
                pushStatus(Msg.tr("ui.admin.status.quest_hud_align_set", alignLabel(hEdge)), false);
                break;
            }
            case "applyQuestHudOffsets": {
                // Same rule as the ability offsets: both quest strings must parse, otherwise the
                // stored position is left unchanged.
                Integer x = tryParseInt(questHudOffsetXInput);
                Integer y = tryParseInt(questHudOffsetYInput);
                if (x == null || y == null) {
                    pushStatus(Msg.tr("ui.admin.status.invalid_offsets"), true);
                    break;
                }
                HudPosition cur = MmoQuestHudDeps.position();
                MmoQuestHudDeps.setPosition(new HudPosition(cur.getAnchorEdge(), cur.getHorizontalEdge(), x, y));
                pushStatus(Msg.tr("ui.admin.status.quest_hud_offsets_set", x, y), false);
                break;
            }
            // Unknown actions are answered without changing anything.
            default:
                answer();
                break;
        }
    }

    /**
     * Returns null instead of throwing when the value is not an exact constant name; callers check
     * for a null value before calling, because valueOf throws NullPointerException on null rather
     * than IllegalArgumentException.
     */
    private static HudPosition.AnchorEdge parseAnchor(@Nonnull String value) {
        try { return HudPosition.AnchorEdge.valueOf(value); }
        catch (IllegalArgumentException e) { return null; }
    }

    /**
     * Same contract as parseAnchor, for HorizontalEdge names such as LEFT or RIGHT.
     */
    private static HudPosition.HorizontalEdge parseAlign(@Nonnull String value) {
        try { return HudPosition.HorizontalEdge.valueOf(value); }
        catch (IllegalArgumentException e) { return null; }
    }

    /**
     * Builds the same key the dropdown labels use, e.g. BOTTOM becomes
     * "ui.admin.ability_hud_anchor.bottom"; Locale.ROOT keeps the lowercasing independent of the
     * server's default locale.
     */
    @Nonnull
    private static Message anchorLabel(@Nonnull HudPosition.AnchorEdge edge) {
        return Msg.tr("ui.admin.ability_hud_anchor." + edge.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Mirrors anchorLabel, e.g. RIGHT becomes "ui.admin.ability_hud_align.right", matching the
     * alignment dropdown's label keys.
     */
    @Nonnull
    private static Message alignLabel(@Nonnull HudPosition.HorizontalEdge edge) {
        return Msg.tr("ui.admin.ability_hud_align." + edge.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Fields stay null unless the codec sets them from a key present in the event, which is what
     * the null checks in handleDataEvent rely on to tell text input from actions.
     */
    public static class HudEventData {
        public String action;
        public String dropdownValue;
        public String hudOffsetXInput;
        public String hudOffsetYInput;
        public String questHudOffsetXInput;
        public String questHudOffsetYInput;

        /**
         * "Action" is the plain action key, while the "@"-prefixed keys match those bound in build
         * for dropdown values and text fields; each entry pairs a setter used when decoding with a
         * getter used when encoding.
         */
        public static final BuilderCodec<HudEventData> CODEC =
            BuilderCodec.builder(HudEventData.class, HudEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING),
                    (data, val, info) -> data.action = val, (data, info) -> data.action).add()
                .append(new KeyedCodec<>("@DropdownValue", Codec.STRING),
                    (data, val, info) -> data.dropdownValue = val, (data, info) -> data.dropdownValue).add()
                .append(new KeyedCodec<>("@HudOffsetXInput", Codec.STRING),
                    (data, val, info) -> data.hudOffsetXInput = val, (data, info) -> data.hudOffsetXInput).add()
                .append(new KeyedCodec<>("@HudOffsetYInput", Codec.STRING),
                    (data, val, info) -> data.hudOffsetYInput = val, (data, info) -> data.hudOffsetYInput).add()
                .append(new KeyedCodec<>("@QuestHudOffsetXInput", Codec.STRING),
                    (data, val, info) -> data.questHudOffsetXInput = val,
                    (data, info) -> data.questHudOffsetXInput).add()
                .append(new KeyedCodec<>("@QuestHudOffsetYInput", Codec.STRING),
                    (data, val, info) -> data.questHudOffsetYInput = val,
                    (data, info) -> data.questHudOffsetYInput).add()
                .build();
    }
}
