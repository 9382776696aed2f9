package com.eltavan.mmoskilltree.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A crit after Swords crit-chance rewards deals the base 150% (MMO_CritMultiplier), more than a plain hit. */
class CritTest {

    /**
     * At 79% chance per hit, all six miss with probability 0.21^6, about 0.0086%.
     */
    private static final int HITS = 6;
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // 5,000,000 XP is enough to reach every Swords tier clicked below.
        List<String> lines = new ArrayList<>(List.of("/setmmoxp swords 5000000", "/skilltree swords",
                // Swords crit-chance choices, last tier first so earlier buttons keep their index: 79% in all.
                "click 42", "click 35", "click 26", "click 21", "click 16", "click 7", "click 3",
                "close", "craft Weapon_Sword_Iron", "hold Weapon_Sword_Iron"));
        for (int i = 0; i < HITS; i++) lines.add("hit Trork_Warrior 10");
        s = ServerSession.play("Steve", lines.toArray(new String[0]));
    }

    @Test
    void critDealsOneAndAHalfTimesTheHit() {
        boolean crit = false;
        for (int i = 1; i <= HITS; i++) {
            String hit = s.after("hit Trork_Warrior 10", i);
            boolean isCrit = hit.contains("CRIT!");
            crit |= isCrit;
            // A 10-damage hit deals 10 × 1.5 = 15.0 on a crit and exactly 10.0 otherwise.
            assertTrue(hit.contains(isCrit ? "dealt 15.0 damage" : "dealt 10.0 damage"), hit);
        }
        assertTrue(crit, "no crit in " + HITS + " hits at 79% chance");
    }
}
