// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.hud.settings;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.ui.SettingsUiUtil;
import com.eltavan.common.ui.hud.HudPosition;
import com.eltavan.common.ui.hud.panel.HudPanels;

import javax.annotation.Nonnull;

/** The bar panel's settings: on/off, the vertical edge and the horizontal edge. */
final class HudSettingsPage extends InteractiveCustomUIPage<HudSettingsPage.Data> {

    static final String TEMPLATE = "Pages/ZigHudSettings.ui";
    static final String FRAME = "#HudSettingsFrame";

    HudSettingsPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, Data.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                      @Nonnull Store<EntityStore> store) {
        HudSettingsPages.resolvedDeps().theme().apply(cmd, TEMPLATE, FRAME);
        cmd.set("#Title.TextSpans", Message.translation("ziggfreedcommon.hud.settings.title"));
        SettingsUiUtil.setToggle(cmd, "#EnabledToggle", HudPanels.isEnabled(),
                Message.translation("ziggfreedcommon.hud.settings.on"),
                Message.translation("ziggfreedcommon.hud.settings.off"));
        bind(events, "#EnabledToggle", EventData.of("Action", "toggle"));
        HudPosition pos = HudPanels.position();
        for (HudPosition.AnchorEdge edge : HudPosition.AnchorEdge.values()) {
            String sel = "#Anchor" + edge.name();
            SettingsUiUtil.setTabActive(cmd, sel, edge == pos.getAnchorEdge());
            bind(events, sel, EventData.of("Action", "anchor").append("Value", edge.name()));
        }
        for (HudPosition.HorizontalEdge edge : HudPosition.HorizontalEdge.values()) {
            String sel = "#Align" + edge.name();
            SettingsUiUtil.setTabActive(cmd, sel, edge == pos.getHorizontalEdge());
            bind(events, sel, EventData.of("Action", "align").append("Value", edge.name()));
        }
        bind(events, "#CloseButton", EventData.of("Action", "close"));
    }

    private static void bind(@Nonnull UIEventBuilder events, @Nonnull String sel, @Nonnull EventData data) {
        events.addEventBinding(CustomUIEventBindingType.Activating, sel, data, false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Data data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        if ("close".equals(data.action)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }
        // The audience is asked again: it may have changed since the page opened.
        if (!HudSettingsPages.resolvedDeps().audience().allows(store, ref, player)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }
        HudPosition pos = HudPanels.position();
        try {
            if ("toggle".equals(data.action)) {
                HudPanels.setEnabled(!HudPanels.isEnabled());
            } else if ("anchor".equals(data.action) && data.value != null) {
                HudPanels.setPosition(new HudPosition(HudPosition.AnchorEdge.valueOf(data.value),
                        pos.getHorizontalEdge(), pos.getOffsetX(), pos.getOffsetY()));
            } else if ("align".equals(data.action) && data.value != null) {
                HudPanels.setPosition(new HudPosition(pos.getAnchorEdge(),
                        HudPosition.HorizontalEdge.valueOf(data.value), pos.getOffsetX(), pos.getOffsetY()));
            }
        } catch (IllegalArgumentException ignored) {
            // An unknown edge name changes nothing.
        }
        player.getPageManager().openCustomPage(ref, store, this);
    }

    /** Event payload. */
    static final class Data {
        String action;
        String value;

        static final BuilderCodec<Data> CODEC = BuilderCodec.builder(Data.class, Data::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (d, v, ex) -> d.action = v, (d, ex) -> d.action).add()
                .append(new KeyedCodec<>("Value", Codec.STRING), (d, v, ex) -> d.value = v, (d, ex) -> d.value).add()
                .build();
    }
}
