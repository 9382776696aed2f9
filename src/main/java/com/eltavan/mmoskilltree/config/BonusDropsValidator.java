package com.eltavan.mmoskilltree.config;

import com.eltavan.common.factor.FactorRegistry;
import com.eltavan.common.loot.reward.RewardKindRegistry;
import com.eltavan.common.loot.reward.RewardKinds;
import com.eltavan.common.loot.trigger.BonusRowAudit;
import com.eltavan.common.validation.Finding;
import com.eltavan.mmoskilltree.content.gate.GateFactors;
import com.eltavan.mmoskilltree.validation.ValidationChecks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Findings for the bonus-drop table: override entries that could not be read, plus the shared
 * {@link BonusRowAudit} pass over the folded table and its momentless rows.
 */
public final class BonusDropsValidator {

    private BonusDropsValidator() {}

    public static final String DOMAIN = "bonus_drops";

    // An override entry that could not be read.
    public static final String UNREADABLE_ENTRY = "BONUS_DROP_UNREADABLE_ENTRY";

    // The codes handed to the shared row audit.
    public static final String NO_MOMENT = "BONUS_DROP_NO_MOMENT";
    public static final String BAD_PATTERN = "BONUS_DROP_BAD_PATTERN";
    public static final String IMPOSSIBLE_CHANCE = "BONUS_DROP_IMPOSSIBLE_CHANCE";
    public static final String UNKNOWN_FACTOR = "BONUS_DROP_UNKNOWN_FACTOR";
    public static final String NO_LOOT = "BONUS_DROP_NO_LOOT";
    public static final String OVERLAPPING_PATTERN = "BONUS_DROP_OVERLAPPING_PATTERN";

    public static final BonusRowAudit.Codes CODES = new BonusRowAudit.Codes(DOMAIN,
            NO_MOMENT, BAD_PATTERN, IMPOSSIBLE_CHANCE, UNKNOWN_FACTOR, NO_LOOT, OVERLAPPING_PATTERN);

    /**
     * The startup pass, using the shared reward kinds and the gate factor registry.
     */
    @Nonnull
    public static List<Finding> validate() {
        // The startup pass audits against the shared reward kinds and the gate factor registry;
        // audit can be called directly with other registries.
        return audit(RewardKinds.shared(), GateFactors.registry());
    }

    /**
     * Reports every unreadable override entry, then audits the folded table against the given kind and
     * factor registries.
     */
    @Nonnull
    public static List<Finding> audit(@Nullable RewardKindRegistry kinds, @Nullable FactorRegistry factors) {
        List<Finding> findings = new ArrayList<>();

        // Unreadable entries never reach the folded table, so they are reported here, one per entry.
        for (var broken : BonusDropOverridesConfig.getInstance().unreadableEntries().entrySet()) {
            // Each finding is keyed by the unreadable entry's key, and its message embeds the
            // reason text stored for that entry.
            findings.add(Finding.error(DOMAIN, UNREADABLE_ENTRY,
                    "This row does nothing because " + broken.getValue() + ". A row is a When group "
                            + "naming the moment, plus a Loot block.", broken.getKey()));
        }

        BonusDropsConfig cfg = BonusDropsConfig.getInstance();
        // The audit reads the singleton's current table and momentless rows, so it reflects the
        // last fold and has to run after the layers are folded.
        findings.addAll(BonusRowAudit.audit(cfg.table(), cfg.momentlessRows(), CODES,
                kinds, factors,
                loot -> ValidationChecks.fold(DOMAIN, loot)));

        return findings;
    }
}
