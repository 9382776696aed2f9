/*
 * Runs a scripted session that picks up XP tokens, one with token metadata and one without, and
 * checks the XP message each pickup prints; one test plays its own session with a level cap and a
 * world XP multiplier.
 */
package com.eltavan.mmoskilltree.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An XP token picked up is redeemed at once for its flat XP. */
class XpTokenPickupTest {

    /**
     * Token metadata names the skill and a flat amount; the full string also serves as the key for
     * reading that pickup's output.
     */
    private static final String TOKEN = "pickup Mmo_XpToken 1 {\"MmoXpToken\": {\"Skill\": \"MINING\", \"Amount\": 250}}";

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve",
                TOKEN,
                "pickup Mmo_XpToken 1");
    }

    @Test
    void pickedUpTokenGrantsItsXp() {
        String out = s.after(TOKEN);
        assertTrue(out.contains("+250 Mining XP"), out);
    }

    @Test
    void worldMultiplierDoesNotLiftAGrantPastTheMaxLevel() throws Exception {
        String bigToken = "pickup Mmo_XpToken 1 {\"MmoXpToken\": {\"Skill\": \"MINING\", \"Amount\": 100000}}";
        // Here MINING is capped at level 2, and the pack rule doubles XP everywhere because its
        // Where matches "*"; 100000 doubled is 200000, yet the grant must stop at the cap.
        ServerSession capped = ServerSession.play("Steve", java.util.Map.of(
                        "mods/mmoskilltree/custom-skills.json", "{\"schemaVersion\": 1, \"maxLevels\": {\"MINING\": 2}}",
                        "mods/TestPack/manifest.json", "{\"Group\": \"Tester\", \"Name\": \"TestPack\", \"Version\": \"1.0.0\"}",
                        "mods/TestPack/Server/MMOSkillTree/WorldRules/Pack_Double.json",
                        "{\"Where\": {\"Match\": [\"*\"]}, \"Rules\": {\"XpMultiplier\": 2.0}}"),
                bigToken);
        // Level 2 needs 355 XP, so that is all the token may grant.
        String out = capped.after(bigToken);
        assertTrue(out.contains("+355 Mining XP"), out);
    }

    @Test
    void tokenWithoutMetadataGrantsNothing() {
        // A bare token must print no XP line at all, not even a zero grant.
        assertFalse(s.after("pickup Mmo_XpToken 1").contains("XP"), s.after("pickup Mmo_XpToken 1"));
    }
}
