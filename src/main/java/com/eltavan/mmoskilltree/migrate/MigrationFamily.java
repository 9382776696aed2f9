package com.eltavan.mmoskilltree.migrate;

import javax.annotation.Nonnull;

/**
 * The problem families a {@link MigrationFinding} is grouped under, each with the token
 * written into reports.
 */
public enum MigrationFamily {

    /** Abilities and ability-override bodies. */
    ABILITIES("abilities"),

    /** Maintenance paints and forge recipes, under the Blocks folder. */
    BLOCKS("blocks"),

    /** Shops, storefronts, boards of contracts: the commerce and shop folders. */
    COMMERCE("commerce"),

    /** Dialogue conversations, a single hand-authored file. */
    DIALOGUES("dialogues"),

    /** Mastery content. */
    MASTERY("mastery"),

    /** Owner-shell surfaces and the residue the mod folds away at boot. */
    OWNER_FOLDS("owner-folds"),

    /** Placements. */
    PLACEMENTS("placements"),

    /** The progression content. */
    PROGRESSION("progression");

    /**
     * The token is what reports carry; changing it changes report output, whereas renaming the
     * constant does not.
     */
    private final String token;

    /**
     * Each constant passes its own token; all eight are distinct and lower-case.
     */
    MigrationFamily(@Nonnull String token) {
        this.token = token;
    }

    /** The family's token. */
    @Nonnull
    public String token() {
        // Use this, not name(), wherever the family is written out.
        return token;
    }
}
