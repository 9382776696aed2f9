// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.encounter.validate;

import com.eltavan.common.encounter.asset.EncounterBindingAsset;
import com.eltavan.common.encounter.asset.EncounterBindingConfig;
import com.eltavan.common.encounter.asset.EncounterRuleAsset;
import com.eltavan.common.encounter.asset.EncounterRuleConfig;
import com.eltavan.common.validation.Finding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/** Checks the encounter rows: duplicate bindings or rules, and map markers without an icon. */
public final class EncounterAudit {

    public static final String DOMAIN = "encounter";

    private EncounterAudit() {}

    @Nonnull
    public static List<Finding> auditAll() {
        List<Finding> out = new ArrayList<>();
        Map<String, String> seen = new HashMap<>();
        for (EncounterBindingAsset b : EncounterBindingConfig.getInstance().all()) {
            String other = seen.putIfAbsent(b.getEncounter().toLowerCase(Locale.ROOT), b.getId());
            if (other != null) {
                out.add(Finding.warning(DOMAIN, "DUPLICATE_BINDING", "encounter '" + b.getEncounter()
                        + "' is bound by both '" + other + "' and '" + b.getId() + "'", b.getId()));
            }
            EncounterBindingAsset.Discovery d = b.getDiscovery();
            if (d != null && d.mapMarker() && (d.markerIcon() == null || d.markerIcon().isBlank())) {
                out.add(Finding.warning(DOMAIN, "MARKER_WITHOUT_ICON", "binding '" + b.getId()
                        + "' shows a map marker but names no MarkerIcon", b.getId()));
            }
        }
        seen.clear();
        for (EncounterRuleAsset r : EncounterRuleConfig.getInstance().all()) {
            String other = seen.putIfAbsent(r.getRole().toLowerCase(Locale.ROOT), r.getId());
            if (other != null) {
                out.add(Finding.warning(DOMAIN, "DUPLICATE_RULE", "role '" + r.getRole() + "' has rules '" + other
                        + "' and '" + r.getId() + "'; only the first is used", r.getId()));
            }
        }
        return out;
    }
}
