package com.eltavan.mmoskilltree.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 50 (combat XP and damage triggers) and 51 (player death). */
class CombatTest {

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve",
                "hit Trork_Warrior 5",
                "/mmoconfig blacklist --args=add|Kweebec_Seedling",
                "hit Kweebec_Seedling 5",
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
        assertFalse(hit.contains("#Gained"), "a blacklisted mob gave XP: " + hit);
    }

    @Test
    void fallDamageGivesAcrobaticsXp() {
        assertTrue(s.after("hurt 10 Fall").contains("first Acrobatics XP"), s.after("hurt 10 Fall"));
    }

    @Test
    void deathIsCountedInDeathsStatistic() throws Exception {
        assertTrue(s.after("hurt 1000").contains("Steve died"));
        Path file;
        try (Stream<Path> files = Files.list(Paths.get("universe/players"))) {
            file = files.findFirst().orElseThrow();
        }
        String saved = Files.readString(file);
        assertTrue(saved.matches("(?s).*\"Deaths\"\\s*:\\s*1\\b.*"), saved);
    }
}
