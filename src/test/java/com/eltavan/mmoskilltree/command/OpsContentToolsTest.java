/*
 * Starts the session with abilities.json seeded with a HUD position. This gives the migrate owner
 * action something to lift into hud-layout.json. The script lists and exports packs, runs a
 * migration scan, then the owner action without and with confirmation, the pack and report
 * actions, and a second confirmed owner run. Tests match each step's output and check that the
 * scan's report file exists on disk.
 */
package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /mmopacks and /mmomigrate, played by an admin. */
class OpsContentToolsTest {

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // The seeded file is written before play begins, so the first scan already sees the older
        // HUD position shape.
        s = ServerSession.play("Steve", Map.of("mods/mmoskilltree/abilities.json",
                        "{\"hud\": {\"position\": {\"anchorEdge\": \"top\", \"offsetX\": 10}}}"),
                "/mmopacks",
                "/mmopacks --action=export",
                "/mmopacks --action=export --name=mine",
                "/mmomigrate",
                "/mmomigrate --action=owner",
                "/mmomigrate --action=owner --confirm=yes",
                "/mmomigrate --action=pack",
                "/mmomigrate --action=report",
                "/mmomigrate --action=owner --confirm=yes");
    }

    @Test
    void packsListsLoadedPacksAndExportNeedsANameAndContent() {
        assertEquals(0, s.exitCode());
        // Store labels come in registration order.
        assertTrue(s.after("/mmopacks").contains("Eltavan:MMOSkillTree (v1.6.0)\n[chat to Steve]   Masteries: 2\n"
                + "[chat to Steve]   Classes: 2\n[chat to Steve]   Abilities: 92\n"), s.after("/mmopacks"));
        assertTrue(s.after("/mmopacks --action=export").contains("Usage: /mmopacks --action=export --name=<pack>"));
        assertTrue(s.after("/mmopacks --action=export --name=mine")
                .contains("Nothing exported - no custom quests/achievements found."));
    }

    @Test
    void migrateScanChangesNothingAndWritesAReport() throws Exception {
        String out = s.after("/mmomigrate");
        assertTrue(out.contains("=== Migration scan (nothing was changed) ==="), out);
        // Extracts the report path printed after "Full report: ". If no such line is present,
        // replaceAll leaves the whole output and the file check fails with it as the message.
        String report = out.replaceAll("(?s).*Full report: (mods/mmoskilltree/migration/report-[0-9_]+\\.md).*", "$1");
        assertTrue(Files.isRegularFile(Path.of(report)), report);
    }

    @Test
    void migrateOwnerWritesOnlyWithConfirmAndPackAndReportAnswer() {
        assertTrue(s.after("/mmomigrate --action=owner").contains("Re-run with --confirm=yes to write."));
        String confirmed = s.after("/mmomigrate --action=owner --confirm=yes");
        // With --confirm=yes the re-run prompt no longer appears.
        assertTrue(!confirmed.contains("Re-run with --confirm=yes"), confirmed);
        assertTrue(s.after("/mmomigrate --action=pack").contains("No loaded pack carries content in an older shape."));
        assertTrue(s.after("/mmomigrate --action=report").contains("=== Newest migration report ==="));
    }

    @Test
    void migrateOwnerAgainDoesNotCallItsOwnLiftedFileACollision() {
        // The first confirmed owner run lifts the seeded HUD position.
        assertTrue(s.after("/mmomigrate --action=owner --confirm=yes").contains("HUD position into hud-layout.json"));
        // The second confirmed run must not report hud-layout.json, which the first run wrote, as
        // a file the owner wrote by hand.
        String again = s.after("/mmomigrate --action=owner --confirm=yes", 2);
        assertTrue(!again.contains("which you have already written yourself"), again);
    }
}
