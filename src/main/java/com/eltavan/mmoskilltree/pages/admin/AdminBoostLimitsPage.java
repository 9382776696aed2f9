/*
 * Lets an admin edit the boost caps and stacking mode held in the shared SkillConfig singleton.
 * The three numeric caps are kept as raw strings in page fields. Those fields are seeded from the
 * config when the page is constructed, each text-field event overwrites one of them, and only the
 * save action parses, range-checks and writes all three together. The stack mode dropdown has no
 * buffer and writes the config as soon as a value arrives. build renders labels, current values
 * and bindings, and handleDataEvent routes each event through input capture, navigation, an admin
 * recheck and then the action switch.
 */
package com.eltavan.mmoskilltree.pages.admin;

import com.hypixel.hytale.codec.Codec;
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
 * Admin sub-page for the boost system's caps: max multiplier,
 * max personal/global boost counts, and the stacking mode. Values come from
 * {@link SkillConfig#getMaxBoostMultiplier()},
 * {@link SkillConfig#getMaxPersonalBoosts()} and {@link SkillConfig#getMaxGlobalBoosts()},
 * and are written back through the config setters.
 *
 * <h2>Layout</h2>
 *
 * Boost caps form:
 * <ul>
 *   <li><b>Max Multiplier</b> (must be positive)</li>
 *   <li><b>Max Personal Boosts</b> (must not be negative)</li>
 *   <li><b>Max Global Boosts</b> (must not be negative)</li>
 * </ul>
 *
 * Stack mode: dropdown with "additive" / "highest".
 */
public class AdminBoostLimitsPage extends AdminSectionPage<AdminBoostLimitsPage.BoostLimitsEventData> {

    /**
     * Edit buffers hold raw text rather than numbers, so unparsable or out-of-range input is kept
     * and shown again by build until a save succeeds or rejects it.
     */
    private String maxMultiplierInput;
    private String maxPersonalInput;
    private String maxGlobalInput;

    public AdminBoostLimitsPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, BoostLimitsEventData.CODEC);
        // Seeding happens only here and not in build, so a rebuild shows what the admin typed
        // instead of resetting it; config changes made after construction are not reflected in
        // these fields.
        syncFromConfig();
    }

    private void syncFromConfig() {
        SkillConfig config = SkillConfig.getInstance();
        maxMultiplierInput = String.valueOf(config.getMaxBoostMultiplier());
        maxPersonalInput = String.valueOf(config.getMaxPersonalBoosts());
        maxGlobalInput = String.valueOf(config.getMaxGlobalBoosts());
    }

    @Override
    public void build(Ref<EntityStore> ref,
            UICommandBuilder cmd,
            UIEventBuilder events,
            Store<EntityStore> store) {
        // Appended before the admin check, so the layout is loaded even when the check fails and
        // the method returns early.
        cmd.append("Pages/AdminBoostLimitsPage.ui");

        Player player = store.getComponent(ref, Player.getComponentType());
        // On a false result none of the labels, values or bindings below are set, including the
        // navigation bindings.
        if (!requireAdmin(player, cmd, events)) {
            return;
        }

        SkillConfig config = SkillConfig.getInstance();

        // ===== Localized labels =====
        cmd.set("#PageTitle.TextSpans", Msg.tr("ui.admin.boost_limits"));
        cmd.set("#BackButton.Text", Msg.tr("ui.button.back"));

        cmd.set("#MaxMultiplierLabel.TextSpans", Msg.tr("ui.admin.max_multiplier_label"));
        cmd.set("#MaxPersonalLabel.TextSpans", Msg.tr("ui.admin.max_personal_label"));
        cmd.set("#MaxGlobalLabel.TextSpans", Msg.tr("ui.admin.max_global_label"));
        cmd.set("#StackModeLabel.TextSpans", Msg.tr("ui.admin.stack_mode_label"));

        cmd.set("#BoostLimitsNote.TextSpans", Msg.tr("ui.admin.boost_limits_note"));
        cmd.set("#ApplyBoostLimitsBtn.Text", Msg.tr("ui.admin.save"));

        // ===== Input fields =====
        cmd.set("#MaxMultiplierField.Value", maxMultiplierInput);
        cmd.set("#MaxPersonalField.Value", maxPersonalInput);
        cmd.set("#MaxGlobalField.Value", maxGlobalInput);

        // Unlike the caps, stack mode is read straight from the config on every build, because
        // dropdown choices are saved the moment they arrive and need no buffer.
        buildStackModeDropdown(cmd, config.getBoostStackMode());

        // ===== Event bindings =====
        UIUtil.bindTextField(events, "#MaxMultiplierField", "@MaxMultiplierInput");
        // These "@" keys are the same keys BoostLimitsEventData.CODEC decodes, so each field's
        // text lands in its matching event property; renaming only one side would leave that
        // property null and the edit would never reach the buffer.
        UIUtil.bindTextField(events, "#MaxPersonalField", "@MaxPersonalInput");
        UIUtil.bindTextField(events, "#MaxGlobalField", "@MaxGlobalInput");

        UIUtil.bindButton(events, "#ApplyBoostLimitsBtn", "applyBoostLimits");

        // The action "stackMode" must equal the case label in handleDataEvent, which reads the
        // chosen value from dropdownValue.
        UIUtil.bindDropdown(events, "#StackModeDropdown", "stackMode");

        bindNavigation(events);
    }

    private void buildStackModeDropdown(UICommandBuilder cmd, String stackMode) {
        String lang = lang();
        // The label and value arrays are parallel: index 0 shows the localized additive text and
        // sends "additive". The values also matter later, since handleDataEvent builds the status
        // message key from them.
        UIUtil.populate(cmd, "#StackModeDropdown",
                new String[] {
                        Messages.getForLang(lang, "ui.admin.stack_mode.additive"),
                        Messages.getForLang(lang, "ui.admin.stack_mode.highest")
                },
                new String[] { "additive", "highest" },
                stackMode);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull BoostLimitsEventData data) {

        Player player = store.getComponent(ref, Player.getComponentType());
        // Without a Player component the event is answered and nothing is changed.
        if (player == null) {
            answer();
            return;
        }

        // Input tracking.
        if (data.maxMultiplierInput != null) {
            // Only the first non-null input is stored, unparsed, and the method returns, so an
            // event carrying both an input and an action never reaches the switch.
            maxMultiplierInput = data.maxMultiplierInput;
            answer();
            return;
        }
        if (data.maxPersonalInput != null) {
            maxPersonalInput = data.maxPersonalInput;
            answer();
            return;
        }
        if (data.maxGlobalInput != null) {
            maxGlobalInput = data.maxGlobalInput;
            answer();
            return;
        }

        // Reached only when no input field was present; an event without an action has nothing
        // further to do.
        if (data.action == null || data.action.isEmpty()) {
            answer();
            return;
        }

        // Navigation is tried before the admin recheck, so leaving the page does not depend on it;
        // a true result means the action was consumed.
        if (handleNavigation(ref, store, player, data.action)) {
            return;
        }

        // Changes are gated again here because the check in build ran only when the page was
        // rendered.
        if (!recheckAdmin(player)) {
            return;
        }

        SkillConfig config = SkillConfig.getInstance();

        switch (data.action) {
            case "applyBoostLimits" -> {
                // Example: inputs "1.5", "3", "-1" all parse but fail the count check, so nothing
                // is written. All checks pass before any setter runs, so the config never receives
                // a partial update. A null from any parse gives the invalid status.
                Double maxMult = tryParseDouble(maxMultiplierInput);
                Integer maxPersonal = tryParseInt(maxPersonalInput);
                Integer maxGlobal = tryParseInt(maxGlobalInput);
                if (maxMult == null || maxPersonal == null || maxGlobal == null) {
                    pushStatus(Msg.tr("ui.admin.status.boost_limits_invalid"), true);
                    return;
                }
                // Zero is rejected for the multiplier, while the counts below accept zero.
                if (maxMult <= 0.0) {
                    pushStatus(Msg.tr("ui.admin.status.multiplier_positive"), true);
                    return;
                }
                if (maxPersonal < 0 || maxGlobal < 0) {
                    pushStatus(Msg.tr("ui.admin.status.counts_negative"), true);
                    return;
                }
                config.setMaxBoostMultiplier(maxMult);
                config.setMaxPersonalBoosts(maxPersonal);
                config.setMaxGlobalBoosts(maxGlobal);
                // The multiplier is formatted through StatValueText.factor for the message, while
                // the two counts are passed as plain integers.
                pushStatus(
                        Msg.tr("ui.admin.status.boost_limits_saved", StatValueText.factor(maxMult), maxPersonal, maxGlobal),
                        false);
            }
            case "stackMode" -> {
                if (data.dropdownValue != null) {
                    // The value is stored as sent, and the same string completes the message key;
                    // for example, "highest" gives ui.admin.stack_mode.highest.
                    config.setBoostStackMode(data.dropdownValue);
                    pushStatus(
                            Msg.tr("ui.admin.status.stack_mode_set", Msg.tr("ui.admin.stack_mode." + data.dropdownValue)),
                            false);
                } else {
                    answer();
                }
            }
            // Unrecognized actions are answered without any change.
            default -> answer();
        }
    }

    // ===== Event data =====

    public static class BoostLimitsEventData {
        /**
         * A field whose key is absent from an event stays null, and handleDataEvent relies on that
         * to tell input events from actions.
         */
        public String action;
        public String dropdownValue;
        public String maxMultiplierInput;
        public String maxPersonalInput;
        public String maxGlobalInput;

        /**
         * The "@" keys carry element values bound in build, and "Action" carries the action string
         * bound to buttons and the dropdown; each append pairs a setter used on decode with a
         * getter used on encode.
         */
        public static final BuilderCodec<BoostLimitsEventData> CODEC = BuilderCodec
                .builder(BoostLimitsEventData.class, BoostLimitsEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING),
                        (data, val, info) -> data.action = val,
                        (data, info) -> data.action)
                .add()
                .append(new KeyedCodec<>("@DropdownValue", Codec.STRING),
                        (data, val, info) -> data.dropdownValue = val,
                        (data, info) -> data.dropdownValue)
                .add()
                .append(new KeyedCodec<>("@MaxMultiplierInput", Codec.STRING),
                        (data, val, info) -> data.maxMultiplierInput = val,
                        (data, info) -> data.maxMultiplierInput)
                .add()
                .append(new KeyedCodec<>("@MaxPersonalInput", Codec.STRING),
                        (data, val, info) -> data.maxPersonalInput = val,
                        (data, info) -> data.maxPersonalInput)
                .add()
                .append(new KeyedCodec<>("@MaxGlobalInput", Codec.STRING),
                        (data, val, info) -> data.maxGlobalInput = val,
                        (data, info) -> data.maxGlobalInput)
                .add()
                .build();
    }
}
