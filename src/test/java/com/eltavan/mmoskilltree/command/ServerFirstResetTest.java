/*
 * Plays a server-first achievement through two players and admin resets to check that the single
 * claim moves only by a forced award. The script defines a test-pack achievement that needs two
 * Rock_Stone breaks. Steve earns it first, while Alex stays at one break. Resets and revokes on
 * Alex, and later an admin reset on Steve, must not free the claim, so a player who does not hold
 * the claim never unlocks it by meeting the criteria again. The claims file is read once the whole
 * script has run, so it shows the final holder.
 */
package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Resetting or revoking a server-first achievement of a player who does not hold its claim leaves the
 * holder's claim: Steve wins it while Alex only has progress on it; then a forced award moves it to Alex.
 */
class ServerFirstResetTest {

    /**
     * Folder of a small content pack, written with its manifest and one achievement before the
     * session starts.
     */
    private static final String PACK = "mods/TestPack/";
    private static ServerSession s;
    private static String claims;

    @BeforeAll
    static void play() throws Exception {
        // Break count by occurrence: 1 and 2 are Steve's and unlock pack_first, 3 is Alex's
        // partial progress, 4 and 5 are Alex's after reset and revoke, and 6 and 7 are Steve's
        // after the forced award and his own reset.
        s = ServerSession.play("Steve", Map.of(
                        PACK + "manifest.json",
                        "{\"Group\": \"Tester\", \"Name\": \"TestPack\", \"Version\": \"1.0.0\"}",
                        PACK + "Server/EltavanCommon/Achievements/Pack_First.json",
                        "{\"Text\": {\"DisplayName\": \"Pack First\"}, \"Listing\": {\"Category\": \"gathering\"},"
                                + " \"Meta\": {\"mmoskilltree\": {\"ServerFirst\": true}},"
                                + " \"Criteria\": {\"stone\": {\"Kind\": \"BREAK_BLOCK\", \"Target\": \"Rock_Stone\", \"Amount\": 2}}}"),
                "break Rock_Stone",
                "break Rock_Stone",
                "connect Alex",
                "break Rock_Stone",
                "/mmoconfig achievement --args=reset|Alex|all",
                "/mmoconfig achievement --args=revoke|Alex|pack_first",
                "break Rock_Stone",
                "break Rock_Stone",
                "/mmoconfig achievement --args=award|Alex|pack_first|--force",
                "connect Steve",
                "/mmoachadmin reset --player=Steve",
                "break Rock_Stone",
                "break Rock_Stone");
        // Read once after the whole script, so it shows the claim as it ends up, after the forced
        // award to Alex.
        claims = Files.readString(Paths.get("mods/mmoskilltree/achievements/server-first-claims.json"));
    }

    @Test
    void resetAndRevokeOfANonHolderKeepTheHoldersClaim() {
        assertEquals(0, s.exitCode());
        assertTrue(s.after("break Rock_Stone", 2).contains("Achievement unlocked: pack_first for Steve"),
                s.after("break Rock_Stone", 2));
        assertTrue(s.after("/mmoconfig achievement --args=reset|Alex|all").contains("Reset all achievements"),
                s.after("/mmoconfig achievement --args=reset|Alex|all"));
        // Alex's fifth break completes Amount 2 again after the reset, but Steve still holds the
        // claim, so no unlock is announced.
        assertFalse(s.after("break Rock_Stone", 5).contains("pack_first for Alex"), s.after("break Rock_Stone", 5));
    }

    @Test
    void adminResetOfAFormerHolderKeepsTheClaimAForcedAwardMoved() {
        assertTrue(s.after("/mmoachadmin reset --player=Steve").contains("Reset all achievement progress for Steve"),
                s.after("/mmoachadmin reset --player=Steve"));
        // Steve's seventh break completes the criteria again, yet he is no longer the holder after
        // the forced award, so nothing unlocks.
        assertFalse(s.after("break Rock_Stone", 7).contains("pack_first for Steve"), s.after("break Rock_Stone", 7));
        assertTrue(claims.contains("\"claimantUsername\": \"Alex\""), claims);
    }
}
