// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.trigger;

/** The player moments a bonus-drop row can stand on. */
public enum BonusMoment {
    BREAK_BLOCK,
    PICKUP_ITEM,
    KILL_MOB
}
