// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc;

import com.eltavan.common.asset.AbstractKeyedAssetConfig;
import com.eltavan.common.npc.placement.asset.NpcPlacementAsset;
import com.eltavan.common.validation.Finding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * NPC identities declared apart from any placement (an NPC another mod stands up), by npc id: the ids it also
 * answers to and its display name.
 */
public final class NpcIdentityConfig extends AbstractKeyedAssetConfig<NpcPlacementAsset.Identity> {

    private static final NpcIdentityConfig INSTANCE = new NpcIdentityConfig();

    private NpcIdentityConfig() {}

    @Nonnull
    public static NpcIdentityConfig getInstance() {
        return INSTANCE;
    }

    /** Findings for identities without an npc id and for an alias two NPCs (or an NPC's own id) claim. */
    @Nonnull
    public List<Finding> audit() {
        List<Finding> out = new ArrayList<>();
        Map<String, String> aliasOwner = new HashMap<>();
        for (Map.Entry<String, NpcPlacementAsset.Identity> e : all().entrySet()) {
            NpcPlacementAsset.Identity identity = e.getValue();
            String npcId = identity.getNpcId() != null && !identity.getNpcId().isBlank()
                    ? identity.getNpcId().trim() : e.getKey();
            String[] aliases = identity.getAliases();
            if (aliases == null) continue;
            for (String alias : aliases) {
                if (alias == null || alias.isBlank()) continue;
                String key = alias.trim().toLowerCase(Locale.ROOT);
                if (all().containsKey(key) && !key.equalsIgnoreCase(npcId)) {
                    out.add(Finding.warning("identity", "ALIAS_IS_NPC_ID", "NPC '" + npcId + "' answers to '" + alias
                            + "', which is the id of another declared NPC", npcId));
                }
                String other = aliasOwner.putIfAbsent(key, npcId);
                if (other != null && !other.equalsIgnoreCase(npcId)) {
                    out.add(Finding.warning("identity", "SHARED_ALIAS", "NPCs '" + other + "' and '" + npcId
                            + "' both answer to '" + alias + "'", npcId));
                }
            }
        }
        return out;
    }
}
