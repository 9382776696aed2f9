package com.eltavan.mmoskilltree.content.objective;

import java.util.EnumSet;
import java.util.Locale;

/**
 * The closed event-type vocabulary for node objectives (the {@code "Type"} field on a node
 * objective). Runtime matching resolves an objective's {@code type} string through
 * {@link #fromString}.
 *
 * <p>Carries two classification facts per constant: whether it is <b>value-based</b> (a level/streak/
 * cumulative score rather than a discrete per-action event) and whether it is <b>quest-producible</b>.
 */
public enum ObjectiveType {

    // Per-action event families.
    BREAK_BLOCK,
    PLACE_BLOCK,
    CRAFT_ITEM,
    KILL_ENTITY,
    DEAL_DAMAGE,
    PICKUP_ITEM,

    // Value-based: a level, not one discrete per-action event.
    REACH_LEVEL,

    // Quest-driven kinds.
    TALK_TO_NPC,
    CATCH_FISH,
    TURN_IN,
    COMPLETE_QUEST,

    // Training-node / reward-path kinds.
    TAKE_FALL_DAMAGE,
    /**
     * The order of constants matters to ordinal; only the names are relied on by fromString.
     */
    PLAYER_DEATH,
    GAIN_XP,
    SPRINT_DISTANCE,
    SWIM_DISTANCE,
    ABILITY_CAST,
    EARN_CURRENCY,
    CLASS_SELECTED,

    // Companion kinds.
    BREED_ANIMAL,
    FEED_ANIMAL,
    HARVEST_ANIMAL,
    COMPANION_COMBAT,

    // Bounty kinds; the streak is a cumulative count.
    COMPLETE_BOUNTY,
    BOUNTY_STREAK,

    // Discrete action kinds.
    REACH_LOCATION,
    CONSUME_ITEM,
    USE_ITEM,
    LOOT_RECEIVED,
    CALENDAR_ATTENDED,

    // Reputation kind.
    REPUTATION_RANK,

    // Gear-set tier kind.
    GEAR_SET_TIER,

    // Currency spend; fired by MmoCurrencyEvents with the currency id and the spent amount.
    SPEND_CURRENCY,

    // Crafting-station kinds.
    WORK_STATION,
    STATION_OUTPUT,
    STATION_INPUT,

    // Instance-round kinds.
    INSTANCE_ROUND_WON,
    INSTANCE_ROUND_ENDED,
    INSTANCE_ROUND_STARTED,
    INSTANCE_ROUND_LOST,

    // Encounter kinds.
    ENCOUNTER_DEFEATED,
    ENCOUNTER_ATTEMPT,
    ENCOUNTER_PHASE,
    ENCOUNTER_FEAT,

    // Stat-threshold crossing.
    STAT_THRESHOLD;

    // --- classification sets (read via the methods below) --

    /** Level / streak / cumulative-score kinds. */
    private static final EnumSet<ObjectiveType> VALUE_BASED = EnumSet.of(
            REACH_LEVEL,
            BOUNTY_STREAK,
            STAT_THRESHOLD,
            GEAR_SET_TIER);

    /** Kinds a quest can produce — currently every kind. */
    private static final EnumSet<ObjectiveType> QUEST_PRODUCIBLE = EnumSet.of(
            BREAK_BLOCK, PLACE_BLOCK, CRAFT_ITEM, KILL_ENTITY, DEAL_DAMAGE, PICKUP_ITEM,
            REACH_LEVEL,
            TALK_TO_NPC, CATCH_FISH, TURN_IN, COMPLETE_QUEST,
            TAKE_FALL_DAMAGE, PLAYER_DEATH, GAIN_XP, SPRINT_DISTANCE, SWIM_DISTANCE,
            ABILITY_CAST, EARN_CURRENCY, CLASS_SELECTED,
            BREED_ANIMAL, FEED_ANIMAL, HARVEST_ANIMAL, COMPANION_COMBAT,
            COMPLETE_BOUNTY, BOUNTY_STREAK,
            REACH_LOCATION, CONSUME_ITEM,
            USE_ITEM, LOOT_RECEIVED, CALENDAR_ATTENDED,
            REPUTATION_RANK,
            GEAR_SET_TIER,
            SPEND_CURRENCY,
            WORK_STATION, STATION_OUTPUT, STATION_INPUT,
            INSTANCE_ROUND_WON, INSTANCE_ROUND_ENDED, INSTANCE_ROUND_STARTED, INSTANCE_ROUND_LOST,
            ENCOUNTER_DEFEATED, ENCOUNTER_ATTEMPT, ENCOUNTER_PHASE, ENCOUNTER_FEAT,
            STAT_THRESHOLD
    );

    /** True for a value-based kind: level, streak, cumulative score, or set tier. */
    public boolean isValueBased() {
        return VALUE_BASED.contains(this);
    }

    /** True for a quest-producible kind. */
    public boolean isQuestProducible() {
        return QUEST_PRODUCIBLE.contains(this);
    }

    /**
     * Resolve an authored {@code type} string to a kind (case-insensitive), or {@code null} if it is
     * {@code null} or names none of the vocabulary.
     */
    public static ObjectiveType fromString(String name) {
        // Null maps to null rather than throwing, so callers can treat missing and unknown the
        // same.
        if (name == null) return null;
        try {
            // Locale.ROOT keeps upper-casing stable across locales, so "break_block" resolves to
            // BREAK_BLOCK everywhere.
            return ObjectiveType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
