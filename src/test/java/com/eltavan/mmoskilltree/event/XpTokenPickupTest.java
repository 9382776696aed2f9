package com.eltavan.mmoskilltree.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An XP token picked up is redeemed at once for its flat XP. */
class XpTokenPickupTest {

    /**
     * The metadata names the skill and the flat amount. The second pickup has none, and its
     * different command text keeps the two apart for after().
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
    void tokenWithoutMetadataGrantsNothing() {
        // No XP text at all, so there was neither a grant nor a message about one.
        assertFalse(s.after("pickup Mmo_XpToken 1").contains("XP"), s.after("pickup Mmo_XpToken 1"));
    }
}
