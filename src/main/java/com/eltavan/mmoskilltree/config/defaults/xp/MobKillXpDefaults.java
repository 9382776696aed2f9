/*
 * Builds a fresh, mutable map from mob name to the XP a kill of that mob is worth by default,
 * grouped by rough tier from small critters up to bosses. Each call to getDefaults allocates a new
 * ConcurrentHashMap and fills it with fixed puts in source order, so a caller can edit or merge
 * the result without touching any other caller's copy. Because a later put replaces an earlier
 * one, the last put for a repeated key decides its value.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default Mob Kill XP rates.
 * Values are defined as an editable map (mob name -> XP value).
 */
public final class MobKillXpDefaults {
    /**
     * The private constructor keeps this a static-only holder, so no instances are ever created.
     */
    private MobKillXpDefaults() {}

    /**
     * Returns the whole default table with no argument, no cache and no state shared between
     * calls.
     */
    public static Map<String, Long> getDefaults() {
        // ConcurrentHashMap rejects null keys and values, so every entry must carry a real name
        // and a boxed long. It also lets the returned map be read and updated from several
        // threads.
        Map<String, Long> m = new ConcurrentHashMap<>();

        // === Empty name key ===
        m.put("", 25L);

        // === TIER 0: Ambient / non-combatant critters ===
        m.put("Frog", 5L);
        m.put("Mouse", 5L);
        m.put("Squirrel", 5L);
        m.put("Gecko", 5L);
        m.put("Hatworm", 5L);
        m.put("Meerkat", 8L);
        m.put("Larva_Silk", 8L);

        // === TIER 1: Flying passives + weak flyers ===
        // Passive small birds
        m.put("Bat", 5L);
        m.put("Sparrow", 5L);
        m.put("Bluebird", 5L);
        m.put("Finch", 5L);
        m.put("Woodpecker", 5L);
        m.put("Pigeon", 5L);
        // Aggressive/neutral birds
        m.put("Crow", 8L);
        m.put("Duck", 8L);
        m.put("Owl", 10L);
        m.put("Parrot", 10L);
        // Predatory birds - slightly tougher
        m.put("Hawk", 12L);
        m.put("Penguin", 12L);
        m.put("Tetrabird", 12L);
        m.put("Raven", 15L);
        m.put("Flamingo", 15L);
        // Prehistoric flyers - larger, more dangerous
        m.put("Pterodactyl", 20L);
        m.put("Archaeopteryx", 20L);
        m.put("Vulture", 20L);

        // === TIER 2: Small ground passives ===
        m.put("Chicken", 8L);
        m.put("Turkey", 8L);
        m.put("Skrill", 8L);
        m.put("Bunny", 8L);
        m.put("Pig", 10L);
        m.put("Rabbit", 10L);

        // === TIER 3: Large / neutral-aggressive ground passives ===
        m.put("Sheep", 12L);
        m.put("Goat", 12L);
        m.put("Mouflon", 15L);
        m.put("Boar", 15L);
        m.put("Cow", 15L);
        m.put("Deer", 18L);
        m.put("Antelope", 18L);
        m.put("Horse", 18L);
        m.put("Camel", 18L);
        m.put("Ram", 18L);
        m.put("Warthog", 18L);
        m.put("Bison", 22L);

        // === TIER 4: Small predators / early-dungeon starters ===
        m.put("Rat", 8L);
        m.put("Fox", 12L);
        m.put("Scarak", 20L);
        m.put("Molerat", 20L);

        // === TIER 5 ===
        m.put("Snake", 35L);
        m.put("Snail", 35L);
        m.put("Cactee", 35L);
        m.put("Spark_Living", 35L);
        m.put("Tortoise", 35L);

        // === TIER 6: Ground predators / magic enemies ===
        m.put("Spider", 45L);
        m.put("Fen_Stalker", 45L);

        // === TIER 7: Hostile tier-7 creatures ===
        m.put("Armadillo", 55L);
        m.put("Slug_Magma", 55L);
        m.put("Hyena", 55L);
        m.put("Leopard", 55L);
        m.put("Lizard_Sand", 55L);
        m.put("Snapdragon", 55L);
        m.put("Moose", 55L);

        // === TIER 8: Roles + common tier-8 predators ===
        m.put("Wolf", 65L);
        m.put("Trork", 65L);
        m.put("Skeleton", 65L);
        m.put("Zombie", 65L);
        // Goblin, and Klops further down, are put at 55 rather than the 65 used by the other names
        // in this block.
        m.put("Goblin", 55L);
        // Scarak was already put at 20 in the tier 4 block. This put replaces that value, so the
        // returned map holds 65 for Scarak.
        m.put("Scarak", 65L);
        m.put("Bramblekin", 65L);
        m.put("Spirit", 65L);
        m.put("Klops", 55L);

        // === TIER 9: Hostile undead / larger animals / mid-dungeon ===
        m.put("Outlander", 85L);
        m.put("Bear", 85L);
        m.put("Raptor", 85L);
        m.put("Crocodile", 85L);
        m.put("Tiger", 85L);
        m.put("Scorpion", 85L);
        m.put("Toad_Rhino", 85L);
        m.put("Mosshorn", 85L);
        m.put("Trillodon", 85L);
        m.put("Scarak_Broodmother", 85L);
        m.put("Goblin_Glutton", 85L);

        m.put("Skeleton_Burnt", 85L);
        // Bear_Voidtaken_Tentacle gets 10, far below the 85 of the names around it. Each value
        // belongs to its key, and the tier heading does not constrain it.
        m.put("Bear_Voidtaken_Tentacle", 10L);
        // Undead variants are separate full-name keys with their own values: Chicken_Undead 45,
        // Pig_Undead 65 and Cow_Undead 85. These sit beside the plain entries Chicken 8, Pig 10
        // and Cow 15.
        m.put("Chicken_Undead", 45L);
        m.put("Pig_Undead", 65L);
        m.put("Cow_Undead", 85L);
        m.put("Zombie_Burnt", 85L);
        m.put("Hound_Bleached", 85L);

        // === TIER 10: Dungeon / elite-zone PVE ===
        m.put("Emberwulf", 130L);
        m.put("Golem", 130L);
        m.put("Ghoul", 130L);
        m.put("Wraith", 130L);
        m.put("Slothian", 130L);
        m.put("Spirit_Thunder", 130L);

        // === TIER 11: Endgame creatures ===
        m.put("Rex_Cave", 175L);
        m.put("Yeti", 175L);
        m.put("Werewolf", 175L);
        m.put("Hedera", 175L);

        // Kweebec / Feran
        m.put("Kweebec", 15L);
        m.put("Feran", 15L);
        // === TIER 12: True endgame ===
        m.put("Void", 250L);
        m.put("Shadow_Knight", 250L);
        m.put("Zombie_Aberrant", 250L);

        // === AQUATIC MOBS ===
        m.put("Minnow", 5L);
        m.put("Clownfish", 8L);
        m.put("Tang", 8L);
        m.put("Bluegill", 8L);
        m.put("Catfish", 8L);
        m.put("Trout", 8L);
        m.put("Salmon", 10L);
        m.put("Pufferfish", 10L);
        m.put("Jellyfish", 12L);
        m.put("Piranha", 15L);
        m.put("Crab", 20L);
        m.put("Lobster", 25L);
        m.put("Frostgill", 35L);
        m.put("Snapjaw", 35L);
        m.put("Eel_Moray", 35L);
        m.put("Trilobite", 35L);
        m.put("Shark", 85L);
        m.put("Whale", 175L);

        // === BOSSES ===
        m.put("Goblin_Duke", 400L);
        // Boss values run from 400 up to 15000 for Goblin_Gobliterator_Phase3_HM. They are stored
        // as longs, like every other value in the map.
        m.put("Dungeon_Feastmaster_Boss", 2500L);
        m.put("Dungeon_Feastmaster_Feeding", 2500L);
        m.put("Goblin_Gobliterator", 5000L);
        m.put("Goblin_Gobliterator_Phase3_HM", 15000L);
        m.put("Golem_Guardian", 400L);
        m.put("Dragon", 500L);
        m.put("Boss", 500L);

        // === ROLE-BASED FALLBACKS ===
        m.put("Elite", 350L);

        // === TRAINING DUMMY (0 XP) ===
        m.put("Dummy", 0L);

        // The map is handed back as built, with no copy and no read-only wrapper. Changes the
        // caller makes affect only this returned instance.
        return m;
    }
}
