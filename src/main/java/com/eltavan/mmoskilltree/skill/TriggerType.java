package com.eltavan.mmoskilltree.skill;

/**
 * Generic XP trigger categories.
 */
public enum TriggerType {
    /**
     * Shared by MINING, WOODCUTTING, EXCAVATION, HARVESTING and AXES; the set alone does not say
     * which skill a broken block feeds.
     */
    BREAK_BLOCK,
    /** A block is placed — the Building skill's trigger. */
    PLACE_BLOCK,
    DEAL_DAMAGE_PHYSICAL,
    /** Damage the player takes — the Defense skill's trigger. */
    TAKE_DAMAGE,
    /** Fall damage the player takes — an Acrobatics trigger. */
    FALL_DAMAGE,
    /**
     * Shared by every crafting-category built-in, including REPAIR, ALCHEMY and COOKING.
     */
    CRAFT_ITEM,
    /** Player kills an entity. */
    KILL_ENTITY,
    /** Player tames a creature — the Taming skill's trigger. */
    TAME_ENTITY,
    /** Player catches a fish — a Fishing trigger. */
    CATCH_FISH,
    /** Player sprints — an Acrobatics trigger. */
    MOVEMENT_SPRINT,
    /** Player swims — an Acrobatics trigger. */
    MOVEMENT_SWIM,
    /** Player lands from a fall without taking damage — an Acrobatics trigger. */
    MOVEMENT_SAFE_LANDING,
    /** Player survives a dangerous fall — an Acrobatics trigger. */
    MOVEMENT_DANGEROUS_FALL_SURVIVED
}
