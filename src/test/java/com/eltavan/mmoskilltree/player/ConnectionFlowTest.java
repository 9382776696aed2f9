/*
 * Plays connect, ready and disconnect steps and checks what each one delivers. While Alex is
 * connected, a boost token, an XP reset and a lamp reward are queued for Steve. Steve's reconnect
 * must deliver all three. The skills page is then parsed with cardLevel to read levels back.
 * Boot-time extras, deferred integration resolution and the generated tooltip lang pack, are
 * checked from the boot log and the disk.
 */
package com.eltavan.mmoskilltree.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Connect, ready, disconnect flows and boot extras. */
class ConnectionFlowTest {

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // Steve earns XP first. Once "connect Alex" runs, the boost, reset and lamp commands aim
        // at Steve as an absent player, so they queue until "connect Steve". The lamp is reported
        // as waiting for the next login.
        s = ServerSession.play("Steve",
                "/mmoawardxp Steve mining 500",
                "/mmoawardxp Steve woodcutting 500",
                "connect Alex",
                "/mmoboost give --args=Steve|mining|2|10",
                "/bulksetxp woodcutting 0 --targets=Steve",
                "/mmolamp give Steve 100",
                "connect Steve",
                "/mmoxp",
                "click 1", // the class hub\'s Skills tile
                "disconnect");
    }

    /** The level shown on a skill's card of the skills page. */
    private static int cardLevel(String page, String skill) {
        // Without DOTALL, .* cannot cross a line, so the CardLevel line must come right after the
        // card's name line. For example, "Mining" followed by "Level 2" gives group(1) = "2".
        Matcher m = Pattern.compile("CardSkillName\\.TextSpans = \"" + skill + "\"\\s*\\n.*CardLevel\\.TextSpans = \"Level (\\d+)\"")
                .matcher(page);
        // A missing card fails the test with the skill's name instead of reaching parseInt.
        assertTrue(m.find(), "no card for " + skill);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void connectResolvesDeferredIntegrationsAndDeliversQueuedBoostTokens() {
        assertTrue(s.boot().contains("Deferred re-resolution"), "integrations not re-resolved on first connect");
        assertTrue(s.after("/mmoboost give --args=Steve|mining|2|10").contains("boost token to Steve"));
        assertTrue(s.after("connect Steve").contains("Notification: Boost tokens delivered: 1."), s.after("connect Steve"));
    }

    @Test
    void readyHydratesStoredXpAndAppliesQueuedXpReset() {
        String page = s.after("click 1");
        // The 500 Mining XP awarded before Alex connected must come back as level 2 after Steve
        // reconnects.
        assertEquals(2, cardLevel(page, "Mining"), "stored Mining XP not hydrated after reconnect");
        // Woodcutting also had 500 XP, but the queued reset to 0 applies at ready, which leaves
        // level 1.
        assertEquals(1, cardLevel(page, "Woodcutting"), "queued XP reset not applied at ready");
    }

    @Test
    void readyDeliversRewardQueuedWhileOffline() {
        assertTrue(s.after("/mmolamp give Steve 100").contains("waits for their next login"));
        assertTrue(s.after("connect Steve").contains("Gave Steve a Skill Lamp"), s.after("connect Steve"));
    }

    @Test
    void readyInstallsCooldownHud() {
        // "connect Steve" runs once, so this reads the same reconnect output the other ready tests
        // use.
        assertTrue(s.after("connect Steve").contains("[hud mmoskilltree.ability_cooldown -> Steve] shown"));
    }

    @Test
    void disconnectRemovesCooldownHud() {
        assertTrue(s.after("disconnect").contains("[hud mmoskilltree.ability_cooldown -> Steve] removed"));
    }

    @Test
    void bootWritesGeneratedTooltipLangPack() {
        // The path is relative to the working directory, the same server root the session uses.
        assertTrue(Files.isRegularFile(Paths.get("mods/mmoskilltree/generated-lang.zip")));
        assertTrue(s.boot().contains("registered runtime tooltip-label pack"));
    }
}
