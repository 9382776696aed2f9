/*
 * Starts a session whose skill config sets only the legacy kill-only flag and lands one 5-damage
 * hit on an NPC. It then checks the output after that hit: damage was dealt, but no XP popup
 * appeared.
 */
package com.eltavan.mmoskilltree.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** A skill-config.json that still sets the legacy combatXpOnKillOnly (and no combatXpMode) keeps kill-only combat XP. */
class LegacyCombatXpModeTest {

    @Test
    void legacyKillOnlySettingGivesNoXpForAHit() throws Exception {
        ServerSession s = ServerSession.play("Steve", Map.of("mods/mmoskilltree/skill-config.json",
                        "{\"configVersion\": 11, \"combatXpOnKillOnly\": true}"),
                "hit Trork_Warrior 5");
        String hit = s.after("hit Trork_Warrior 5");
        assertTrue(hit.contains("dealt 5.0 damage to Trork_Warrior"), hit);
        // The #Gained marker is the XP popup text. Its absence after a confirmed hit therefore
        // means the hit paid no combat XP.
        assertFalse(hit.contains("#Gained"), "a hit gave XP in kill-only mode: " + hit);
    }
}
