// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.admin;

import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.npc.placement.asset.NpcPlacementAsset;
import com.eltavan.common.npc.placement.asset.NpcPlacementConfig;
import com.eltavan.common.npc.placement.asset.NpcPlacementOverrides;
import com.eltavan.common.npc.placement.registry.PlacementGate;
import com.eltavan.common.npc.placement.registry.PlacementGates;
import com.eltavan.common.npc.placement.runtime.NpcPlacementReconciler;
import com.eltavan.common.objectives.book.BookEvent;
import com.eltavan.common.cast.WorldEvictors;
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
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The NPC placement admin page: every loaded placement with its state in the viewer's world; a click toggles a
 * placement (through the owner's overrides) and re-sweeps the world.
 */
public final class NpcPlacementAdminPages {

    private static volatile Supplier<NpcPlacementAdminDeps> deps;

    private NpcPlacementAdminPages() {}

    public static void deps(@Nullable Supplier<NpcPlacementAdminDeps> supplier) {
        deps = supplier;
    }

    @Nonnull
    static NpcPlacementAdminDeps resolvedDeps() {
        Supplier<NpcPlacementAdminDeps> s = deps;
        NpcPlacementAdminDeps d = s == null ? null : s.get();
        return d != null ? d : NpcPlacementAdminDeps.DEFAULT;
    }

    /** False when the player may not see the pages. */
    public static boolean open(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull Player player) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        if (playerRef == null || !resolvedDeps().audience().apply(store, ref, player)) return false;
        player.getPageManager().openCustomPage(ref, store, new Page(playerRef));
        return true;
    }

    static final class Page extends InteractiveCustomUIPage<BookEvent> {

        Page(@Nonnull PlayerRef playerRef) {
            super(playerRef, CustomPageLifetime.CanDismiss, BookEvent.CODEC);
        }

        @Override
        public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                          @Nonnull Store<EntityStore> store) {
            resolvedDeps().theme().apply(cmd, "Common/Npc/PlacementAdmin.ui", "#PlacementFrame");
            World world = WorldEvictors.worldOf(store);
            cmd.clear("#Placements");
            List<NpcPlacementAsset> placements = new ArrayList<>(NpcPlacementConfig.getInstance().all().values());
            for (int i = 0; i < placements.size(); i++) {
                NpcPlacementAsset p = placements.get(i);
                String row = "#Placements[" + i + "]";
                cmd.append("#Placements", "Common/Npc/PlacementRow.ui");
                cmd.set(row + " #Name.TextSpans", Message.raw(p.getId()));
                cmd.set(row + " #State.TextSpans", Message.raw(stateOf(p, world, store)));
                events.addEventBinding(CustomUIEventBindingType.Activating, row, BookEvent.of("toggle", p.getId()), false);
            }
            events.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton", BookEvent.of("back"), false);
        }

        @Override
        public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                    @Nonnull BookEvent data) {
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null || !resolvedDeps().audience().apply(store, ref, player)) {
                close();
                return;
            }
            switch (data.action()) {
                case "toggle" -> {
                    NpcPlacementAsset p = NpcPlacementConfig.getInstance().resolve(data.id());
                    if (p == null) return;
                    World world = WorldEvictors.worldOf(store);
                    boolean denied = PlacementGates.decide(new PlacementGate.GateContext(p, world, store)).isDenied();
                    if (NpcPlacementOverrides.getInstance().setEnabled(p.getId(), denied)) {
                        NpcPlacementReconciler.clearDebounce(world);
                        NpcPlacementReconciler.sweep(world, store);
                    }
                    rebuild();
                }
                case "back" -> {
                    if (!resolvedDeps().back().apply(store, ref, player)) close();
                }
                default -> {
                }
            }
        }

        private static String stateOf(NpcPlacementAsset p, World world, Store<EntityStore> store) {
            if (!NpcPlacementReconciler.matchesWorld(p, world)) return "other world";
            PlacementGate.GateVerdict v = PlacementGates.decide(new PlacementGate.GateContext(p, world, store));
            return v.isDenied() ? "denied (" + v.reasonKey() + ")" : "allowed";
        }
    }
}
