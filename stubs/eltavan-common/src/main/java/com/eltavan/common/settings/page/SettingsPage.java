// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.settings.page;

import com.eltavan.common.ui.SettingsUiUtil;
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

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The shared Settings screen: every {@link ZigSettings} section the viewer is offered, one row per setting. A
 * toggle row flips on click; a choice row steps to the next option.
 */
final class SettingsPage extends InteractiveCustomUIPage<SettingsPage.Data> {

    static final String TEMPLATE = "Pages/ZigSettings.ui";
    static final String SECTION_TEMPLATE = "Pages/ZigSettingsSection.ui";
    static final String ROW_TEMPLATE = "Pages/ZigSettingsRow.ui";

    SettingsPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, Data.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                      @Nonnull Store<EntityStore> store) {
        SettingsViewer viewer = viewer(ref, store);
        cmd.append(TEMPLATE);
        cmd.set("#Title.TextSpans", Message.translation("ziggfreedcommon.settings.title"));
        int s = 0;
        for (SettingsSection section : ZigSettings.sections()) {
            List<SettingsRow> rows = section.rows().stream().filter(r -> r.offered().test(viewer)).toList();
            if (rows.isEmpty()) continue;
            String sectionSel = "#Sections[" + s++ + "]";
            cmd.append("#Sections", SECTION_TEMPLATE);
            cmd.set(sectionSel + " #SectionTitle.TextSpans", section.title());
            int r = 0;
            for (SettingsRow row : rows) {
                String rowSel = sectionSel + " #Rows[" + r++ + "]";
                cmd.append(sectionSel + " #Rows", ROW_TEMPLATE);
                cmd.set(rowSel + " #Label.TextSpans", row.label());
                if (row.description() != null) cmd.set(rowSel + " #Description.TextSpans", row.description());
                if (row.toggle() != null) {
                    SettingsUiUtil.setToggle(cmd, rowSel + " #Value", row.toggle().on(viewer),
                            Message.translation("ziggfreedcommon.settings.on"),
                            Message.translation("ziggfreedcommon.settings.off"));
                } else if (row.choice() != null) {
                    cmd.set(rowSel + " #Value.TextSpans", Message.raw(labelOf(row.choice(), viewer)));
                }
                events.addEventBinding(CustomUIEventBindingType.Activating, rowSel + " #Value",
                        EventData.of("Row", row.id()), false);
            }
        }
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Row", "close"), false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Data data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        if ("close".equals(data.row)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }
        SettingsViewer viewer = viewer(ref, store);
        SettingsRow row = data.row == null ? null : ZigSettings.row(data.row);
        if (row != null && row.offered().test(viewer)) {
            if (row.toggle() != null) {
                row.toggle().set(viewer, !row.toggle().on(viewer));
            } else if (row.choice() != null) {
                List<SettingsOption> options = row.choice().options(viewer);
                if (!options.isEmpty()) {
                    String current = row.choice().value(viewer);
                    int at = 0;
                    for (int i = 0; i < options.size(); i++) if (options.get(i).value().equals(current)) at = i;
                    row.choice().set(viewer, options.get((at + 1) % options.size()).value());
                }
            }
        }
        player.getPageManager().openCustomPage(ref, store, this);
    }

    private SettingsViewer viewer(Ref<EntityStore> ref, Store<EntityStore> store) {
        return new SettingsViewer(store, ref, store.getComponent(ref, Player.getComponentType()),
                store.getComponent(ref, PlayerRef.getComponentType()));
    }

    private static String labelOf(SettingsRow.Choice choice, SettingsViewer viewer) {
        String value = choice.value(viewer);
        for (SettingsOption o : choice.options(viewer)) if (o.value().equals(value)) return o.label().toString();
        return value;
    }

    /** Event payload: the clicked row id (or {@code close}). */
    static final class Data {
        String row;

        static final BuilderCodec<Data> CODEC = BuilderCodec.builder(Data.class, Data::new)
                .append(new KeyedCodec<>("Row", Codec.STRING), (d, v) -> d.row = v, d -> d.row).add()
                .build();
    }
}
