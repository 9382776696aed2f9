/*
 * Plays an admin session that lists NPC placements, spawns a Kweebec_Sapling, places it twice with
 * the same id, tries an unknown role and a missing role, then disables all placements and
 * reconciles the default set. It ends with station flair commands. The three LIST outputs, before
 * placing, after placing and after disabling, are told apart by occurrence number. One test also
 * reads the placement file written to disk.
 */
package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /mmonpc and /mmostation flair, played by an admin. */
class OpsNpcAndStationTest {

    /**
     * Constants keep the script and the occurrence lookups on identical command text.
     */
    private static final String PLACE = "/mmonpc place --role=Kweebec_Sapling --id=gate_guard";
    private static final String LIST = "/mmonpc list";

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve",
                LIST,
                "spawn Kweebec_Sapling",
                PLACE,
                PLACE,
                "/mmonpc place --role=No_Such_Role",
                "/mmonpc place",
                LIST,
                "/mmonpc disable --arg1=*",
                LIST,
                "/mmonpc reconcile --arg1=default",
                "/mmostation flair list --player=Steve",
                "/mmostation flair grant --player=Steve",
                "/mmostation flair list --player=Nobody");
    }

    @Test
    void placeWritesAPlacementAtTheAdminsFeetAndStandsIt() throws Exception {
        assertEquals(0, s.exitCode());
        // The first PLACE is the one that succeeds.
        String out = s.after(PLACE, 1);
        assertTrue(out.contains("Placed 'gate_guard' (Kweebec_Sapling) in 'default'."), out);
        assertTrue(out.contains("[npc] spawned Kweebec_Sapling"), out);
        // Placements are saved under the ziggfreedcommon mod folder, not mmoskilltree.
        String file = Files.readString(Path.of("mods", "ziggfreedcommon", "npc-placements.json"));
        assertTrue(file.contains("\"gate_guard\"") && file.contains("\"Role\": \"Kweebec_Sapling\""), file);
        // The second list follows the placement, which shows as standing once.
        assertTrue(s.after(LIST, 2).contains("gate_guard - standing x1"), s.after(LIST, 2));
    }

    @Test
    void placeIsRefusedForATakenIdAnUnknownRoleOrNoRole() {
        // The second PLACE reuses gate_guard, so it is refused.
        assertTrue(s.after(PLACE, 2).contains("'gate_guard' already names a placement"), s.after(PLACE, 2));
                assertTrue(s.after("/mmonpc place --role=No_Such_Role").contains("is not a role this server can stand up"));
        assertTrue(s.after("/mmonpc place").contains("--role=<role>"));
        // The first list runs before anything is placed.
        assertTrue(s.after(LIST, 1).contains("No NPC placements are loaded"), s.after(LIST, 1));
    }

    @Test
    void disableAllOverridesServerWideAndSweepsTheWorld() {
        String out = s.after("/mmonpc disable --arg1=*");
        // Disabling '*' despawns the single NPC that was standing.
        assertTrue(out.contains("Disabled '*'") && out.contains("despawned 1"), out);
        // The third list, after the disable, shows the placement as denied.
        assertTrue(s.after(LIST, 3).contains("gate_guard - denied (disabled)"), s.after(LIST, 3));
        assertTrue(s.after("/mmonpc reconcile --arg1=default").contains("Reconciled 'default': scanned 1"),
                s.after("/mmonpc reconcile --arg1=default"));
    }

    @Test
    void stationFlairListsTheTargetAndRefusesAGrantWithoutAFlairId() {
        assertTrue(s.after("/mmostation flair list --player=Steve").contains("Steve has no flairs."));
        String grant = s.after("/mmostation flair grant --player=Steve");
        // A grant without a flair id gets the usage line.
        assertTrue(grant.contains("Usage: /mmostation flair grant"), grant);
        assertTrue(s.after("/mmostation flair list --player=Nobody").contains("Player not found: Nobody"));
    }
}
