/*
 * Checks that each player-facing command opens its page or gives its text reply in a stock session
 * for Steve. All commands are scripted up front and run once, and each test looks up the output of
 * its own line. Settings commands are checked two ways: /xpdisplay by a later status query,
 * /mmohud by the player's save file. Unknown names must be refused with a message and without
 * opening a page.
 */
package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlayerCommandsTest {

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // /xpdisplay off comes before /xpdisplay status so the status line reflects the change.
        s = ServerSession.play("Steve",
                "/mmoxp",
                "/skilltree mining",
                "/skilltree nosuchskill",
                "/xpdisplay off",
                "/xpdisplay status",
                "/mmohud hide ability",
                "/mmoquests",
                "/quest status",
                "/quest accept --questId=nosuchquest",
                "/mmoachievements",
                "/mmoleaderboard",
                "/mmoboosts",
                "/mmoabilities");
    }

    @Test
    void landingCommandOpensTheClassHubOfTheShippedClassPack() {
        assertEquals(0, s.exitCode());
        // With no class pack given, /mmoxp lands on the class hub, so the shipped class pack must
        // be active.
        assertTrue(s.after("/mmoxp").contains("[page ClassHubPage -> Steve] open"), s.after("/mmoxp"));
    }

    @Test
    void skillTreeOpensForAKnownSkillAndRefusesAnUnknownOne() {
        String tree = s.after("/skilltree mining");
        assertTrue(tree.contains("[page SkillTreePage -> Steve] open"), tree);
        assertTrue(tree.contains("Mining"), tree);
        String unknown = s.after("/skilltree nosuchskill");
        assertTrue(unknown.contains("Unknown skill: nosuchskill"), unknown);
        // The unknown skill must stop before any page opens.
        assertFalse(unknown.contains("[page"), unknown);
    }

    @Test
    void xpDisplaySettingIsChangedAndReported() {
        // This passes only if the earlier "/xpdisplay off" took effect.
        assertTrue(s.after("/xpdisplay status").contains("Show XP Gains: OFF"), s.after("/xpdisplay status"));
    }

    @Test
    void hudToggleIsStoredOnThePlayer() throws Exception {
        assertTrue(s.after("/mmohud hide ability").contains("Ability HUD hidden"), s.after("/mmohud hide ability"));
        // Name-based UUID of the offline-mode key "OfflinePlayer:Steve" (Java's MD5-based type 3),
        // which must match the file name the server saves Steve under.
        UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        String saved = Files.readString(Path.of("universe", "players", steve + ".json"));
        // After "hide ability" the saved player data is expected to hold the ability HUD flag as
        // 0.
        assertTrue(saved.contains("ability:0"), saved);
    }

    @Test
    void questLogOpensTheObjectiveBook() {
        assertTrue(s.after("/mmoquests").contains("[page ObjectiveBookPage -> Steve] open"), s.after("/mmoquests"));
    }

    @Test
    void questCommandReportsStatusAndRefusesAnUnknownQuest() {
        // No quest pack is shipped, so the player has none and any id is unknown.
        assertTrue(s.after("/quest status").contains("You have no quests."), s.after("/quest status"));
        String accept = s.after("/quest accept --questId=nosuchquest");
        assertTrue(accept.contains("Quest not found: nosuchquest"), accept);
    }

    @Test
    void achievementsCommandOpensTheObjectiveBook() {
        String out = s.after("/mmoachievements");
        assertTrue(out.contains("[page ObjectiveBookPage -> Steve] open"), out);
    }

    @Test
    void leaderboardOpensRecordsWithThePlayerRanked() {
        String out = s.after("/mmoleaderboard");
        assertTrue(out.contains("[page RecordsPage -> Steve] open"), out);
        // Steve is the only player in the session, so he fills the first leaderboard row.
        assertTrue(out.contains("#Rows[0] #Name.Text = \"Steve\""), out);
    }

    @Test
    void boostsCommandOpensBoostPage() {
        String out = s.after("/mmoboosts");
        assertTrue(out.contains("[page BoostPage -> Steve] open"), out);
        // No boost is ever granted in this script, so the page shows its empty-state text.
        assertTrue(out.contains("No active boosts."), out);
    }

    @Test
    void abilitiesCommandOpensBindPage() {
        String out = s.after("/mmoabilities");
        assertTrue(out.contains("[page AbilityBindPage -> Steve] open"), out);
        assertTrue(out.contains("Slot 1"), out);
    }
}
