// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc;

import com.eltavan.common.npc.placement.asset.NpcPlacementAsset;
import com.eltavan.common.npc.placement.asset.NpcPlacementConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Who each NPC is: a placement's npc id (its {@code Identity.NpcId}, else the placement id), the ids it also
 * answers to (its aliases), and the npc ids declared through placements and {@link NpcIdentityConfig}.
 */
public final class NpcIdentities {

    private NpcIdentities() {}

    /** The npc id of a loaded placement, or null when no such placement is loaded. */
    @Nullable
    public static String npcIdOfPlacement(@Nullable String placementId) {
        NpcPlacementAsset p = NpcPlacementConfig.getInstance().resolve(placementId);
        return p == null ? null : npcIdOf(p);
    }

    /** The ids of the placements whose npc id is this one. */
    @Nonnull
    public static List<String> placementsForNpcId(@Nullable String npcId) {
        List<String> out = new ArrayList<>();
        if (npcId == null || npcId.isBlank()) return out;
        for (NpcPlacementAsset p : NpcPlacementConfig.getInstance().all().values()) {
            String own = npcIdOf(p);
            if (own != null && own.equalsIgnoreCase(npcId.trim())) out.add(p.getId());
        }
        return out;
    }

    /** Every npc id placements or the identity config declare. */
    @Nonnull
    public static Set<String> allDeclaredNpcIds() {
        Set<String> out = new LinkedHashSet<>();
        for (NpcPlacementAsset p : NpcPlacementConfig.getInstance().all().values()) {
            String id = npcIdOf(p);
            if (id != null) out.add(id);
        }
        for (Map.Entry<String, NpcPlacementAsset.Identity> e : NpcIdentityConfig.getInstance().all().entrySet()) {
            String id = e.getValue().getNpcId();
            out.add(id != null && !id.isBlank() ? id.trim() : e.getKey());
        }
        return out;
    }

    /** The ids an NPC answers to: its own npc id and every alias declared for it (lower-cased, own id first). */
    @Nonnull
    public static Set<String> answerSetForPrimary(@Nullable String npcId) {
        Set<String> out = new LinkedHashSet<>();
        if (npcId == null || npcId.isBlank()) return out;
        String primary = npcId.trim();
        out.add(primary.toLowerCase(Locale.ROOT));
        for (NpcPlacementAsset p : NpcPlacementConfig.getInstance().all().values()) {
            String own = npcIdOf(p);
            if (own != null && own.equalsIgnoreCase(primary)) addAliases(out, p.getIdentity());
        }
        NpcPlacementAsset.Identity declared = NpcIdentityConfig.getInstance().resolve(primary);
        if (declared != null) addAliases(out, declared);
        return out;
    }

    /** Whether the NPC with this primary id answers to {@code id} (its own id or an alias). */
    public static boolean primaryAnswersTo(@Nullable String npcId, @Nullable String id) {
        return id != null && answerSetForPrimary(npcId).contains(id.trim().toLowerCase(Locale.ROOT));
    }

    /** Whether a placement with this id (or npc id) was refused by a mod gate, so content naming it is not wrong. */
    public static boolean modGateRefusedNpcId(@Nullable String npcId) {
        if (npcId == null || npcId.isBlank()) return false;
        String key = npcId.trim().toLowerCase(Locale.ROOT);
        return NpcPlacementConfig.getInstance().modGateRefused().containsKey(key)
                || NpcIdentityConfig.getInstance().modGateRefused().containsKey(key);
    }

    @Nullable
    static String npcIdOf(@Nonnull NpcPlacementAsset p) {
        NpcPlacementAsset.Identity identity = p.getIdentity();
        if (identity != null && identity.getNpcId() != null && !identity.getNpcId().isBlank()) {
            return identity.getNpcId().trim();
        }
        return p.getId();
    }

    private static void addAliases(Set<String> out, @Nullable NpcPlacementAsset.Identity identity) {
        String[] aliases = identity == null ? null : identity.getAliases();
        if (aliases == null) return;
        for (String a : aliases) if (a != null && !a.isBlank()) out.add(a.trim().toLowerCase(Locale.ROOT));
    }
}
