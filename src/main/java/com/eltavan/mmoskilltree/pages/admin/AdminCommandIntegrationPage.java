/*
 * Lets an admin configure two command hooks stored in the SkillConfig singleton: milestone
 * announcements and the boost activation command. Text for milestone levels, the milestone command
 * and the boost command is buffered in page fields. Those fields are seeded once at construction,
 * updated by per-field events, and validated and written only when the matching save action fires.
 * Toggles and the scope dropdown have no buffers and change the config at once, either by flipping
 * the stored flag or by replacing the stored scope. build draws from both the buffers and the
 * config, and handleDataEvent captures input, handles navigation, rechecks admin rights, then
 * dispatches on the action.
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
import com.eltavan.mmoskilltree.pages.render.UIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Admin sub-page for the two command integrations:
 * <p>
 * <b>Milestone Announcer</b> &mdash; enable/disable, a comma-separated list of
 * trigger levels, and a command template.
 * <p>
 * <b>Boost Activation Command</b> &mdash; enable/disable, a command template,
 * and a scope filter (all / global / personal).
 * <p>
 * Changes are written through the corresponding {@link SkillConfig} setters.
 */
public class AdminCommandIntegrationPage
        extends AdminSectionPage<AdminCommandIntegrationPage.CommandIntegrationEventData> {

    // Text field edit buffers, applied on save.
    private String milestoneLevelsInput;
    private String milestoneCommandInput;
    private String boostCommandInput;

    public AdminCommandIntegrationPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CommandIntegrationEventData.CODEC);
        syncFromConfig();
    }

    /**
     * Called only from the constructor, so buffers reflect the config at page creation and later
     * rebuilds keep unsaved edits.
     */
    private void syncFromConfig() {
        SkillConfig config = SkillConfig.getInstance();
        // Levels are joined with bare commas; for example, [10, 25, 50] becomes "10,25,50", the
        // format parseMilestoneLevels reads back.
        milestoneLevelsInput = config.getMilestoneAnnouncementLevels().stream()
                .map(String::valueOf).collect(Collectors.joining(","));
        milestoneCommandInput = config.getMilestoneAnnouncementCommand();
        boostCommandInput = config.getBoostActivationCommand();
    }

    @Override
    public void build(Ref<EntityStore> ref,
            UICommandBuilder cmd,
            UIEventBuilder events,
            Store<EntityStore> store) {
        cmd.append("Pages/AdminCommandIntegrationPage.ui");

        Player player = store.getComponent(ref, Player.getComponentType());
        // A failed check skips every label, value and binding below, including navigation.
        if (!requireAdmin(player, cmd, events))
            return;

        SkillConfig config = SkillConfig.getInstance();

        cmd.set("#PageTitle.TextSpans", Msg.tr("ui.admin.command_integration"));
        cmd.set("#BackButton.Text", Msg.tr("ui.button.back"));

        // ===== Milestone Announcer =====
        cmd.set("#MilestoneAnnounceLabel.TextSpans", Msg.tr("ui.admin.milestone_announce_label"));
        cmd.set("#MilestoneLevelsLabel.TextSpans", Msg.tr("ui.admin.milestone_levels_label"));
        cmd.set("#MilestoneCommandLabel.TextSpans", Msg.tr("ui.admin.milestone_command_label"));
        cmd.set("#MilestonePlaceholders.TextSpans", Msg.tr("ui.admin.milestone_placeholders"));
        // Field values come from the buffers, not the config, so a rebuild keeps edits that were
        // not yet saved.
        cmd.set("#MilestoneLevelsField.Value", milestoneLevelsInput);
        cmd.set("#MilestoneCommandField.Value", milestoneCommandInput);
        cmd.set("#ApplyMilestoneBtn.Text", Msg.tr("ui.admin.save"));
        // The toggle is painted from the config because toggle clicks save immediately and have no
        // buffer.
        UIUtil.paintToggle(cmd, "#ToggleMilestoneAnnounce", config.isMilestoneAnnouncementsEnabled());

        // ===== Boost Activation Command =====
        cmd.set("#BoostCommandLabel.TextSpans", Msg.tr("ui.admin.boost_command_label"));
        cmd.set("#BoostCommandTemplateLabel.TextSpans", Msg.tr("ui.admin.boost_command_template_label"));
        cmd.set("#BoostCommandScopeLabel.TextSpans", Msg.tr("ui.admin.boost_command_scope_label"));
        cmd.set("#BoostCommandPlaceholders.TextSpans", Msg.tr("ui.admin.boost_command_placeholders"));
        cmd.set("#BoostCommandField.Value", boostCommandInput);
        cmd.set("#ApplyBoostCommandBtn.Text", Msg.tr("ui.admin.save"));
        UIUtil.paintToggle(cmd, "#ToggleBoostCommand", config.isBoostActivationCommandEnabled());
        buildBoostCommandScopeDropdown(cmd, config.getBoostActivationCommandScope());

        // ===== Event bindings =====
        // Milestone section.
        UIUtil.bindButton(events, "#ToggleMilestoneAnnounce", "toggleMilestoneAnnounce");
        // These "@" keys match CommandIntegrationEventData.CODEC keys; if they differed, the event
        // property would stay null and the edit would fall through as an action-less event.
        UIUtil.bindTextField(events, "#MilestoneLevelsField", "@MilestoneLevelsInput");
        UIUtil.bindTextField(events, "#MilestoneCommandField", "@MilestoneCommandInput");
        UIUtil.bindButton(events, "#ApplyMilestoneBtn", "applyMilestone");

        // Boost command section.
        UIUtil.bindButton(events, "#ToggleBoostCommand", "toggleBoostCommand");
        UIUtil.bindTextField(events, "#BoostCommandField", "@BoostCommandInput");
        UIUtil.bindButton(events, "#ApplyBoostCommandBtn", "applyBoostCommand");
        // "boostCommandScope" must equal the case label in handleDataEvent, which reads the
        // selection from dropdownValue.
        UIUtil.bindDropdown(events, "#BoostCommandScopeDropdown", "boostCommandScope");

        bindNavigation(events);
    }

    private void buildBoostCommandScopeDropdown(UICommandBuilder cmd, String scope) {
        String lang = lang();
        // Labels and values are parallel by index. The values "all", "global" and "personal" are
        // stored as sent and also form the status message key suffix.
        UIUtil.populate(cmd, "#BoostCommandScopeDropdown",
                new String[] {
                        Messages.getForLang(lang, "ui.admin.boost_command_scope.all"),
                        Messages.getForLang(lang, "ui.admin.boost_command_scope.global"),
                        Messages.getForLang(lang, "ui.admin.boost_command_scope.personal")
                },
                new String[] { "all", "global", "personal" },
                scope);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandIntegrationEventData data) {

        Player player = store.getComponent(ref, Player.getComponentType());
        // Without a Player component the event is answered and nothing is changed.
        if (player == null) {
            answer();
            return;
        }

        // Input tracking.
        if (data.milestoneLevelsInput != null) {
            // The first non-null input wins and the method returns, so an input event never
            // triggers an action in the same call.
            milestoneLevelsInput = data.milestoneLevelsInput;
            answer();
            return;
        }
        if (data.milestoneCommandInput != null) {
            milestoneCommandInput = data.milestoneCommandInput;
            answer();
            return;
        }
        if (data.boostCommandInput != null) {
            boostCommandInput = data.boostCommandInput;
            answer();
            return;
        }

        if (data.action == null || data.action.isEmpty()) {
            answer();
            return;
        }

        // Navigation is tried before the admin recheck, so leaving the page does not depend on it.
        if (handleNavigation(ref, store, player, data.action))
            return;

        // Changes are gated again because the check in build ran only at render time.
        if (!recheckAdmin(player))
            return;

        SkillConfig config = SkillConfig.getInstance();

        switch (data.action) {
            // ===== Milestone Announcer =====
            case "toggleMilestoneAnnounce" -> {
                // The new state comes from the config's current value, not from what was painted,
                // so each click inverts whatever is stored at that moment.
                boolean newState = !config.isMilestoneAnnouncementsEnabled();
                config.setMilestoneAnnouncementsEnabled(newState);
                pushToggleStatus("#ToggleMilestoneAnnounce", newState,
                        Msg.tr("ui.admin.status.milestone_announcements"), newState);
            }
            case "applyMilestone" -> {
                // Example: "10, 25,,0,50" gives [10, 25, 50] (blank skipped, 0 dropped), "10,x"
                // gives null and the invalid status, and "0,-5" gives an empty list, so it is
                // reported as empty rather than invalid.
                List<Integer> levels = parseMilestoneLevels(milestoneLevelsInput);
                if (levels == null) {
                    pushStatus(Msg.tr("ui.admin.status.milestone_levels_invalid"), true);
                    return;
                }
                if (levels.isEmpty()) {
                    pushStatus(Msg.tr("ui.admin.status.milestone_levels_empty"), true);
                    return;
                }
                // The buffer can be null if the config returned null at construction and the field
                // was never edited.
                if (milestoneCommandInput == null || milestoneCommandInput.trim().isEmpty()) {
                    pushStatus(Msg.tr("ui.admin.status.command_empty"), true);
                    return;
                }
                // The list is sorted ascending before saving, and duplicates are kept: "5,5,3" is
                // stored as [3, 5, 5] and the status counts 3 levels. Levels and command are
                // written only after all three checks pass.
                Collections.sort(levels);
                config.setMilestoneAnnouncementLevels(levels);
                // The trimmed command is saved, but the buffer keeps the untrimmed text, so a
                // rebuild still shows the original spacing.
                config.setMilestoneAnnouncementCommand(milestoneCommandInput.trim());
                pushStatus(Msg.tr("ui.admin.status.milestone_saved", levels.size()), false);
            }

            // ===== Boost Activation Command =====
            case "toggleBoostCommand" -> {
                // Flipped from the stored value, the same way as the milestone toggle.
                boolean newState = !config.isBoostActivationCommandEnabled();
                config.setBoostActivationCommandEnabled(newState);
                pushToggleStatus("#ToggleBoostCommand", newState,
                        Msg.tr("ui.admin.status.boost_command"), newState);
            }
            case "applyBoostCommand" -> {
                // Same blank rule as the milestone command: null, empty or whitespace-only text is
                // refused and nothing is written.
                if (boostCommandInput == null || boostCommandInput.trim().isEmpty()) {
                    pushStatus(Msg.tr("ui.admin.status.command_empty"), true);
                    return;
                }
                config.setBoostActivationCommand(boostCommandInput.trim());
                pushStatus(Msg.tr("ui.admin.status.boost_command_saved"), false);
            }
            case "boostCommandScope" -> {
                if (data.dropdownValue != null) {
                    // The scope string is stored as sent and completes the message key; for
                    // example, "global" gives ui.admin.boost_command_scope.global.
                    config.setBoostActivationCommandScope(data.dropdownValue);
                    pushStatus(Msg.tr("ui.admin.status.boost_scope_set",
                            Msg.tr("ui.admin.boost_command_scope." + data.dropdownValue)), false);
                } else {
                    answer();
                }
            }
            // Unrecognized actions are answered without any change.
            default -> answer();
        }
    }

    /**
     * Parses a comma-separated list of positive level values. Returns null when any
     * token is not a valid integer (bad input), empty list when every token was
     * blank (cleared the field). Non-positive values are silently dropped.
     */
    private static List<Integer> parseMilestoneLevels(String raw) {
        List<Integer> levels = new ArrayList<>();
        // A null input gives an empty list, which applyMilestone reports as empty rather than
        // invalid.
        if (raw == null)
            return levels;
        try {
            // String.split drops trailing empty tokens, so "10,," yields just "10", while "" and
            // ",10" yield a leading empty token that the blank check skips.
            for (String part : raw.split(",")) {
                String trimmed = part.trim();
                if (trimmed.isEmpty())
                    continue;
                // parseInt accepts an optional sign, so "+5" becomes 5 and "-5" parses and is then
                // dropped; a value outside the int range throws like any non-number.
                int level = Integer.parseInt(trimmed);
                if (level > 0)
                    levels.add(level);
            }
        } catch (NumberFormatException e) {
            // One bad token discards the whole list, including tokens already parsed before it.
            return null;
        }
        return levels;
    }

    // ===== Event data =====

    public static class CommandIntegrationEventData {
        /**
         * A field whose key is absent from an event stays null, which handleDataEvent relies on to
         * tell input events from actions.
         */
        public String action;
        public String dropdownValue;
        public String milestoneLevelsInput;
        public String milestoneCommandInput;
        public String boostCommandInput;

        /**
         * The "@" keys carry element values bound in build, and "Action" carries the action string
         * bound to buttons and the dropdown; each append pairs a setter for decoding with a getter
         * for encoding.
         */
        public static final BuilderCodec<CommandIntegrationEventData> CODEC = BuilderCodec
                .builder(CommandIntegrationEventData.class, CommandIntegrationEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING),
                        (data, val, info) -> data.action = val,
                        (data, info) -> data.action)
                .add()
                .append(new KeyedCodec<>("@DropdownValue", Codec.STRING),
                        (data, val, info) -> data.dropdownValue = val,
                        (data, info) -> data.dropdownValue)
                .add()
                .append(new KeyedCodec<>("@MilestoneLevelsInput", Codec.STRING),
                        (data, val, info) -> data.milestoneLevelsInput = val,
                        (data, info) -> data.milestoneLevelsInput)
                .add()
                .append(new KeyedCodec<>("@MilestoneCommandInput", Codec.STRING),
                        (data, val, info) -> data.milestoneCommandInput = val,
                        (data, info) -> data.milestoneCommandInput)
                .add()
                .append(new KeyedCodec<>("@BoostCommandInput", Codec.STRING),
                        (data, val, info) -> data.boostCommandInput = val,
                        (data, info) -> data.boostCommandInput)
                .add()
                .build();
    }
}
