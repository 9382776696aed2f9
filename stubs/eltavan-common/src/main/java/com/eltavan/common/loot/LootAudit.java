// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot;

import com.eltavan.common.loot.reward.RewardKindRegistry;
import com.eltavan.common.loot.reward.RewardKinds;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.validation.Finding;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Checks loot blocks and the shared loot tables: empty loot, unknown tables, empty rolls, unpayable rewards. */
public final class LootAudit {

    public static final String DOMAIN = "lootable";

    private LootAudit() {}

    /** Every loaded shared loot table. */
    @Nonnull
    public static List<Finding> auditAll() {
        List<Finding> out = new ArrayList<>();
        for (Map.Entry<String, LootableAsset> e : LootableAsset.tables().entrySet()) {
            out.addAll(audit(e.getValue().loot(), RewardKinds.shared(), DOMAIN, e.getValue().getId()));
        }
        return out;
    }

    /** One loot block. */
    @Nonnull
    public static List<Finding> audit(@Nonnull LootRef loot, @Nullable RewardKindRegistry kinds, @Nonnull String domain,
                                      @Nonnull String sourceId) {
        List<Finding> out = new ArrayList<>();
        if (loot.isEmpty()) {
            out.add(Finding.warning(domain, "EMPTY_LOOT", "'" + sourceId + "' has no Lootables and no Rolls", sourceId));
            return out;
        }
        Map<String, LootableAsset> tables = LootableAsset.tables();
        for (String id : loot.lootables()) {
            if (!tables.containsKey(id.toLowerCase(Locale.ROOT))) {
                out.add(Finding.error(domain, "UNKNOWN_LOOTABLE", "'" + sourceId + "' names loot table '" + id
                        + "', which is not loaded", sourceId));
            }
        }
        int i = 0;
        for (Roll roll : loot.rolls()) {
            i++;
            String label = roll.id() != null ? roll.id() : "roll " + i;
            LootGrants g = roll.grants();
            if (g.isEmpty()) {
                out.add(Finding.warning(domain, "EMPTY_ROLL", "'" + sourceId + "' " + label + " grants nothing", sourceId));
            }
            for (LootGrants.Item item : g.items()) {
                if (item.item() == null || item.item().isBlank()) {
                    out.add(Finding.error(domain, "ITEM_WITHOUT_ID", "'" + sourceId + "' " + label
                            + " has an item grant without an Item", sourceId));
                }
            }
            if (kinds != null) {
                for (RewardSpec r : g.rewards()) {
                    if (!kinds.isRegistered(r.kind())) {
                        out.add(Finding.warning(domain, "UNKNOWN_REWARD_KIND", "'" + sourceId + "' " + label
                                + " grants a '" + r.kind() + "' reward, which nothing pays", sourceId));
                    }
                }
            }
        }
        return out;
    }
}
