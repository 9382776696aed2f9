/*
 * Renders the admin settings hub and sends each button press to the matching admin sub-page or
 * reload action. build() appends the layout and, if the player is not an admin, shows only a
 * no-permission title and navigation. Otherwise it paints two tile grids from the SECTIONS and
 * EDITORS tables, collapses editor tiles whose entitlement is off, sizes each grid to its visible
 * rows, and binds one Action string per button. handleDataEvent() reads that Action from the
 * decoded event, checks admin permission again, and opens a child page or runs a reload.
 * statusMessage and statusIsError carry a reload's outcome into the next build() when
 * refreshPage() reopens this same instance.
 */
package com.eltavan.mmoskilltree.pages.admin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.npc.placement.admin.NpcPlacementAdminPages;
import com.eltavan.common.objectives.admin.ProgressionAdminPages;
import com.eltavan.common.util.CommandExecutor;
import com.eltavan.mmoskilltree.config.MobKillXpConfig;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.integration.IntegrationDomain;
import com.eltavan.mmoskilltree.integration.IntegrationRegistry;
import com.eltavan.mmoskilltree.license.EntitlementGate;
import com.eltavan.mmoskilltree.pages.MenuShellFactory;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.awt.Color;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event payloads are decoded by AdminConfigEventData.CODEC, so every client event reaches
 * handleDataEvent as a single Action string.
 */
public class AdminConfigPage extends InteractiveCustomUIPage<AdminConfigPage.AdminConfigEventData> {

    /** A Settings-Menu tile: the button's element id, the action it fires, the i18n keys for
     *  its title/description, its icon, and its accent hex color (painted onto {@code #TileAccent}). */
    private record SectionTile(String id, String action, String titleKey, String descKey,
                               String icon, String accent) {}

    /** Sub-menu tiles: item icon, title and description per tile. A tile whose entitlement
     *  is gated off is collapsed ({@link #collapseUnless}) so it never renders. */
    private static final List<SectionTile> SECTIONS = List.of(
            new SectionTile("#OpenGeneralBtn", "openGeneral", "ui.admin.settings", "ui.admin.tile.general_desc", "Deco_Lever", "#b6c9de"),
            new SectionTile("#OpenCommandsBtn", "openCommands", "ui.admin.command_integration", "ui.admin.tile.commands_desc", "Deco_Inkwell", "#4a9eff"),
            new SectionTile("#OpenLevelingBtn", "openLeveling", "ui.admin.leveling_params", "ui.admin.tile.leveling_desc", "Deco_Book_Pile_Large", "#ffcc4a"),
            new SectionTile("#OpenBoostLimitsBtn", "openBoostLimits", "ui.admin.boost_limits", "ui.admin.tile.boost_limits_desc", "Potion_Mana_Large", "#c47fff"),
            new SectionTile("#OpenRestedXpBtn", "openRestedXp", "ui.admin.restedxp_header", "ui.admin.tile.restedxp_desc", "Furniture_Tavern_Bed", "#4adede"),
            new SectionTile("#OpenHudBtn", "openHud", "ui.admin.hud_section", "ui.admin.tile.hud_desc", "Weapon_Staff_Mithril", "#ff7fcf"),
            new SectionTile("#ProgressionAdminBtn", "progressionAdmin", "ui.admin.progression_admin", "ui.admin.tile.progression_desc", "Objective_Bounty", "#4aff7f"),
            new SectionTile("#NpcPlacementsBtn", "npcPlacements", "ui.admin.npc_placements", "ui.admin.tile.npc_placements_desc", "Furniture_Signpost", "#7fc4ff"),
            new SectionTile("#EditThemesBtn", "editThemes", "ui.admin.edit_themes", "ui.admin.tile.themes_desc", "EditorTool_Paint", "#ffaa4a"));

    /**
     * Editor tiles, painted into #EditorTiles. Each id must name an element in
     * Pages/AdminConfigPage.ui, and each action must equal a case label in handleDataEvent, or the
     * press falls through to the default branch. Three entries (boost templates, white label,
     * presets) are collapsed in build() and checked again in handleDataEvent when their
     * entitlement is off.
     */
    private static final List<SectionTile> EDITORS = List.of(
            new SectionTile("#EditXpBtn", "editXp", "ui.admin.edit_xp", "ui.admin.tile.xp_desc", "Deco_Map", "#ffcc4a"),
            new SectionTile("#EditRewardsBtn", "editRewards", "ui.admin.edit_rewards", "ui.admin.tile.rewards_desc", "Ingredient_Bar_Gold", "#ffd27f"),
            new SectionTile("#EditSkillTreeBtn", "editSkillTree", "ui.admin.edit_skill_tree", "ui.admin.tile.skill_tree_desc", "Plant_Sapling_Oak", "#7fe08a"),
            new SectionTile("#EditTokensBtn", "editTokens", "ui.admin.edit_tokens", "ui.admin.tile.tokens_desc", "Ingredient_Crystal_Yellow", "#ffe066"),
            new SectionTile("#EditMobKillXpBtn", "editMobKillXp", "ui.admin.edit_mob_kill_xp", "ui.admin.tile.mob_kill_xp_desc", "Weapon_Longsword_Iron", "#ff9f4a"),
            new SectionTile("#EditMobDropCmdsBtn", "editMobDropCmds", "ui.admin.edit_mob_drop_cmds", "ui.admin.tile.mob_drop_cmds_desc", "Deco_Bone_Pile", "#e2724f"),
            new SectionTile("#EditItemReqsBtn", "editItemReqs", "ui.admin.edit_item_reqs", "ui.admin.tile.item_reqs_desc", "Armor_Iron_Chest", "#b6c9de"),
            new SectionTile("#EditActionReqsBtn", "editActionReqs", "ui.admin.edit_action_reqs", "ui.admin.tile.action_reqs_desc", "Tool_Pickaxe_Iron", "#8fa8c4"),
            new SectionTile("#EditCustomSkillsBtn", "editCustomSkills", "ui.admin.edit_custom_skills", "ui.admin.tile.custom_skills_desc", "Bench_Arcane", "#4ade9f"),
            new SectionTile("#EditWorldRulesBtn", "editWorldRules", "ui.admin.edit_world_rules", "ui.admin.tile.world_rules_desc", "Portal_Device", "#4adede"),
            new SectionTile("#EditPowerLevelBtn", "editPowerLevel", "ui.admin.edit_power_level", "ui.admin.tile.power_level_desc", "Rock_Gem_Diamond", "#6ec6ff"),
            new SectionTile("#EditModifierClampsBtn", "editModifierClamps", "ui.admin.edit_modifier_clamps", "ui.admin.tile.modifier_clamps_desc", "Armor_Adamantite_Chest", "#ff8a6e"),
            new SectionTile("#EditBoostTemplatesBtn", "editBoostTemplates", "ui.admin.edit_boost_templates", "ui.admin.tile.boost_templates_desc", "Potion_Empty", "#c47fff"),
            new SectionTile("#EditWhiteLabelBtn", "editWhiteLabel", "ui.admin.edit_white_label", "ui.admin.tile.white_label_desc", "Furniture_Outlander_Banner", "#ff7fcf"),
            new SectionTile("#EditPresetsBtn", "editPresets", "ui.admin.edit_presets", "ui.admin.tile.presets_desc", "Recipe_Page", "#a89cff"));

    /** Settings grid: 4 tiles per row, 112 tall per row. The grid height tracks the VISIBLE tile
     *  count so collapsed (entitlement-gated) tiles leave no empty row. */
    private static final int TILES_PER_ROW = 4;
    private static final int TILE_ROW_HEIGHT = 112;

    /** Last action outcome, rendered in the status line. */
    @Nullable
    private Message statusMessage;
    /**
     * Passed to UIUtil.setStatus together with statusMessage; both are reset at the start of every
     * admin action in handleDataEvent, so a new action never shows an old outcome.
     */
    private boolean statusIsError = false;

    /**
     * The lifetime lets the player close the page by dismissing it or through interaction. The
     * codec turns each client event into AdminConfigEventData for handleDataEvent.
     */
    public AdminConfigPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction,
                AdminConfigEventData.CODEC);
    }

    /**
     * Runs on every open of this page, including the reopen done by refreshPage, so all labels,
     * tile collapses and grid heights are recomputed from the current entitlement and integration
     * state each time.
     */
    @Override
    public void build(Ref<EntityStore> ref,
                      UICommandBuilder cmd,
                      UIEventBuilder events,
                      Store<EntityStore> store) {
        cmd.append("Pages/AdminConfigPage.ui");

        Player player = store.getComponent(ref, Player.getComponentType());

        // Non-admins get the layout with #ContentArea hidden. Navigation is still bound so they
        // can go back or close; none of the tile or action buttons are bound.
        if (!PermissionUtil.hasAdminPermission(player)) {
            cmd.set("#PageTitle.TextSpans", Msg.tr("ui.admin.no_permission"));
            cmd.set("#ContentArea.Visible", false);
            bindNavigationEvents(events);
            return;
        }

        // PerfectUtils guard: both the STUN and AGGRO integrations are required.
        IntegrationRegistry integrations = IntegrationRegistry.getInstance();
        // The warning banner appears when either of the two domains has no active integration, not
        // only when both are missing.
        boolean perfectUtilsActive = integrations.hasActiveIntegration(IntegrationDomain.STUN) &&
                integrations.hasActiveIntegration(IntegrationDomain.AGGRO);
        if (!perfectUtilsActive) {
            cmd.set("#PerfectUtilsWarning.Visible", true);
            cmd.set("#PerfectUtilsWarningTitle.TextSpans", Msg.tr("ui.admin.perfect_utils_warning_title"));
            cmd.set("#PerfectUtilsWarningBody.TextSpans", Msg.tr("ui.admin.perfect_utils_warning_body"));
        }

        cmd.set("#PageTitle.TextSpans", Msg.tr("ui.admin.title"));
        cmd.set("#SectionsHeader.TextSpans", Msg.tr("ui.admin.sections"));
        cmd.set("#EditorsHeader.TextSpans", Msg.tr("ui.admin.editors"));
        cmd.set("#ActionsHeader.TextSpans", Msg.tr("ui.admin.actions"));
        cmd.set("#WarningLabel.TextSpans", Msg.tr("ui.admin.reset_warning"));
        cmd.set("#BackButton.Text", Msg.tr("ui.button.back"));
        cmd.set("#HelpBtn.Text", Msg.tr("ui.admin.help"));

        // Tiles are painted before collapseUnless runs, so a gated tile is filled in first and
        // then hidden and shrunk by the later Visible and Anchor settings.
        paintTiles(cmd, SECTIONS);
        paintTiles(cmd, EDITORS);

        cmd.set("#ReloadBtn.Text", Msg.tr("ui.admin.reload"));
        cmd.set("#ReloadLangBtn.Text", Msg.tr("ui.admin.reload_lang"));
        cmd.set("#ReloadDefaultsBtn.Text", Msg.tr("ui.admin.reload_defaults"));
        cmd.set("#AwardBoostBtn.Text", Msg.tr("ui.admin.award_boost"));

        // Collapse entitlement-gated tiles out of the layout; the editor grid's height tracks
        // what's actually shown.
        int editorsShown = EDITORS.size();
        editorsShown -= collapseUnless(cmd, "#EditBoostTemplatesBtn", EntitlementGate.isPermissionBoostsEnabled());
        editorsShown -= collapseUnless(cmd, "#EditWhiteLabelBtn", EntitlementGate.isWhiteLabelEnabled());
        editorsShown -= collapseUnless(cmd, "#EditPresetsBtn", EntitlementGate.isConfigPresetsEnabled());
        setGridHeight(cmd, "#SectionTiles", SECTIONS.size());
        setGridHeight(cmd, "#EditorTiles", editorsShown);

        // statusMessage is null until a reload action sets it, so a fresh page passes null here.
        UIUtil.setStatus(cmd, "#ActionStatus", statusMessage, statusIsError);

        // Bindings go on after all cmd.set calls, and only on the admin path; the no-permission
        // branch above binds navigation alone.
        bindSectionEvents(events);
        bindActionEvents(events);
        bindNavigationEvents(events);
    }

    /** Sets each tile's title, description, accent color and item icon. */
    private static void paintTiles(UICommandBuilder cmd, List<SectionTile> tiles) {
        for (SectionTile tile : tiles) {
            // Selectors are scoped by the tile id, e.g. "#EditXpBtn #TileTitle", so every tile
            // must contain its own #TileTitle, #TileSubtitle, #TileAccent and #TileIcon children.
            cmd.set(tile.id() + " #TileTitle.TextSpans", Msg.tr(tile.titleKey()));
            cmd.set(tile.id() + " #TileSubtitle.TextSpans", Msg.tr(tile.descKey()));
            cmd.set(tile.id() + " #TileAccent.Background", tile.accent());
            UIUtil.setItemIcon(cmd, tile.id() + " #TileIcon", tile.icon(), null);
        }
    }

    /** Hides a gated-off tile and removes it from the layout (anchor to zero); returns 1 when collapsed. */
    private static int collapseUnless(UICommandBuilder cmd, String id, boolean shown) {
        // Returns a count rather than a boolean so build() can subtract it straight from the
        // visible editor total.
        if (shown) {
            return 0;
        }
        // Hiding alone would still leave the tile's slot in the grid. The zero-size anchor removes
        // that slot so the remaining tiles close the gap, matching the reduced row count from
        // setGridHeight.
        cmd.set(id + ".Visible", false);
        Anchor collapsed = new Anchor();
        collapsed.setWidth(Value.of(0));
        collapsed.setHeight(Value.of(0));
        collapsed.setRight(Value.of(0));
        collapsed.setBottom(Value.of(0));
        cmd.setObject(id + ".Anchor", collapsed);
        return 1;
    }

    /** Sizes a tile grid to exactly its visible rows (at least one). */
    private static void setGridHeight(UICommandBuilder cmd, String gridSel, int tileCount) {
        // Ceiling division by TILES_PER_ROW. 15 tiles → (15 + 3) / 4 = 4 rows → 448 high. 9
        // sections → (9 + 3) / 4 = 3 rows → 336. 12 tiles → 15 / 4 = 3 rows → 336. 0 tiles → 0,
        // raised by Math.max to 1 row → 112, so an empty grid still keeps one row of height.
        int rows = Math.max(1, (tileCount + TILES_PER_ROW - 1) / TILES_PER_ROW);
        // A fresh Anchor with only its height set is sent as the grid's whole Anchor object.
        Anchor a = new Anchor();
        a.setHeight(Value.of(rows * TILE_ROW_HEIGHT));
        cmd.setObject(gridSel + ".Anchor", a);
    }

    /** One button binding with its Action per section page. */
    private void bindSectionEvents(UIEventBuilder events) {
        // Section tiles are never collapsed, so every entry in SECTIONS gets a binding.
        for (SectionTile tile : SECTIONS) {
            UIUtil.bindButton(events, tile.id(), tile.action());
        }
    }

    /** Action buttons and editor tiles. Each button sends a distinct Action string handled
     *  in {@link #handleDataEvent}. */
    private void bindActionEvents(UIEventBuilder events) {
        UIUtil.bindButton(events, "#ReloadBtn", "reload");
        UIUtil.bindButton(events, "#ReloadLangBtn", "reloadLang");
        UIUtil.bindButton(events, "#ReloadDefaultsBtn", "reloadDefaults");
        UIUtil.bindButton(events, "#AwardBoostBtn", "awardBoost");
        // Editor bindings are added even for collapsed tiles; handleDataEvent re-checks the gate
        // for those actions instead of relying on the tile being hidden.
        for (SectionTile tile : EDITORS) {
            UIUtil.bindButton(events, tile.id(), tile.action());
        }
        UIUtil.bindButton(events, "#HelpBtn", "help");
    }

    private void bindNavigationEvents(UIEventBuilder events) {
        UIUtil.bindNavigation(events);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull AdminConfigEventData data) {
        // An event with no player, or with a null or empty action, gets an empty update so the
        // client is not left waiting for a reply.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null || data.action == null || data.action.isEmpty()) {
            answer();
            return;
        }

        // close, back and help are handled before the permission check, which lets a non-admin on
        // the no-permission view still leave the page or read help.
        if ("close".equals(data.action)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }
        if ("back".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, MenuShellFactory.getActiveLanding(playerRef));
            return;
        }

        if ("help".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new AdminHelpPage(playerRef));
            return;
        }

        // build() only controls what is shown, so every remaining action checks admin permission
        // again here. A denied player gets a red chat message plus an empty answer.
        if (!PermissionUtil.hasAdminPermission(player)) {
            playerRef.sendMessage(Msg.tr("cmd.no_permission").color(Color.RED));
            answer();
            return;
        }

        // Cleared before the switch so that only the action about to run can set a status line.
        statusMessage = null;
        statusIsError = false;

        switch (data.action) {
            case "openGeneral":
                open(ref, store, player, new AdminGeneralPage(playerRef));
                break;
            case "openCommands":
                open(ref, store, player, new AdminCommandIntegrationPage(playerRef));
                break;
            case "openLeveling":
                open(ref, store, player, new AdminLevelingPage(playerRef));
                break;
            case "openBoostLimits":
                open(ref, store, player, new AdminBoostLimitsPage(playerRef));
                break;
            case "openRestedXp":
                open(ref, store, player, new AdminRestedXpPage(playerRef));
                break;
            case "openHud":
                open(ref, store, player, new AdminHudPage(playerRef));
                break;
            case "progressionAdmin":
                // These helpers report whether a page was opened; on false an empty answer is sent
                // so the client still gets a reply.
                if (!ProgressionAdminPages.open(store, ref, player)) {
                    answer();
                }
                break;
            case "npcPlacements":
                if (!NpcPlacementAdminPages.open(store, ref, player)) {
                    answer();
                }
                break;
            case "editThemes":
                open(ref, store, player, new ThemePickerPage(playerRef));
                break;
            case "reload":
                // Delegates to the /mmoconfig reload command.
                CommandExecutor.executeAsPlayer(playerRef, "mmoconfig reload");
                statusMessage = Msg.tr("ui.admin.status.reloaded");
                refreshPage(ref, store, player);
                break;
            case "reloadLang":
                CommandExecutor.executeAsPlayer(playerRef, "mmoconfig reloadlang");
                statusMessage = Msg.tr("ui.admin.status.lang_reloaded");
                refreshPage(ref, store, player);
                break;
            case "reloadDefaults":
                CommandExecutor.executeAsPlayer(playerRef, "mmoconfig reloaddefaults");
                // The MobKillXp config is reset to defaults explicitly as well.
                MobKillXpConfig.getInstance().reloadDefaults();
                statusMessage = Msg.tr("ui.admin.status.reset_defaults");
                refreshPage(ref, store, player);
                break;
            case "awardBoost":
                open(ref, store, player, new AwardBoostPage(playerRef));
                break;
            case "editXp":
                open(ref, store, player, new XpOverridesPage(playerRef));
                break;
            case "editRewards":
                open(ref, store, player, new CommandRewardsPage(playerRef));
                break;
            case "editSkillTree":
                open(ref, store, player, new SkillTreeOverridesPage(playerRef));
                break;
            case "editTokens":
                open(ref, store, player, new XpTokenOverridesPage(playerRef));
                break;
            case "editMobKillXp":
                open(ref, store, player, new MobKillXpPage(playerRef));
                break;
            case "editMobDropCmds":
                open(ref, store, player, new MobDropCommandsPage(playerRef));
                break;
            case "editBoostTemplates":
                // The entitlement is read again at press time, the same check build() used to
                // collapse this tile. When it is off, the press only gets an empty answer and no
                // page opens.
                if (EntitlementGate.isPermissionBoostsEnabled()) {
                    open(ref, store, player, new BoostTemplateOverridesPage(playerRef));
                } else {
                    answer();
                }
                break;
            case "editWhiteLabel":
                if (EntitlementGate.isWhiteLabelEnabled()) {
                    open(ref, store, player, new WhiteLabelConfigPage(playerRef));
                } else {
                    answer();
                }
                break;
            case "editItemReqs":
                open(ref, store, player, new ItemRequirementsPage(playerRef));
                break;
            case "editActionReqs":
                open(ref, store, player, new ActionRequirementsPage(playerRef));
                break;
            case "editCustomSkills":
                open(ref, store, player, new CustomSkillsPage(playerRef));
                break;
            case "editWorldRules":
                open(ref, store, player, new WorldRulesPage(playerRef));
                break;
            case "editPowerLevel":
                open(ref, store, player, new PowerLevelPage(playerRef));
                break;
            case "editModifierClamps":
                open(ref, store, player, new ModifierClampsPage(playerRef));
                break;
            case "editPresets":
                if (EntitlementGate.isConfigPresetsEnabled()) {
                    open(ref, store, player, new ConfigPresetsPage(playerRef));
                } else {
                    answer();
                }
                break;
            // Unknown or misspelled actions get an empty answer, so a tile whose action does not
            // match a case here does nothing visible.
            default:
                answer();
                break;
        }
    }

    /** Sends an empty update so the client receives an answer to its event. */
    private void answer() {
        // The final false argument is passed to sendUpdate unchanged; the builders are empty, so
        // nothing on screen changes.
        sendUpdate(new UICommandBuilder(), new UIEventBuilder(), false);
    }

    /** Opens a child page. */
    private static void open(Ref<EntityStore> ref, Store<EntityStore> store, Player player,
            InteractiveCustomUIPage<?> page) {
        // Replaces this page with the child page; each child is built fresh with the same
        // playerRef.
        player.getPageManager().openCustomPage(ref, store, page);
    }

    /** Re-opens this page to repaint the status line. */
    private void refreshPage(Ref<EntityStore> ref, Store<EntityStore> store,
                              Player player) {
        // Reopens this same instance rather than a new one, so the statusMessage and statusIsError
        // just set survive into the build() that follows.
        player.getPageManager().openCustomPage(ref, store, this);
    }

    /**
     * action stays null when the event carries no Action key; handleDataEvent treats null and
     * empty alike.
     */
    public static class AdminConfigEventData {
        public String action;

        /**
         * Maps the wire key "Action" onto the action field, with a setter lambda for decoding and
         * a getter for encoding.
         */
        public static final BuilderCodec<AdminConfigEventData> CODEC =
                BuilderCodec.builder(AdminConfigEventData.class, AdminConfigEventData::new)
                        .append(new KeyedCodec<>("Action", Codec.STRING),
                                (d, v, info) -> d.action = v, (d, info) -> d.action).add()
                        .build();
    }
}
