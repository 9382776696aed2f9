/*
 * Checks combat reactions in one session: weapon-skill XP from hitting, no XP from a blacklisted
 * mob, passive proc chance, fall damage XP and a recorded death. A test pack adds two HitDealt
 * passives that each say a word through a command reward. One has Chance 0 and the other has no
 * chance field. They only take part once "unlockall passives" has run, which is why only the later
 * two hits are checked for them.
 */
package com.eltavan.mmoskilltree.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Combat XP and damage triggers, passive proc chance, and player death. */
class CombatTest {

    /**
     * Abilities folder inside the test pack, whose manifest is written to the same mod folder.
     */
    private static final String PACK = "mods/TestPack/Server/MMOSkillTree/Abilities/";
    private static ServerSession s;

    /** A passive that says {@code word} on each hit dealt, with the trigger's extra fields. */
    private static String passive(String word, String trigger) {
        // The trigger text is spliced right after the On field, so it must be empty or begin with
        // a comma, as in ", \"Chance\": 0".
        return "{\"PassiveTrigger\": {\"On\": \"HitDealt\"" + trigger + "}, \"Body\": {\"Interactions\": [{\"Type\":"
                + " \"MmoGrantReward\", \"Reward\": {\"kind\": \"command\", \"command\": \"say " + word + "\"}}]}}";
    }

    @BeforeAll
    static void play() throws Exception {
        // The blacklist entry is added before the Kweebec hit, and passives are unlocked before
        // the two hits of 4.
        s = ServerSession.play("Steve", Map.of(
                        "mods/TestPack/manifest.json", "{\"Group\": \"Tester\", \"Name\": \"TestPack\", \"Version\": \"1.0.0\"}",
                        PACK + "test_never.json", passive("never", ", \"Chance\": 0"),
                        PACK + "test_always.json", passive("always", "")),
                "hit Trork_Warrior 5",
                "/mmoconfig blacklist --args=add|Kweebec_Seedling",
                "hit Kweebec_Seedling 5",
                "/mmoability unlockall --arg1=passives",
                "hit Trork_Warrior 4",
                "hit Trork_Warrior 4",
                "hurt 10 Fall",
                "hurt 1000",
                "tick 5");
    }

    @Test
    void hittingAMobGivesWeaponSkillXp() {
        assertTrue(s.after("hit Trork_Warrior 5").contains("first Unarmed XP"), s.after("hit Trork_Warrior 5"));
    }

    @Test
    void blacklistedMobGivesNoCombatXp() {
        String hit = s.after("hit Kweebec_Seedling 5");
        assertTrue(hit.contains("dealt 5.0 damage to Kweebec_Seedling"), hit);
        // The hit itself still lands for its full 5.0; only the XP is withheld.
        assertFalse(hit.contains("#Gained"), "a blacklisted mob gave XP: " + hit);
    }

    @Test
    void passiveWithChanceZeroNeverFiresAndOneWithoutFiresOnEachHit() {
        // Reads both occurrences of the repeated hit, so "always" must fire on each one and
        // "never" on neither.
        for (int i = 1; i <= 2; i++) {
            String hit = s.after("hit Trork_Warrior 4", i);
            assertTrue(hit.contains("[say] always") && !hit.contains("[say] never"), hit);
        }
    }

    @Test
    void fallDamageGivesAcrobaticsXp() {
        assertTrue(s.after("hurt 10 Fall").contains("first Acrobatics XP"), s.after("hurt 10 Fall"));
    }

    @Test
    void deathIsCountedInDeathsStatistic() throws Exception {
        // A hit of 1000 is taken to be lethal; the death line must appear in its output.
        assertTrue(s.after("hurt 1000").contains("Steve died"));
        Path file;
        try (Stream<Path> files = Files.list(Paths.get("universe/players"))) {
            // Only Steve plays in this session, so the first file listed in the players folder is
            // his.
            file = files.findFirst().orElseThrow();
        }
        String saved = Files.readString(file);
        // (?s) lets .* cross line breaks in the saved JSON, and \b stops a count such as 10 from
        // matching.
        assertTrue(saved.matches("(?s).*\"Deaths\"\\s*:\\s*1\\b.*"), saved);
    }
}
