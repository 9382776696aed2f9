package com.eltavan.mmoskilltree.xptoken;

/**
 * Tiered XP amounts for flat XP tokens.
 * Each tier has a display name, XP amount, and quality level.
 */
public enum XpTokenTier {

    FRAGMENT("Fragment", 100, "Common"),
    SHARD("Shard", 500, "Common"),
    PIECE("Piece", 1500, "Uncommon"),
    TOKEN("Token", 5000, "Uncommon"),
    TOME("Tome", 15000, "Rare"),
    GRAND_TOME("Grand Tome", 50000, "Rare"),
    RELIC("Relic", 150000, "Epic"),
    /**
     * Enum order matters: getQualityId and getTierDisplayName return the first tier whose suffix
     * matches.
     */
    ARTIFACT("Artifact", 500000, "Epic");

    private final String displayName;
    private final long xpAmount;
    private final String quality;

    XpTokenTier(String displayName, long xpAmount, String quality) {
        this.displayName = displayName;
        this.xpAmount = xpAmount;
        this.quality = quality;
    }

    public String getDisplayName() { return displayName; }
    public long getXpAmount() { return xpAmount; }
    public String getQuality() { return quality; }

    /**
     * Get the item ID suffix for this tier (e.g., "Fragment", "Grand_Tome").
     */
    public String getItemIdSuffix() {
        return switch (this) {
            case GRAND_TOME -> "Grand_Tome";
            // A space becomes an underscore, so the GRAND_TOME case gives the same result as the
            // default; for example "Grand Tome" becomes "Grand_Tome".
            default -> displayName.replace(" ", "_");
        };
    }
}
