package com.eltavan.mmoskilltree.ability.modifier;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Classifies a param key by the {@link ParamKeys} catalog kind it belongs to.
 */
public final class ModifierTargetTable {

    public enum TargetKind {
        ABILITY_LEVEL,
        BODY_PARAM,
        NON_ABILITY
    }

    private ModifierTargetTable() {
    }

    /** Catalog keys of kind ABILITY_LEVEL. */
    public static final Set<String> ABILITY_LEVEL_KEYS = ParamKeys.namesOf(ParamKeys.Kind.ABILITY_LEVEL);

    /** Catalog keys of kind NON_ABILITY. */
    public static final Set<String> NON_ABILITY_KEYS = ParamKeys.namesOf(ParamKeys.Kind.NON_ABILITY);

    /** Classify a param key; a null or uncatalogued key is a BODY_PARAM. */
    @Nonnull
    public static TargetKind classify(@Nullable String paramKey) {
        // The catalog checks are case-sensitive, and ABILITY_LEVEL is tested first, so a key in
        // both sets classifies as ABILITY_LEVEL.
        if (paramKey == null) return TargetKind.BODY_PARAM;
        if (ABILITY_LEVEL_KEYS.contains(paramKey)) return TargetKind.ABILITY_LEVEL;
        if (NON_ABILITY_KEYS.contains(paramKey)) return TargetKind.NON_ABILITY;
        // Anything not catalogued falls through to BODY_PARAM, so an unknown or misspelled key is
        // treated as a body parameter.
        return TargetKind.BODY_PARAM;
    }
}
