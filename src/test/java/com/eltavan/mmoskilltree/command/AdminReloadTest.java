/*
 * Runs one session that sets a mining override and a base XP value, then does a reload and later a
 * reloaddefaults, listing mining after each. It ends with language reload, the content audit and
 * the achievement admin route. The raw xp-maps.json text is captured after the script, so it
 * reflects the state left by reloaddefaults. The two list outputs are told apart by their
 * occurrence number.
 */
package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Reload / factory defaults / language reload / audit, and the achievement admin route. */
class AdminReloadTest {

    private static ServerSession s;
    /**
     * Raw text of xp-maps.json, read once after the last scripted command.
     */
    private static String xpMaps;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve",
                "/mmoconfig mining --args=Ore_Test_|77",
                "/mmoconfig basexp --args=400",
                "/mmoconfig reload",
                "/mmoconfig list --args=mining",
                "/mmoconfig reloaddefaults",
                "/mmoconfig list --args=mining",
                "/mmoconfig reloadlang",
                "/mmoconfig validate",
                "/mmoconfig achievement --args=reload",
                "/mmoconfig ach --args=award|Steve|no_such_achievement",
                "/mmoconfig ach --args=reset|Ghost|all",
                "/mmoconfig ach --args=reset|Steve|all");
        xpMaps = Files.readString(Paths.get("mods/mmoskilltree/xp-maps.json"));
    }

    @Test
    void reloadKeepsOverridesAndReloadDefaultsClearsThem() throws Exception {
        assertEquals(0, s.exitCode());
        // The first list follows a plain reload, so both the 77 XP override and base XP 400 must
        // survive it.
        assertTrue(s.after("/mmoconfig list --args=mining", 1).contains("Ore_Test_ -> 77.0 XP [custom]"));
        assertTrue(s.after("/mmoconfig list --args=mining", 1).contains("Base XP per Level: 400"));
        // The second list follows reloaddefaults, which must drop the custom Ore_Test_ entry.
        assertFalse(s.after("/mmoconfig list --args=mining", 2).contains("Ore_Test_"));
        // After factory defaults the saved xpMaps object has no entries at all.
        assertEquals(0, JsonParser.parseString(xpMaps)
                .getAsJsonObject().getAsJsonObject("xpMaps").size());
    }

    @Test
    void reloadLangListsLanguagesAndValidateReportsAuditTotals() {
        assertTrue(s.after("/mmoconfig reloadlang").contains("Available languages: [en"), s.after("/mmoconfig reloadlang"));
        // Totals depend on shipped content, so only the shape of the audit summary line is
        // matched, with \d+ for each count.
        assertTrue(s.after("/mmoconfig validate").matches("(?s).*Content audit: \\d+ error\\(s\\), \\d+ warning\\(s\\) across \\d+ domain\\(s\\).*"),
                s.after("/mmoconfig validate"));
    }

    @Test
    void achievementRouteReloadsAndChecksIdsAndPlayers() {
        assertTrue(s.after("/mmoconfig achievement --args=reload").contains("Achievement config reloaded"));
        assertTrue(s.after("/mmoconfig ach --args=award|Steve|no_such_achievement").contains("Unknown achievement id: no_such_achievement"));
        assertTrue(s.after("/mmoconfig ach --args=reset|Ghost|all").contains("Player not online: Ghost"));
        // Steve earned no achievements in this session, so the reset reports a count of 0.
        assertTrue(s.after("/mmoconfig ach --args=reset|Steve|all").contains("Reset all achievements (0) for Steve"),
                s.after("/mmoconfig ach --args=reset|Steve|all"));
    }
}
