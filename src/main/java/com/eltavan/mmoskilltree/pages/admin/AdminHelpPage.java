/*
 * Shows the admin help hub as a fixed list of cards. Each card pairs a topic id, which selects its
 * translation keys, with an action id, which selects the config page its settings button opens.
 * build appends one card template per entry, skipping entries that EntitlementGate turns off, and
 * binds each card's two buttons. handleDataEvent routes returned events. "close" and "back" are
 * handled directly, "guide" opens AdminHelpDetailPage with the ids carried in the event, and any
 * other value is treated as an action id for navigateToAction. The detail page calls
 * navigateToAction too, so both pages share one mapping from action id to page.
 */
package com.eltavan.mmoskilltree.pages.admin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.objectives.admin.ProgressionAdminPages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.license.EntitlementGate;

import javax.annotation.Nonnull;

/**
 * Admin "Help & Settings" hub.
 *
 * <p>Lists one card per admin capability. Each card fetches its Title and Description
 * from i18n keys, with two buttons: "Learn More" opens {@link AdminHelpDetailPage} for a full guide,
 * and a per-card settings button navigates directly to the real config page — so an admin can
 * read about a feature and immediately configure it.
 */
public class AdminHelpPage extends InteractiveCustomUIPage<AdminHelpPage.HelpEventData> {

    /**
     * Appended into #CardGrid once for each card that passes the entitlement checks.
     */
    private static final String CARD_TEMPLATE = "Pages/HelpCard.ui";

    /**
     * topicId builds keys "ui.help.<topicId>.*". actionId is both the Action sent by the card's
     * settings button and the key navigateToAction switches on. Several cards share "settings" or
     * "progressionAdmin", so they open the same page.
     */
    private record HelpCard(String topicId, String actionId) {}

    /**
     * Array order is the on-screen order. Each actionId needs a matching case in navigateToAction;
     * otherwise its settings button falls to the empty default and does nothing.
     */
    private static final HelpCard[] CARDS = {
        new HelpCard("general_settings", "settings"),
        new HelpCard("leveling", "settings"),
        new HelpCard("xp_maps", "editXp"),
        new HelpCard("skill_tree", "editSkillTree"),
        new HelpCard("command_rewards", "editRewards"),
        new HelpCard("custom_skills", "editCustomSkills"),
        new HelpCard("item_requirements", "editItemReqs"),
        new HelpCard("tool_requirements", "editActionReqs"),
        new HelpCard("mob_kill_xp", "editMobKillXp"),
        new HelpCard("mob_drop_commands", "editMobDropCmds"),
        new HelpCard("xp_boosts", "awardBoost"),
        new HelpCard("boost_templates", "editBoostTemplates"),
        new HelpCard("xp_tokens", "editTokens"),
        new HelpCard("command_integration", "settings"),
        new HelpCard("quests", "progressionAdmin"),
        new HelpCard("achievements", "progressionAdmin"),
        new HelpCard("abilities", "settings"),
        new HelpCard("mastery", "settings"),
        new HelpCard("world_rules", "editWorldRules"),
        new HelpCard("power_level", "editPowerLevel"),
        new HelpCard("hud_layout", "openHud"),
        new HelpCard("themes", "editThemes"),
        new HelpCard("npc_placements", "settings"),
        new HelpCard("config_presets", "editPresets"),
        new HelpCard("content_packs", "settings"),
    };

    private final PlayerRef playerRef;

    public AdminHelpPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, HelpEventData.CODEC);
        this.playerRef = playerRef;
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder commandBuilder,
                      UIEventBuilder eventBuilder, Store<EntityStore> store) {
        commandBuilder.append("Pages/AdminHelpPage.ui");

        commandBuilder.set("#PageTitle.TextSpans", Msg.tr("ui.help.page_title"));
        commandBuilder.set("#Subtitle.TextSpans", Msg.tr("ui.help.page_subtitle"));
        commandBuilder.set("#BackButton.Text", Msg.tr("ui.help.back_to_admin"));

        // cardIndex counts only the cards actually appended, apart from i, because skipped entries
        // add no child to #CardGrid. For example, if boost_templates (i = 11) is skipped,
        // xp_tokens (i = 12) is addressed as #CardGrid[11].
        int cardIndex = 0;
        for (int i = 0; i < CARDS.length; i++) {
            HelpCard card = CARDS[i];
            // The boost templates card is left out when permission boosts are not enabled, and
            // cardIndex is not advanced for it.
            if ("editBoostTemplates".equals(card.actionId) && !EntitlementGate.isPermissionBoostsEnabled()) {
                continue;
            }
            // The Config Presets card is hidden when config presets are not enabled.
            if ("editPresets".equals(card.actionId) && !EntitlementGate.isConfigPresetsEnabled()) {
                continue;
            }
            // The selector built next must point at the child just appended, which is why
            // cardIndex is read before it is incremented.
            commandBuilder.append("#CardGrid", CARD_TEMPLATE);
            String sel = "#CardGrid[" + cardIndex + "]";
            cardIndex++;

            // The hub uses the ".card_desc" key for its short text, while the detail page uses
            // ".subtitle" and the section keys for the same topic.
            String prefix = "ui.help." + card.topicId;
            commandBuilder.set(sel + " #CardTitle.TextSpans", Msg.tr(prefix + ".title"));
            commandBuilder.set(sel + " #CardDesc.TextSpans", Msg.tr(prefix + ".card_desc"));
            commandBuilder.set(sel + " #CardGuide.Text", Msg.tr("ui.help.learn_more"));
            commandBuilder.set(sel + " #CardSettings.Text", Msg.tr(prefix + ".action"));

            // "Learn more" — open the detail page.
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, sel + " #CardGuide",
                    EventData.of("Action", "guide").append("TopicId", card.topicId).append("ActionId", card.actionId), false);

            // Settings button — navigate directly to the real config page.
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, sel + " #CardSettings",
                    EventData.of("Action", card.actionId), false);
        }

        // These two bindings are added once, outside the loop, so they exist even when every card
        // is filtered out.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton", EventData.of("Action", "back"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Action", "close"), false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull HelpEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());

        // The reserved values "close", "back" and "guide" are checked before anything else, so no
        // card actionId can use those names and still reach navigateToAction.
        if ("close".equals(data.action)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }
        if ("back".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new AdminConfigPage(playerRef));
            return;
        }
        // Only "Learn More" events carry TopicId and ActionId. If either is missing, control falls
        // through to navigateToAction with "guide", which matches no case and changes nothing.
        if ("guide".equals(data.action) && data.topicId != null && data.actionId != null) {
            player.getPageManager().openCustomPage(ref, store,
                    new AdminHelpDetailPage(playerRef, data.topicId, data.actionId));
            return;
        }

        // A settings button sends its card's actionId as the Action itself, so the value passes
        // straight through as the navigation key.
        navigateToAction(player, ref, store, data.action);
    }

    /** Open the real admin config page for a card's primary action. */
    static void navigateToAction(Player player, Ref<EntityStore> ref, Store<EntityStore> store, String actionId) {
        // The PlayerRef is looked up from the store because this static method has no page
        // instance; it is also called from AdminHelpDetailPage. If the lookup gives null, no page
        // is opened and the current one stays shown.
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        if (playerRef == null) return;

        // Each case opens a new page for this player; an unrecognised id reaches the empty default
        // and nothing changes.
        switch (actionId) {
            case "settings" -> player.getPageManager().openCustomPage(ref, store, new AdminConfigPage(playerRef));
            case "editXp" -> player.getPageManager().openCustomPage(ref, store, new XpOverridesPage(playerRef));
            case "editSkillTree" -> player.getPageManager().openCustomPage(ref, store, new SkillTreeOverridesPage(playerRef));
            case "editRewards" -> player.getPageManager().openCustomPage(ref, store, new CommandRewardsPage(playerRef));
            case "editCustomSkills" -> player.getPageManager().openCustomPage(ref, store, new CustomSkillsPage(playerRef));
            case "editItemReqs" -> player.getPageManager().openCustomPage(ref, store, new ItemRequirementsPage(playerRef));
            case "editActionReqs" -> player.getPageManager().openCustomPage(ref, store, new ActionRequirementsPage(playerRef));
            case "editMobKillXp" -> player.getPageManager().openCustomPage(ref, store, new MobKillXpPage(playerRef));
            case "editMobDropCmds" -> player.getPageManager().openCustomPage(ref, store, new MobDropCommandsPage(playerRef));
            case "awardBoost" -> player.getPageManager().openCustomPage(ref, store, new AwardBoostPage(playerRef));
            case "editBoostTemplates" -> player.getPageManager().openCustomPage(ref, store, new BoostTemplateOverridesPage(playerRef));
            case "editTokens" -> player.getPageManager().openCustomPage(ref, store, new XpTokenOverridesPage(playerRef));
            case "editWorldRules" -> player.getPageManager().openCustomPage(ref, store, new WorldRulesPage(playerRef));
            case "editPowerLevel" -> player.getPageManager().openCustomPage(ref, store, new PowerLevelPage(playerRef));
            case "openHud" -> player.getPageManager().openCustomPage(ref, store, new AdminHudPage(playerRef));
            case "editThemes" -> player.getPageManager().openCustomPage(ref, store, new ThemePickerPage(playerRef));
            // The entitlement is checked again at navigation time, since callers pass an action id
            // directly. When presets are disabled, this case opens nothing.
            case "editPresets" -> { if (EntitlementGate.isConfigPresetsEnabled()) player.getPageManager().openCustomPage(ref, store, new ConfigPresetsPage(playerRef)); }
            // When ProgressionAdminPages.open returns false, the general AdminConfigPage opens
            // instead, so the button still leads somewhere.
            case "progressionAdmin" -> { if (!ProgressionAdminPages.open(store, ref, player)) {
                player.getPageManager().openCustomPage(ref, store, new AdminConfigPage(playerRef));
            }}
            default -> {
            }
        }
    }

    /**
     * Decodes the "Action", "TopicId" and "ActionId" keys. Settings, back and close events send
     * only "Action", which is why handleDataEvent checks the other two before opening a detail
     * page.
     */
    public static class HelpEventData {
        public String action;
        public String topicId;
        public String actionId;

        public static final BuilderCodec<HelpEventData> CODEC = BuilderCodec.builder(HelpEventData.class, HelpEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (d, v, info) -> d.action = v, (d, info) -> d.action).add()
                .append(new KeyedCodec<>("TopicId", Codec.STRING), (d, v, info) -> d.topicId = v, (d, info) -> d.topicId).add()
                .append(new KeyedCodec<>("ActionId", Codec.STRING), (d, v, info) -> d.actionId = v, (d, info) -> d.actionId).add()
                .build();
    }
}
