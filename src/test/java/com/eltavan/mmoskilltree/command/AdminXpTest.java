/*
 * Plays one session that first connects Alex and Bob, so they become known offline players, then
 * reconnects Steve and runs the XP admin commands on online, offline and never-seen (Ghost)
 * targets. Alex reconnects near the end, which lets a test read his skills page after his queued
 * reset and stored award are applied. The pending-reset and pending-reward files are parsed after
 * the script. card() pulls one skill's XP text out of the first or second skills page, so the
 * in-game effect of each command can be checked.
 */
package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /setmmoxp, /bulksetxp (online now, offline queued), /mmoawardxp (online pipeline,
 * offline stored) and /mmolamp give. Alex and Bob join once so they are known offline players.
 */
class AdminXpTest {

    private static ServerSession s;
    private static final java.util.Map<String, JsonObject> files = new java.util.HashMap<>();

    @BeforeAll
    static void play() throws Exception {
        // Only Steve is online while the admin commands run. The final "connect Alex" and its
        // second "/mmoxp" + "click 1" produce the second skills page that card(2, …) reads.
        s = ServerSession.play("Steve",
                "connect Alex",
                "connect Bob",
                "connect Steve",
                "/setmmoxp mining 5000",
                "/setmmoxp mining -5",
                "/setmmoxp mining 100 --target=Alex",
                "/bulksetxp woodcutting 1234 --targets=Steve,Alex,Bob",
                "/bulksetxp woodcutting 10 --targets=Ghost",
                "/mmoawardxp Steve excavation 250",
                "/mmoawardxp Alex fishing 300",
                "/mmoawardxp Ghost mining 5",
                "/mmoawardxp Steve nope 5",
                "/mmolamp give Steve 500 --picks=2",
                "/mmolamp give Bob 100",
                "/mmolamp give Ghost 100",
                "/mmolamp give Steve 100 --picks=11",
                "/mmoxp",
                "click 1", // the class hub\'s Skills tile
                "close",
                "connect Alex",
                "/mmoxp",
                "click 1"); // the class hub\'s Skills tile
        // Read after the whole script, so these files show what is still queued once Alex has
        // reconnected.
        for (String name : new String[] {"pending-xp-resets.json", "pending-rewards.json"}) {
            files.put(name, JsonParser.parseString(Files.readString(Paths.get("mods/mmoskilltree", name))).getAsJsonObject());
        }
    }

    /** The XP text on a skill's card in the n-th skills page (/mmoxp, then the class hub's Skills tile). */
    private static String card(int page, String skill) {
        // Page 1 is the skills page opened before Alex reconnects; page 2 is the one opened after.
        String out = s.after("click 1", page);
        // Finds the grid index of the card carrying this skill name, e.g. #SkillGrid[3]. The name
        // is spliced into the regex unescaped, so it must contain no regex metacharacters.
        Matcher m = Pattern.compile("#SkillGrid\\[(\\d+)] #CardSkillName.TextSpans = \"" + skill + "\"").matcher(out);
        assertTrue(m.find(), out);
        // Reads the XP text at the same grid index. Only the first matching line in the output is
        // used.
        Matcher x = Pattern.compile("#SkillGrid\\[" + m.group(1) + "] #CardXpText.TextSpans = \"([^\"]*)\"").matcher(out);
        assertTrue(x.find(), out);
        return x.group(1);
    }

    private static JsonObject file(String name) {
        return files.get(name);
    }

    @Test
    void setXpChangesOwnSkillAndRefusesBadInput() {
        assertEquals(0, s.exitCode());
        assertTrue(s.after("/setmmoxp mining 5000").contains("Set Mining to 5000 XP."));
        // 5000 XP is shown abbreviated, so the card text begins with "5K ".
        assertTrue(card(1, "Mining").startsWith("5K "), card(1, "Mining"));
        assertTrue(s.after("/setmmoxp mining -5").contains("XP can't be negative."));
        // Alex is offline at this point, so /setmmoxp cannot find him as a target.
        assertTrue(s.after("/setmmoxp mining 100 --target=Alex").contains("Player not found: Alex"));
    }

    @Test
    void bulkSetXpEditsOnlineNowAndQueuesOfflineUntilTheirReady() throws Exception {
        // Steve is online and is edited at once; Alex and Bob are offline and make up the 2 queued
        // players.
        assertTrue(s.after("/bulksetxp woodcutting 1234 --targets=Steve,Alex,Bob").contains("Queued Woodcutting to 1234 XP for 2 offline player(s)."));
        // 1234 XP is shown rounded as "1.2K".
        assertTrue(card(1, "Woodcutting").startsWith("1.2K "), card(1, "Woodcutting"));
        assertTrue(card(2, "Woodcutting").startsWith("1.2K "), card(2, "Woodcutting"));
        assertTrue(s.after("/bulksetxp woodcutting 10 --targets=Ghost").contains("Not queued for 'Ghost'"));
        // Alex's reset was applied at his ready; Bob's stays queued.
        JsonObject players = file("pending-xp-resets.json").getAsJsonObject("players");
        // Exactly one player key remains, Bob's, because Alex's queued reset was applied when he
        // reconnected.
        assertEquals(1, players.size(), players.toString());
        // With a single entry the iterator's first value is Bob's queue, whatever key the file
        // stores it under.
        JsonArray bob = players.entrySet().iterator().next().getValue().getAsJsonArray();
        assertEquals("woodcutting", bob.get(0).getAsJsonObject().get("skill").getAsString());
        assertEquals(1234, bob.get(0).getAsJsonObject().get("value").getAsInt());
    }

    @Test
    void awardXpGoesThroughPipelineOnlineAndIsStoredOffline() {
        assertTrue(s.after("/mmoawardxp Steve excavation 250").contains("#Gained.TextSpans = \"+250\""), s.after("/mmoawardxp Steve excavation 250"));
        assertTrue(card(1, "Excavation").startsWith("250 "), card(1, "Excavation"));
        // Alex is offline here, so the 300 XP is saved instead of going through the live pipeline;
        // his card on page 2 later shows it.
        assertTrue(s.after("/mmoawardxp Alex fishing 300").contains("Saved 300 XP for offline player Alex"));
        assertTrue(card(2, "Fishing").startsWith("300 "), card(2, "Fishing"));
        assertTrue(s.after("/mmoawardxp Ghost mining 5").contains("Player not found: Ghost"));
        assertTrue(s.after("/mmoawardxp Steve nope 5").contains("Unknown skill: nope"));
    }

    @Test
    void lampGivenOnlineQueuedOfflineAndRefusedForUnknownOrBadPicks() throws Exception {
        assertTrue(s.after("/mmolamp give Steve 500 --picks=2").contains("Gave Steve a Skill Lamp (500 XP to each of 2 skill(s)"));
        assertTrue(s.after("/mmolamp give Bob 100").contains("Bob is offline; the Skill Lamp waits for their next login."));
        // The offline lamp grant is stored as its command text in pending-rewards.json.
        assertTrue(file("pending-rewards.json").toString().contains("mmolamp give Bob 100"), file("pending-rewards.json").toString());
        assertTrue(s.after("/mmolamp give Ghost 100").contains("No player named 'Ghost' has ever connected"));
        // 11 lies outside the accepted range of 1 to 10.
        assertTrue(s.after("/mmolamp give Steve 100 --picks=11").contains("--picks must be between 1 and 10."));
    }
}
