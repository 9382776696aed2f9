// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.anchor;

import com.eltavan.common.npc.placement.runtime.NpcPlacementLedger;
import com.eltavan.common.npc.placement.runtime.NpcPlacementService;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/** Lists the placement entities resident right now in a world: each ledger row whose entity is loaded. */
public final class PlacementMarkerSystem {

    private PlacementMarkerSystem() {}

    @Nonnull
    public static List<String> scanLive(@Nonnull World world, @Nonnull Store<EntityStore> store) {
        List<String> lines = new ArrayList<>();
        String worldName = NpcPlacementService.worldName(world);
        for (NpcPlacementLedger.Row row : NpcPlacementLedger.getInstance().rowsInWorld(worldName)) {
            Ref<EntityStore> ref = world.getEntityStore().getRefFromUUID(row.uuid());
            if (ref == null || !ref.isValid()) continue;
            TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
            String where = t == null ? "?" : String.format(Locale.ROOT, "(%.1f, %.1f, %.1f)",
                    t.getPosition().x, t.getPosition().y, t.getPosition().z);
            lines.add(row.placementId() + " " + row.anchorKey() + " @ " + where + " uuid=" + row.uuid());
        }
        return lines;
    }
}
