/*
 * Writes a command-rewards file with two auto-claim rewards at mining level 2, one of which needs
 * a currency that does not exist. One XP award then crosses that level, and the test checks that
 * only the open reward's command ran.
 */
package com.eltavan.mmoskilltree.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A level-up auto-claims its command rewards, except one whose currency is not spendable. */
class CommandRewardAutoClaimTest {

    /**
     * Enough XP for the player to reach mining level 2, where both overrides sit.
     */
    private static final String AWARD = "/mmoawardxp Steve mining 400";

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve", Map.of("mods/mmoskilltree/command-rewards.json",
                        "{\"schemaVersion\": 2, \"enabled\": true, \"overrides\": {\"MINING\": {\"2\": ["
                                + "{\"command\": \"say OPEN_REWARD\", \"autoClaim\": true},"
                                + "{\"command\": \"say GATED_REWARD\", \"autoClaim\": true, \"requiresCurrency\": \"no_such_coin\"}]}}}"),
                AWARD);
    }

    @Test
    void autoClaimSkipsARewardWhoseCurrencyIsNotSpendable() {
        assertEquals(0, s.exitCode());
        String out = s.after(AWARD);
        assertTrue(out.contains("Mining reached level 2!") && out.contains("OPEN_REWARD"), out);
        // The gated reward names a currency no_such_coin that the server cannot spend, so its
        // command must not appear.
        assertFalse(out.contains("GATED_REWARD"), out);
    }
}
