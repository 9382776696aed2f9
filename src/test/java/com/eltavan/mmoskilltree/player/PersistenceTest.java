package com.eltavan.mmoskilltree.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The player-data backend chosen from database.json (ECS by default; the DB
 * backend needs env vars and is covered by DbPlayerDataRepositoryTest), a player's XP surviving
 * disconnect/connect, and the files saved when the server shuts down.
 */
class PersistenceTest {

    private static final Path DIR = Path.of("mods", "mmoskilltree");
    private static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";
    private static final String ALEX = "36532b5e-c442-3dbb-a24c-c7e55d0f979a";

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // Each `click 1` run is one snapshot: run 1 is Steve at 5000, run 2 is Alex new, run 3 is
        // Steve after reconnecting. The reset targets Alex while he is offline, so it is queued.
        s = ServerSession.play("Steve",
                "/setmmoxp mining 5000",
                "/mmoxp",
                "click 1", // the class hub\'s Skills tile
                "close",
                "connect Alex",
                "/mmoxp",
                "click 1", // the class hub\'s Skills tile
                "close",
                "connect Steve",
                "/mmoxp",
                "click 1", // the class hub\'s Skills tile
                "close",
                "/mmoboost global --args=mining|2|10",
                "/bulksetxp mining 0 --targets=Alex");
    }

    private static String file(String name) throws Exception {
        return Files.readString(DIR.resolve(name));
    }

    @Test
    void defaultDatabaseConfigKeepsTheEcsBackend() throws Exception {
        assertEquals(0, s.exitCode());
        assertTrue(file("database.json").contains("\"backend\": \"ecs\""), file("database.json"));
        assertTrue(s.boot().contains("Player data backend: EcsPlayerDataRepository"), s.boot());
    }

    @Test
    void xpSurvivesDisconnectAndConnect() {
        String before = s.after("click 1", 1);
        // 5000 XP is shown as "5K".
        assertTrue(before.contains("#TotalXpValue.Text = \"5K\""), before);
        // Another player starts from nothing; Steve gets his XP back when he rejoins.
        assertTrue(s.after("click 1", 2).contains("#TotalXpValue.Text = \"0\""), s.after("click 1", 2));
        assertTrue(s.after("click 1", 3).contains("#TotalXpValue.Text = \"5K\""), s.after("click 1", 3));
    }

    @Test
    void shutdownLeavesBoostsQueuedResetsAndDirectoryOnDisk() throws Exception {
        // The boost is stored as an escaped JSON string inside the file, hence the backslashed
        // quotes.
        assertTrue(file("active-boosts.json").contains("\"targetSkill\\\":\\\"MINING\\\""), file("active-boosts.json"));
        String resets = file("pending-xp-resets.json");
        // Only Alex was targeted, so Steve has no queued reset.
        assertTrue(resets.contains(ALEX) && resets.contains("\"mining\"") && !resets.contains(STEVE), resets);
        String directory = file("player-directory.json");
        // The directory maps each player's UUID to their name.
        assertTrue(directory.contains("\"" + STEVE + "\": \"Steve\"") && directory.contains("\"" + ALEX + "\": \"Alex\""), directory);
    }
}
