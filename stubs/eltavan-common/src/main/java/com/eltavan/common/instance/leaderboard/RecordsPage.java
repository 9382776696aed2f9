// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.instance.leaderboard;

import com.eltavan.common.instance.leaderboard.statboard.StatBoard;
import com.eltavan.common.instance.leaderboard.statboard.StatSectionConfig;
import com.eltavan.common.instance.leaderboard.statboard.StatSplit;
import com.eltavan.common.i18n.Msg;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The records page: per section, the top players on each ranked column, either as a total or for one thing of the
 * split (picked from the filter, which lists only the things the viewer may see).
 */
final class RecordsPage extends InteractiveCustomUIPage<RecordsPage.Data> {

    static final String TEMPLATE = "Common/Records/RecordsPage.ui";
    static final String SECTION_TEMPLATE = "Common/Records/RecordsSection.ui";
    static final String ROW_TEMPLATE = "Common/Records/RecordsRow.ui";
    static final String FILTER_TEMPLATE = "Common/Records/RecordsFilter.ui";
    static final int TOP = 10;

    @Nullable
    private String thing;

    RecordsPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, Data.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                      @Nonnull Store<EntityStore> store) {
        cmd.append(TEMPLATE);
        cmd.set("#Title.TextSpans", Msg.key("ziggfreedcommon.records.title"));
        int s = 0;
        for (Map.Entry<String, StatSplit> e : StatSectionConfig.getInstance().splits().entrySet()) {
            StatSplit split = e.getValue();
            String sec = "#Sections[" + s++ + "]";
            cmd.append("#Sections", SECTION_TEMPLATE);
            cmd.set(sec + " #SectionTitle.TextSpans", thing == null ? split.totalLabel() : nameOf(split, thing));
            List<String> filters = new ArrayList<>();
            filters.add(null);
            cmd.append(sec + " #Filters", FILTER_TEMPLATE);
            cmd.set(sec + " #Filters[0].Text", split.allLabel());
            for (StatSplit.Group group : split.groups()) {
                for (StatSplit.Thing t : group.things()) {
                    if (!split.visibleTo(playerRef, t.id())) continue;
                    String f = sec + " #Filters[" + filters.size() + "]";
                    filters.add(t.id());
                    cmd.append(sec + " #Filters", FILTER_TEMPLATE);
                    cmd.set(f + ".Text", t.name());
                }
            }
            for (int i = 0; i < filters.size(); i++) {
                EventData data = EventData.of("Action", "thing");
                if (filters.get(i) != null) data = data.append("Id", filters.get(i));
                events.addEventBinding(CustomUIEventBindingType.Activating, sec + " #Filters[" + i + "]", data, false);
            }
            List<StatSplit.Column> columns = split.columns(true);
            if (columns.isEmpty()) continue;
            StatSplit.Column column = columns.get(0);
            cmd.set(sec + " #Header.TextSpans", column.header());
            List<StatBoard.Entry> ranked = StatBoard.ranked(StatBoard.key(column.stat(), thing));
            for (int i = 0; i < Math.min(TOP, ranked.size()); i++) {
                StatBoard.Entry entry = ranked.get(i);
                String row = sec + " #Rows[" + i + "]";
                cmd.append(sec + " #Rows", ROW_TEMPLATE);
                cmd.set(row + " #Rank.Text", Integer.toString(i + 1));
                cmd.set(row + " #Name.Text", entry.name());
                cmd.set(row + " #Value.TextSpans", Msg.num(entry.value()));
                cmd.set(row + ".Background", entry.player().equals(playerRef.getUuid()) ? "#1f3347" : "#00000000");
            }
        }
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Action", "close"), false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Data data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        if ("close".equals(data.action)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }
        if ("thing".equals(data.action)) thing = data.id;
        rebuild();
    }

    @Nonnull
    private static com.hypixel.hytale.server.core.Message nameOf(@Nonnull StatSplit split, @Nonnull String thingId) {
        for (StatSplit.Group g : split.groups()) {
            for (StatSplit.Thing t : g.things()) if (t.id().equals(thingId)) return t.name();
        }
        return Msg.raw(thingId);
    }

    static final class Data {
        String action;
        String id;

        static final BuilderCodec<Data> CODEC = BuilderCodec.builder(Data.class, Data::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action).add()
                .append(new KeyedCodec<>("Id", Codec.STRING, false), (d, v) -> d.id = v, d -> d.id).add()
                .build();
    }
}
