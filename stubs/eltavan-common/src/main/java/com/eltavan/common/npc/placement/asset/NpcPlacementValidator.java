// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.asset;

import com.eltavan.common.validation.Finding;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/** The shared checks of placement content: an id, a known role, a world match and an anchor. */
public final class NpcPlacementValidator {

    private static final String DOMAIN = "placement";

    private NpcPlacementValidator() {}

    @Nonnull
    public static List<Finding> audit(@Nonnull Collection<NpcPlacementAsset> placements) {
        List<Finding> out = new ArrayList<>();
        for (NpcPlacementAsset p : placements) {
            if (p == null) continue;
            String id = p.getId();
            if (id == null || id.isBlank()) {
                out.add(Finding.error(DOMAIN, "PLACEMENT_WITHOUT_ID", "A placement has no id, so it is never placed",
                        null));
                continue;
            }
            String role = p.getRole();
            if (role == null || role.isBlank()) {
                out.add(Finding.error(DOMAIN, "PLACEMENT_WITHOUT_ROLE", "Placement '" + id + "' names no Role", id));
            } else if (!NPCPlugin.get().hasRoleName(role.trim())) {
                out.add(Finding.error(DOMAIN, "UNKNOWN_ROLE", "Placement '" + id + "' names role '" + role
                        + "', which this server does not know", id));
            }
            String[] match = p.getWhere() == null ? null : p.getWhere().getMatch();
            if (match == null || match.length == 0) {
                out.add(Finding.warning(DOMAIN, "NO_WORLD_MATCH", "Placement '" + id
                        + "' has no Where.Match, so it stands in no world", id));
            }
            NpcPlacementAsset.Anchor anchor = p.getAnchor();
            if (anchor == null || anchor.getCoords() == null && anchor.getStructure() == null) {
                out.add(Finding.error(DOMAIN, "NO_ANCHOR", "Placement '" + id
                        + "' has no Anchor.Coords or Anchor.Structure, so it has nowhere to stand", id));
            }
        }
        return out;
    }
}
