/*
 * Uses the admin action-requirements editor to require a Weapon_Sword_ item against Trork_Warrior,
 * then hits without and with a sword. The first hit must deal no damage and print the requirement.
 * The second, after crafting an iron sword, must land and grant the first Swords XP.
 */
package com.eltavan.mmoskilltree.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The weapon requirement check in the damage filter. */
class CombatModifiersTest {

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // The rule is added in the mob-weapons tab after requirements are switched on; the hits
        // use different amounts so each line's output can be looked up on its own.
        s = ServerSession.play("Steve",
                "/mmoadmin",
                "click #EditActionReqsBtn",
                "click #ToggleEnabled",
                "click #TabMobWeapons",
                "type #TargetField Trork_Warrior",
                "type #ToolsField Weapon_Sword_",
                "click #AddBtn",
                "close",
                "hit Trork_Warrior 5",
                "craft Weapon_Sword_Iron",
                "hit Trork_Warrior 6");
    }

    @Test
    void hitWithoutRequiredWeaponDealsNoDamage() {
        String hit = s.after("hit Trork_Warrior 5");
        assertTrue(hit.contains("Weapon_Sword_"), hit);
        // The damage filter zeroes the hit rather than cancelling it, so the hit still reports 0.0
        // damage.
        assertTrue(hit.contains("dealt 0.0 damage to Trork_Warrior"), hit);
    }

    @Test
    void hitWithRequiredWeaponLandsAndGivesSwordsXp() {
        String hit = s.after("hit Trork_Warrior 6");
        assertTrue(hit.contains("first Swords XP"), hit);
    }
}
