/*
 * Checks free-text tag strings against what the loaded assets declare. validate gathers every
 * xp-map routing key that starts with "tag:" (trimmed) and the declared Hit and MmoAbility tag
 * sets, then passes them to the pure decide step. decide reports each routed tag missing from the
 * case-folded Hit set as info, and each declared ability tag with no loaded ability as a warning.
 * Any throwable during gathering is logged and yields no findings.
 */
package com.eltavan.mmoskilltree.config;

import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.eltavan.common.damage.HitTags;
import com.eltavan.common.validation.Finding;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Catalog-validation bridge for the two {@code Tags} vocabularies: the {@code Hit} routing tags used by xp-map
 * {@code tag:} keys, and the {@code MmoAbility} tag that credits hits to an ability. Both are free strings, so a typo
 * silently routes nothing.
 *
 * <p>A routed {@code tag:} key no loaded interaction declares is reported as info (compared case-insensitively); an
 * {@code MmoAbility} tag naming no loaded ability is reported as a warning.
 */
public final class HitTagValidator {

    /**
     * Domain and finding codes attached to every finding this class emits.
     */
    public static final String DOMAIN = "hit_tag";
    public static final String UNKNOWN_HIT_TAG = "UNKNOWN_HIT_TAG";
    public static final String UNKNOWN_ABILITY_TAG = "UNKNOWN_ABILITY_TAG";

    private HitTagValidator() {
    }

    /** One routed {@code tag:} row. */
    public record RoutedTag(@Nonnull String skillId, @Nonnull String tag) {
    }

    @Nonnull
    public static List<Finding> decide(@Nonnull List<RoutedTag> routed,
                                       @Nullable Set<String> declaredHitTags,
                                       @Nullable Set<String> declaredAbilities,
                                       @Nonnull Predicate<String> abilityLoaded) {
        List<Finding> out = new ArrayList<>();

        // A null set means the declared tags could not be read, so this check is skipped rather
        // than reporting every routed tag.
        if (declaredHitTags != null) {
            // Both sides are lower-cased, and the declared side is also trimmed. For example, a
            // declared " Slash" folds to "slash" and matches the routed tag "SLASH".
            Set<String> declared = folded(declaredHitTags);
            for (RoutedTag row : routed) {
                if (!declared.contains(row.tag().toLowerCase(Locale.ROOT))) {
                    out.add(Finding.info(DOMAIN, UNKNOWN_HIT_TAG,
                            row.skillId() + "'s xp-map key 'tag:" + row.tag() + "' names a Hit tag no loaded "
                                    + "interaction declares (\"Tags\": {\"Hit\": [...]}), so it routes no hit: a "
                                    + "typo, or the mod that deals that hit is not installed",
                            row.skillId()));
                }
            }
        }

        if (declaredAbilities != null) {
            for (String abilityId : declaredAbilities) {
                // Blank ids are ignored. The lookup uses the trimmed id, but the finding quotes
                // the raw value.
                if (abilityId == null || abilityId.isBlank() || abilityLoaded.test(abilityId.trim())) {
                    continue;
                }
                out.add(Finding.warning(DOMAIN, UNKNOWN_ABILITY_TAG,
                        "an interaction tags its hits MmoAbility '" + abilityId + "', which names no loaded "
                                + "ability, so those hits are credited to no ability: a typo, or the pack that "
                                + "ships the ability is not installed",
                        abilityId));
            }
        }
        return out;
    }

    @Nonnull
    public static List<Finding> validate() {
        // With no interactions loaded, no tag can be declared yet, so validating now would flag
        // every routed tag; an empty result is returned instead.
        if (!interactionsLoaded()) {
            return new ArrayList<>();
        }
        try {
            List<RoutedTag> routed = new ArrayList<>();
            CombatWeaponUtil.visitRoutingRows("tag:", (skillId, tag) -> {
                routed.add(new RoutedTag(skillId, tag.trim()));
                return null;
            });
            // An ability counts as loaded when the catalog returns a non-null entry for its id.
            return decide(routed,
                    HitTags.declared("Hit"),
                    HitTags.declared("MmoAbility"),
                    id -> AbilityCatalog.getInstance().getAbility(id) != null);
        } catch (Throwable t) {
            SafeLog.warn("Hit-tag validation aborted: " + t.getMessage());
            return new ArrayList<>();
        }
    }

    private static boolean interactionsLoaded() {
        try {
            // A next index above zero is taken to mean at least one interaction asset is
            // registered. An exception reads as not loaded.
            return Interaction.getAssetMap().getNextIndex() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    @Nonnull
    private static Set<String> folded(@Nonnull Set<String> values) {
        // Null entries are dropped so the fold never fails on them.
        Set<String> out = new HashSet<>();
        for (String value : values) {
            if (value != null) {
                out.add(value.trim().toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }
}
