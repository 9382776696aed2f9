/*
 * Shows and edits the rested-XP settings on an admin page. The constructor copies the current
 * SkillConfig values into six text buffers. Each keystroke event overwrites one buffer and is only
 * acknowledged. The mode dropdown writes to SkillConfig as soon as it changes. The save button
 * parses every buffer, checks the values in a fixed order and writes all six settings only when
 * every check passes. Navigation is handled before the admin re-check, and each event path ends in
 * exactly one reply to the client.
 */
package com.eltavan.mmoskilltree.pages.admin;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.StatValueText;
import com.eltavan.mmoskilltree.pages.render.UIUtil;

import javax.annotation.Nonnull;

/**
 * Sub-page: rested-XP settings (mode + per-hour/percent/pool/multiplier/offline
 * window).
 */
public class AdminRestedXpPage extends AdminSectionPage<AdminRestedXpPage.RestedXpEventData> {

    /**
     * Raw text of the six input fields. It is kept as typed and parsed only on save, so a rebuild
     * shows what the admin typed rather than the stored config value.
     */
    private String restedXpPerHourInput;
    private String restedXpPercentPerHourInput;
    private String restedXpMaxPoolInput;
    private String restedXpMultiplierInput;
    private String restedXpMaxOfflineHoursInput;
    private String restedXpMinOfflineMinutesInput;

    public AdminRestedXpPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, RestedXpEventData.CODEC);
        // The buffers are seeded once, here. build never reloads them from the config, so unsaved
        // edits survive rebuilds of this page instance.
        syncFromConfig();
    }

    private void syncFromConfig() {
        SkillConfig cfg = SkillConfig.getInstance();
        // String.valueOf turns a double setting into text such as "2.0", which still parses back
        // on save.
        restedXpPerHourInput = String.valueOf(cfg.getRestedXpPerHour());
        restedXpPercentPerHourInput = String.valueOf(cfg.getRestedXpPercentPerHour());
        restedXpMaxPoolInput = String.valueOf(cfg.getRestedXpMaxPool());
        restedXpMultiplierInput = String.valueOf(cfg.getRestedXpMultiplier());
        restedXpMaxOfflineHoursInput = String.valueOf(cfg.getRestedXpMaxOfflineHours());
        restedXpMinOfflineMinutesInput = String.valueOf(cfg.getRestedXpMinOfflineMinutes());
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
            @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // The template is appended before the permission check, so a non-admin still gets the page
        // shell that requireAdmin paints its denial into.
        cmd.append("Pages/AdminRestedXpPage.ui");
        Player player = store.getComponent(ref, Player.getComponentType());
        // For a non-admin this returns before any label, value or binding is set, leaving only the
        // navigation bound.
        if (!requireAdmin(player, cmd, events)) return;

        SkillConfig cfg = SkillConfig.getInstance();

        cmd.set("#PageTitle.TextSpans", Msg.tr("ui.admin.restedxp_header"));
        cmd.set("#BackButton.Text", Msg.tr("ui.button.back"));

        cmd.set("#RestedXpModeLabel.TextSpans", Msg.tr("ui.admin.restedxp_mode_label"));
        cmd.set("#RestedXpDesc.TextSpans", Msg.tr("ui.admin.restedxp_desc"));
        cmd.set("#RestedXpPerHourLabel.TextSpans", Msg.tr("ui.admin.restedxp_per_hour_label"));
        cmd.set("#RestedXpPercentLabel.TextSpans", Msg.tr("ui.admin.restedxp_percent_label"));
        cmd.set("#RestedXpMaxPoolLabel.TextSpans", Msg.tr("ui.admin.restedxp_max_pool_label"));
        cmd.set("#RestedXpMultiplierLabel.TextSpans", Msg.tr("ui.admin.restedxp_multiplier_label"));
        cmd.set("#RestedXpMinOfflineLabel.TextSpans", Msg.tr("ui.admin.restedxp_min_offline_label"));
        cmd.set("#RestedXpMaxOfflineLabel.TextSpans", Msg.tr("ui.admin.restedxp_max_offline_label"));
        cmd.set("#ApplyRestedXpBtn.Text", Msg.tr("ui.admin.save"));

        // The dropdown's selection comes straight from the config, while the text fields below
        // come from the buffers.
        buildRestedXpModeDropdown(cmd, cfg.getRestedXpMode());
        cmd.set("#RestedXpPerHourField.Value", restedXpPerHourInput);
        cmd.set("#RestedXpPercentPerHourField.Value", restedXpPercentPerHourInput);
        cmd.set("#RestedXpMaxPoolField.Value", restedXpMaxPoolInput);
        cmd.set("#RestedXpMultiplierField.Value", restedXpMultiplierInput);
        cmd.set("#RestedXpMinOfflineMinutesField.Value", restedXpMinOfflineMinutesInput);
        cmd.set("#RestedXpMaxOfflineHoursField.Value", restedXpMaxOfflineHoursInput);

        // These keys must match the codec keys in RestedXpEventData and the action names in
        // handleDataEvent's switch, or events arrive with nothing set.
        UIUtil.bindDropdown(events, "#RestedXpModeDropdown", "restedXpMode");
        UIUtil.bindTextField(events, "#RestedXpPerHourField", "@RestedXpPerHourInput");
        UIUtil.bindTextField(events, "#RestedXpPercentPerHourField", "@RestedXpPercentPerHourInput");
        UIUtil.bindTextField(events, "#RestedXpMaxPoolField", "@RestedXpMaxPoolInput");
        UIUtil.bindTextField(events, "#RestedXpMultiplierField", "@RestedXpMultiplierInput");
        UIUtil.bindTextField(events, "#RestedXpMinOfflineMinutesField", "@RestedXpMinOfflineMinutesInput");
        UIUtil.bindTextField(events, "#RestedXpMaxOfflineHoursField", "@RestedXpMaxOfflineHoursInput");
        UIUtil.bindButton(events, "#ApplyRestedXpBtn", "applyRestedXp");

        bindNavigation(events);
    }

    private void buildRestedXpModeDropdown(@Nonnull UICommandBuilder cmd, @Nonnull String currentMode) {
        String lang = lang();
        // Labels and stored values are paired by position, so the nth translated label stands for
        // the nth value in the second array.
        UIUtil.populate(cmd, "#RestedXpModeDropdown",
                new String[]{
                        Messages.getForLang(lang, "ui.admin.rested_xp_mode.off"),
                        Messages.getForLang(lang, "ui.admin.rested_xp_mode.flat"),
                        Messages.getForLang(lang, "ui.admin.rested_xp_mode.percent"),
                        Messages.getForLang(lang, "ui.admin.rested_xp_mode.hybrid")},
                new String[]{"off", "flat", "percent", "hybrid"}, currentMode);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull RestedXpEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // A missing Player component still gets an acknowledgement so the client is not left
        // waiting.
        if (player == null) { answer(); return; }

        // Any keystroke: keep the buffer up to date and ack — don't rebuild mid-typing.
        if (data.restedXpPerHourInput != null) { restedXpPerHourInput = data.restedXpPerHourInput; answer(); return; }
        // Only the first non-null field in an event is stored, because each branch returns. An
        // event carrying two field values keeps just the earlier one in this order.
        if (data.restedXpPercentPerHourInput != null) { restedXpPercentPerHourInput = data.restedXpPercentPerHourInput; answer(); return; }
        if (data.restedXpMaxPoolInput != null) { restedXpMaxPoolInput = data.restedXpMaxPoolInput; answer(); return; }
        if (data.restedXpMultiplierInput != null) { restedXpMultiplierInput = data.restedXpMultiplierInput; answer(); return; }
        if (data.restedXpMaxOfflineHoursInput != null) { restedXpMaxOfflineHoursInput = data.restedXpMaxOfflineHoursInput; answer(); return; }
        if (data.restedXpMinOfflineMinutesInput != null) { restedXpMinOfflineMinutesInput = data.restedXpMinOfflineMinutesInput; answer(); return; }

        // An event with no action and no field value is just acknowledged.
        if (data.action == null || data.action.isEmpty()) { answer(); return; }
        // Back and close are dispatched before the admin re-check, so a player who lost permission
        // can still leave the page.
        if (handleNavigation(ref, store, player, data.action)) return;
        // recheckAdmin already sends the denial status, so this return needs no further reply.
        if (!recheckAdmin(player)) return;

        SkillConfig cfg = SkillConfig.getInstance();

        switch (data.action) {
            case "restedXpMode" -> {
                if (data.dropdownValue != null) {
                    cfg.setRestedXpMode(data.dropdownValue);
                    // The status echoes the getter after the setter, so it reports the mode the
                    // config actually holds.
                    pushStatus(Msg.tr("cmd.config.restedxp.mode_set", cfg.getRestedXpMode()), false);
                } else answer();
            }
            case "applyRestedXp" -> {
                // Parsing reads the buffers, not this event, because a save click carries only its
                // action. Input is trimmed, so " 50 " parses as 50 but "1.5" fails as a long and
                // makes the form invalid.
                Long perHour = tryParseLong(restedXpPerHourInput);
                Double percentPerHour = tryParseDouble(restedXpPercentPerHourInput);
                Long maxPool = tryParseLong(restedXpMaxPoolInput);
                Double mult = tryParseDouble(restedXpMultiplierInput);
                Integer maxHours = tryParseInt(restedXpMaxOfflineHoursInput);
                Integer minMinutes = tryParseInt(restedXpMinOfflineMinutesInput);
                // Checks run in a fixed order and only the first failure is reported. No setter
                // runs unless every check passes, so a save is never partial.
                if (perHour == null || percentPerHour == null || maxPool == null || mult == null || maxHours == null || minMinutes == null) {
                    pushStatus(Msg.tr("ui.admin.status.restedxp_invalid"), true);
                } else if (perHour < 0 || maxPool < 0 || maxHours < 0 || minMinutes < 0 || percentPerHour < 0) {
                    pushStatus(Msg.tr("ui.admin.status.values_negative"), true);
                } else if (percentPerHour > 100) {
                    pushStatus(Msg.tr("ui.admin.status.restedxp_percent_cap"), true);
                } else if (mult < 1.0 || mult > 10.0) {
                    pushStatus(Msg.tr("ui.admin.status.restedxp_multiplier_range"), true);
                } else if (maxHours > 8760) {
                    pushStatus(Msg.tr("ui.admin.status.restedxp_hours_cap"), true);
                } else if (minMinutes > maxHours * 60) {
                    // The minimum offline time may not exceed the maximum offline window.
                    pushStatus(Msg.tr("ui.admin.status.restedxp_min_over_max"), true);
                } else {
                    // The buffers are left unchanged after saving, so the fields keep showing the
                    // text the admin entered.
                    cfg.setRestedXpPerHour(perHour);
                    cfg.setRestedXpPercentPerHour(percentPerHour);
                    cfg.setRestedXpMaxPool(maxPool);
                    cfg.setRestedXpMultiplier(mult);
                    cfg.setRestedXpMaxOfflineHours(maxHours);
                    cfg.setRestedXpMinOfflineMinutes(minMinutes);
                    // The message arguments run per hour, percent, pool, multiplier, min minutes,
                    // max hours. The percent and multiplier are formatted through StatValueText.
                    pushStatus(Msg.tr("ui.admin.status.restedxp_saved", perHour, StatValueText.typed(percentPerHour), maxPool,
                            StatValueText.factor(mult), minMinutes, maxHours), false);
                }
            }
            // Unknown actions are acknowledged without changing anything.
            default -> answer();
        }
    }

    /**
     * One decoded client event. A field stays null unless its key was present, and handleDataEvent
     * uses those nulls to tell keystrokes apart from clicks.
     */
    public static class RestedXpEventData {
        public String action;
        public String dropdownValue;
        public String restedXpPerHourInput;
        public String restedXpPercentPerHourInput;
        public String restedXpMaxPoolInput;
        public String restedXpMultiplierInput;
        public String restedXpMaxOfflineHoursInput;
        public String restedXpMinOfflineMinutesInput;

        /**
         * "Action" has no @ prefix, while the value keys carry @ to match the names bound to the
         * text fields in build. Renaming either side breaks the link between them.
         */
        public static final BuilderCodec<RestedXpEventData> CODEC = BuilderCodec.builder(RestedXpEventData.class, RestedXpEventData::new)
                .append(new KeyedCodec<>("Action", com.hypixel.hytale.codec.Codec.STRING),
                        (d, v, e) -> d.action = v, (d, e) -> d.action).add()
                .append(new KeyedCodec<>("@DropdownValue", com.hypixel.hytale.codec.Codec.STRING),
                        (d, v, e) -> d.dropdownValue = v, (d, e) -> d.dropdownValue).add()
                .append(new KeyedCodec<>("@RestedXpPerHourInput", com.hypixel.hytale.codec.Codec.STRING),
                        (d, v, e) -> d.restedXpPerHourInput = v, (d, e) -> d.restedXpPerHourInput).add()
                .append(new KeyedCodec<>("@RestedXpPercentPerHourInput", com.hypixel.hytale.codec.Codec.STRING),
                        (d, v, e) -> d.restedXpPercentPerHourInput = v, (d, e) -> d.restedXpPercentPerHourInput).add()
                .append(new KeyedCodec<>("@RestedXpMaxPoolInput", com.hypixel.hytale.codec.Codec.STRING),
                        (d, v, e) -> d.restedXpMaxPoolInput = v, (d, e) -> d.restedXpMaxPoolInput).add()
                .append(new KeyedCodec<>("@RestedXpMultiplierInput", com.hypixel.hytale.codec.Codec.STRING),
                        (d, v, e) -> d.restedXpMultiplierInput = v, (d, e) -> d.restedXpMultiplierInput).add()
                .append(new KeyedCodec<>("@RestedXpMaxOfflineHoursInput", com.hypixel.hytale.codec.Codec.STRING),
                        (d, v, e) -> d.restedXpMaxOfflineHoursInput = v, (d, e) -> d.restedXpMaxOfflineHoursInput).add()
                .append(new KeyedCodec<>("@RestedXpMinOfflineMinutesInput", com.hypixel.hytale.codec.Codec.STRING),
                        (d, v, e) -> d.restedXpMinOfflineMinutesInput = v, (d, e) -> d.restedXpMinOfflineMinutesInput).add()
                .build();
    }
}
