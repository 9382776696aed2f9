/*
 * Builds a help screen for one topic. build appends the page layout and fills every title, section
 * heading and body from translation keys under "ui.help." followed by the topic id. It then binds
 * three buttons to events that carry an Action string. When a button fires, the client returns
 * that Action, which DetailEventData.CODEC decodes. handleDataEvent then closes the page, reopens
 * the help hub, or passes the stored action id to AdminHelpPage.navigateToAction. The topic and
 * action ids are set at construction and reused on every rebuild.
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
import com.eltavan.mmoskilltree.i18n.Msg;

import javax.annotation.Nonnull;

/**
 * Detail page that explains a single feature in depth, then offers an "Open Settings" button
 * that opens the real config page.
 *
 * <p>All content is fetched from i18n keys: {@code ui.help.<topicId>.title},
 * {@code ui.help.<topicId>.subtitle}, {@code ui.help.<topicId>.overview},
 * {@code ui.help.<topicId>.how}, {@code ui.help.<topicId>.examples},
 * {@code ui.help.<topicId>.tips}, and {@code ui.help.<topicId>.action} (the settings button label).
 * Section headings use {@code ui.help.section.*} keys.
 */
public class AdminHelpDetailPage extends InteractiveCustomUIPage<AdminHelpDetailPage.DetailEventData> {

    private final PlayerRef playerRef;
    private final String topicId;
    private final String actionId;

    public AdminHelpDetailPage(@Nonnull PlayerRef playerRef,
                               @Nonnull String topicId, @Nonnull String actionId) {
        // The codec passed here is what turns incoming button events into DetailEventData for
        // handleDataEvent.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, DetailEventData.CODEC);
        this.playerRef = playerRef;
        this.topicId = topicId;
        this.actionId = actionId;
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder commandBuilder,
                      UIEventBuilder eventBuilder, Store<EntityStore> store) {
        commandBuilder.append("Pages/AdminHelpDetailPage.ui");

        // For example, topicId "xp_maps" gives keys such as "ui.help.xp_maps.title" and
        // "ui.help.xp_maps.action".
        String prefix = "ui.help." + topicId;

        commandBuilder.set("#PageTitle.TextSpans", Msg.tr(prefix + ".title"));
        commandBuilder.set("#Subtitle.TextSpans", Msg.tr(prefix + ".subtitle"));

        // Section headings come from shared keys that are the same for every topic; only the
        // bodies and the labels on the title and settings button vary by topic.
        commandBuilder.set("#OverviewHeader.TextSpans", Msg.tr("ui.help.section.overview"));
        commandBuilder.set("#OverviewBody.TextSpans", Msg.tr(prefix + ".overview"));

        commandBuilder.set("#HowHeader.TextSpans", Msg.tr("ui.help.section.how"));
        commandBuilder.set("#HowBody.TextSpans", Msg.tr(prefix + ".how"));

        commandBuilder.set("#ExamplesHeader.TextSpans", Msg.tr("ui.help.section.examples"));
        commandBuilder.set("#ExamplesBody.TextSpans", Msg.tr(prefix + ".examples"));

        commandBuilder.set("#TipsHeader.TextSpans", Msg.tr("ui.help.section.tips"));
        commandBuilder.set("#TipsBody.TextSpans", Msg.tr(prefix + ".tips"));

        commandBuilder.set("#BackButton.Text", Msg.tr("ui.help.back_to_guide"));
        commandBuilder.set("#OpenSettingsBtn.Text", Msg.tr(prefix + ".action"));

        // Each binding sends only an "Action" field, and these three values are exactly the cases
        // handleDataEvent switches on.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton", EventData.of("Action", "back"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#OpenSettingsBtn", EventData.of("Action", "openSettings"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Action", "close"), false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull DetailEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());

        // Any Action other than the three bound values falls to the empty default and leaves the
        // page as it is.
        switch (data.action) {
            case "close" -> player.getPageManager().setPage(ref, store, Page.None);
            // Going back builds a new hub page rather than restoring an earlier one, so the hub
            // runs its build again, including its entitlement checks.
            case "back" -> player.getPageManager().openCustomPage(ref, store, new AdminHelpPage(playerRef));
            // The action id comes from construction, not from the event, so this button opens the
            // same page as the settings button on the hub card that led here.
            case "openSettings" -> AdminHelpPage.navigateToAction(player, ref, store, actionId);
            default -> {
            }
        }
    }

    /**
     * Holds the decoded event payload, which here is only the value under the "Action" key.
     */
    public static class DetailEventData {
        public String action;

        public static final BuilderCodec<DetailEventData> CODEC = BuilderCodec.builder(DetailEventData.class, DetailEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (d, v, info) -> d.action = v, (d, info) -> d.action).add()
                .build();
    }
}
