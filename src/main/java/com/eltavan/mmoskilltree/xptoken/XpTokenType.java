package com.eltavan.mmoskilltree.xptoken;

/**
 * Type of XP token. Unified representation for both flat XP tokens
 * and timed XP boost tokens.
 */
public enum XpTokenType {
    /** Grants a fixed amount of XP to a specific skill. */
    FLAT_XP,
    /** Activates a timed XP multiplier boost. */
    TIMED_BOOST
}
