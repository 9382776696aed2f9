// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.title.page;

import com.eltavan.common.achievement.Achievement;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.objectives.book.BookEvent;
import com.eltavan.common.objectives.runtime.ProgressionDefaults;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.objectives.title.TitleConfig;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.subject.Subject;
import com.eltavan.common.ui.route.Destination;
import com.eltavan.common.ui.route.DestinationContext;
import com.eltavan.common.ui.route.Destinations;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The title picker: the titles the player earned (unlocked title achievements), and "no title"; a click wears one. */
public final class TitlePickerPages {

    private static volatile Supplier<TitlePickerDeps> deps;

    private TitlePickerPages() {}

    public static void deps(@Nullable Supplier<TitlePickerDeps> supplier) {
        deps = supplier;
    }

    @Nonnull
    public static TitlePickerDeps resolvedDeps() {
        Supplier<TitlePickerDeps> s = deps;
        TitlePickerDeps d = s == null ? null : s.get();
        return d != null ? d : TitlePickerDeps.DEFAULT;
    }

    /** The titles the subject earned. */
    @Nonnull
    public static List<Achievement> earned(@Nonnull Subject subject) {
        List<Achievement> out = new ArrayList<>();
        for (Achievement a : TitleConfig.getInstance().titles()) {
            if (ProgressionRuntime.achievements().isUnlocked(subject, a.id())) out.add(a);
        }
        return out;
    }

    /** False when no title is on offer or the player keeps no progress. */
    public static boolean open(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull Player player,
                               @Nullable Destination back) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        if (playerRef == null || !TitleConfig.getInstance().anyOnOffer()
                || ProgressionRuntime.subjects().achievementSubject(store, ref) == null) {
            return false;
        }
        player.getPageManager().openCustomPage(ref, store, new Page(playerRef, back));
        return true;
    }

    static final class Page extends InteractiveCustomUIPage<BookEvent> {
        @Nullable
        private final Destination back;

        Page(@Nonnull PlayerRef playerRef, @Nullable Destination back) {
            super(playerRef, CustomPageLifetime.CanDismiss, BookEvent.CODEC);
            this.back = back;
        }

        @Override
        public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                          @Nonnull Store<EntityStore> store) {
            resolvedDeps().theme().apply(cmd, "Common/Progression/TitlePicker.ui", "#TitleFrame");
            Subject subject = ProgressionRuntime.subjects().achievementSubject(store, ref);
            ZigProgressComponent progress = subject == null ? null : subject.handleAs(ZigProgressComponent.class);
            String worn = progress == null ? null : progress.selectedTitle();
            cmd.clear("#Titles");
            List<Achievement> earned = subject == null ? List.of() : earned(subject);
            cmd.append("#Titles", "Common/Progression/TitleRow.ui");
            cmd.set("#Titles[0] #Name.TextSpans", Message.translation("ziggfreedcommon.progression.titles.none"));
            cmd.set("#Titles[0] #Worn.Visible", worn == null);
            events.addEventBinding(CustomUIEventBindingType.Activating, "#Titles[0]", BookEvent.of("wear", ""), false);
            for (int i = 0; i < earned.size(); i++) {
                Achievement a = earned.get(i);
                String row = "#Titles[" + (i + 1) + "]";
                cmd.append("#Titles", "Common/Progression/TitleRow.ui");
                cmd.set(row + " #Name.TextSpans", a.text() == null ? Message.raw(a.id()) : a.text().titleOr(a.id()));
                cmd.set(row + " #Worn.Visible", a.id().equals(worn));
                events.addEventBinding(CustomUIEventBindingType.Activating, row, BookEvent.of("wear", a.id()), false);
            }
            cmd.set("#BackButton.Visible", back != null);
            if (back != null) {
                events.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton", BookEvent.of("back"), false);
            }
        }

        @Override
        public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                    @Nonnull BookEvent data) {
            switch (data.action()) {
                case "wear" -> {
                    Subject subject = ProgressionRuntime.subjects().achievementSubject(store, ref);
                    ZigProgressComponent progress = subject == null ? null : subject.handleAs(ZigProgressComponent.class);
                    if (progress == null) return;
                    String id = data.id();
                    if (id != null && !id.isEmpty() && !earned(subject).contains(TitleConfig.getInstance().title(id))) return;
                    progress.setSelectedTitle(id);
                    ProgressionDefaults.markDirty(subject);
                    rebuild();
                }
                case "back" -> {
                    Player player = store.getComponent(ref, Player.getComponentType());
                    if (back == null || player == null
                            || !Destinations.open(back, DestinationContext.of(store, ref, player))) close();
                }
                default -> {
                }
            }
        }
    }
}
