// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entity.damage;

/** How damage was delivered. */
public enum DamageSourceType {
    Direct,
    Projectile,
    DoT,
    Environment
}
