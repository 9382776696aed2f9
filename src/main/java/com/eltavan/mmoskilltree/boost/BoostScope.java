package com.eltavan.mmoskilltree.boost;

/**
 * Scope of an XP boost - who benefits from it.
 *
 * Global ({@code all}): applies to all players (server-wide).
 * Personal ({@code self}): applies only to the holder's own XP gains.
 */
public enum BoostScope {

    /**
     * Global boost - affects all players' XP gains server-wide.
     * Permission notation: "all"
     */
    ALL_PLAYERS("all", "Global"),

    /**
     * Personal boost - only affects the player's own XP gains.
     * Permission notation: "self"
     */
    SELF("self", "Personal");

    private final String permissionValue;
    private final String displayName;

    BoostScope(String permissionValue, String displayName) {
        this.permissionValue = permissionValue;
        this.displayName = displayName;
    }

    public String getPermissionValue() {
        return permissionValue;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Parses a permission value to BoostScope, ignoring case.
     *
     * @param value The permission value ("all", "self")
     * @return The corresponding BoostScope, or null if not found
     */
    public static BoostScope fromPermissionValue(String value) {
        // Unknown or null values give null, and callers treat that as an invalid node.
        if (value == null) return null;
        for (BoostScope scope : values()) {
            // Matching ignores case, so "ALL" and "Self" are accepted.
            if (scope.permissionValue.equalsIgnoreCase(value)) {
                return scope;
            }
        }
        return null;
    }
}
