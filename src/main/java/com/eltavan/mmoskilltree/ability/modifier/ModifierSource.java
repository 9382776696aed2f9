/*
 * Names the five systems a modifier can come from; key() gives each one's lowercase name, e.g.
 * MASTERY gives mastery.
 */
package com.eltavan.mmoskilltree.ability.modifier;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Which system contributed a modifier.
 */
public enum ModifierSource {
    GEAR,
    SKILLS,
    MASTERY,
    GRANTS,
    OTHER;

    @Nonnull
    public String key() {
        // Locale.ROOT keeps the key the same whatever the default locale is.
        return name().toLowerCase(Locale.ROOT);
    }
}
