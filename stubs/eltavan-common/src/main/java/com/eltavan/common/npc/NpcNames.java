// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc;

import com.eltavan.common.npc.placement.asset.NpcPlacementAsset;
import com.eltavan.common.npc.placement.asset.NpcPlacementConfig;
import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nullable;

/** The display name of an npc id: a declared identity's Name, else a placement's; null when none is authored. */
public final class NpcNames {

    private NpcNames() {}

    @Nullable
    public static Message nameFor(@Nullable String npcId) {
        if (npcId == null || npcId.isBlank()) return null;
        String name = nameOf(NpcIdentityConfig.getInstance().resolve(npcId.trim()));
        if (name == null) {
            for (NpcPlacementAsset p : NpcPlacementConfig.getInstance().all().values()) {
                String own = NpcIdentities.npcIdOf(p);
                if (own != null && own.equalsIgnoreCase(npcId.trim())) {
                    name = nameOf(p.getIdentity());
                    if (name != null) break;
                }
            }
        }
        return name == null ? null : Message.raw(name);
    }

    @Nullable
    private static String nameOf(@Nullable NpcPlacementAsset.Identity identity) {
        String n = identity == null ? null : identity.getName();
        return n == null || n.isBlank() ? null : n.trim();
    }
}
