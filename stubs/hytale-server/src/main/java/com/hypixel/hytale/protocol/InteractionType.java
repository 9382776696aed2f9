// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Primary,
    Secondary,
    Ability1,
    Ability2,
    Ability3,
    Ability4,
    Use,
    Pick,
    Dodge,
    ProjectileHit,
    ProjectileMiss
}
