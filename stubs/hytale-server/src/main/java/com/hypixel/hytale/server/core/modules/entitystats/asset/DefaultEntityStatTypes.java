// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entitystats.asset;

/** Indexes of the stat types every entity has. */
public final class DefaultEntityStatTypes {

    private DefaultEntityStatTypes() {
    }

    public static int getHealth() {
        return EntityStatType.getAssetMap().getIndex("Health");
    }

    public static int getStamina() {
        return EntityStatType.getAssetMap().getIndex("Stamina");
    }

    public static int getMana() {
        return EntityStatType.getAssetMap().getIndex("Mana");
    }
}
