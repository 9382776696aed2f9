/*
 * Plays one session with the RpgStations plug-in loaded and runs a Quarry station for three
 * cycles. It then opens the Skills page from the XP hub. Tests check the boot log for the
 * installed bridge and for no-op integrations, and check the page for the mining XP the cycles
 * paid.
 */
package com.eltavan.mmoskilltree.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Integrations resolve with the sister plug-in RpgStations loaded (its stand-in ships a
 * Quarry station posting 25 mining XP a cycle on channel mmoskilltree:skill_xp).
 */
class StationsBridgeTest {

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve", true, Map.of(),
                "station start Quarry", "station cycle 3", "station stop", "/mmoxp",
                "click 1"); // the class hub's Skills tile
    }

    @Test
    void bridgeIsInstalledWhenRpgStationsIsPresent() {
        assertEquals(0, s.exitCode());
        assertTrue(s.boot().contains("[RpgStationsBridge] RpgStations detected - bridge installed"), "boot");
    }

    @Test
    void stationCyclesOnTheSkillXpChannelAwardMiningXp() {
        // The output after the cycles must report Mining XP, showing that the station's channel
        // posts reached the skill system.
        String cycles = s.after("station cycle 3");
        assertTrue(cycles.contains("Mining XP"), cycles);
        String skills = s.after("click 1");
        assertTrue(skills.contains("#CardSkillName.TextSpans = \"Mining\""), skills);
        // Three cycles at 25 XP each give the 75 shown on the Mining card.
        assertTrue(skills.contains("#SkillGrid[1] #CardXpText.TextSpans = \"75  /"), skills);
    }

    @Test
    void integrationsWithoutTheirModsResolveToNoOp() {
        // No fishing or taming mod is loaded in this session, so both integrations fall back to
        // their no-op forms.
        assertTrue(s.boot().contains("[Integrations] Fishing: INACTIVE (using no-op)"), "boot");
        assertTrue(s.boot().contains("[Integrations] Taming: INACTIVE (using no-op)"), "boot");
    }
}
