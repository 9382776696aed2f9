// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.admin;

import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.objectives.book.BookEvent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The progression admin page: one row per registered {@link SystemSwitch}, each toggled on click. */
public final class ProgressionAdminPages {

    private static volatile Supplier<ProgressionAdminDeps> deps;

    private ProgressionAdminPages() {}

    public static void deps(@Nullable Supplier<ProgressionAdminDeps> supplier) {
        deps = supplier;
    }

    @Nullable
    private static ProgressionAdminDeps resolved() {
        Supplier<ProgressionAdminDeps> s = deps;
        return s == null ? null : s.get();
    }

    /** False when no host installed deps, the player may not open it, or no switch is registered. */
    public static boolean open(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull Player player) {
        ProgressionAdminDeps d = resolved();
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        if (d == null || playerRef == null || SystemSwitches.all().isEmpty() || !d.audience().allows(store, ref, player)) {
            return false;
        }
        player.getPageManager().openCustomPage(ref, store, new Page(playerRef, d));
        return true;
    }

    static final class Page extends InteractiveCustomUIPage<BookEvent> {
        private final ProgressionAdminDeps deps;

        Page(@Nonnull PlayerRef playerRef, @Nonnull ProgressionAdminDeps deps) {
            super(playerRef, CustomPageLifetime.CanDismiss, BookEvent.CODEC);
            this.deps = deps;
        }

        @Override
        public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                          @Nonnull Store<EntityStore> store) {
            deps.theme().apply(cmd, "Common/Progression/ProgressionAdmin.ui", "#AdminFrame");
            cmd.clear("#Switches");
            List<SystemSwitch> all = SystemSwitches.all();
            for (int i = 0; i < all.size(); i++) {
                SystemSwitch s = all.get(i);
                String row = "#Switches[" + i + "]";
                cmd.append("#Switches", "Common/Progression/SystemSwitchRow.ui");
                cmd.set(row + " #Label.TextSpans", s.label());
                cmd.set(row + " #Hint.TextSpans", s.hint());
                cmd.set(row + " #Toggle.Value", s.isOn());
                events.addEventBinding(CustomUIEventBindingType.Activating, row + " #Toggle",
                        BookEvent.of("toggle", s.id()), false);
            }
            events.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton", BookEvent.of("back"), false);
        }

        @Override
        public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                    @Nonnull BookEvent data) {
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null || !deps.audience().allows(store, ref, player)) return;
            switch (data.action()) {
                case "toggle" -> {
                    SystemSwitch s = SystemSwitches.byId(data.id());
                    if (s == null) return;
                    s.set(!s.isOn());
                    rebuild();
                }
                case "back" -> {
                    if (!deps.back().open(store, ref, player)) close();
                }
                default -> {
                }
            }
        }
    }
}
