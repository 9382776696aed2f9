package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 31 (/mmoshop, /mmoshopui) and 32 (/mmobounty, /mmobountyui), played by an admin. */
class OpsCommerceTest {

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve",
                "/mmoshop list",
                "/mmoshop reset",
                "/mmoshop validate",
                "/mmoshopui Steve",
                "/mmoshopui Nobody",
                "/mmobounty reset",
                "/mmobounty validate",
                "/mmobounty rotate",
                "/mmobountyui Steve --board=no_such_board",
                "/mmobountyui Nobody");
    }

    @Test
    void shopListsResetsOnlyByMessageAndValidates() {
        assertEquals(0, s.exitCode());
        assertTrue(s.after("/mmoshop list").contains("Storefronts: 0"), s.after("/mmoshop list"));
        assertTrue(s.after("/mmoshop reset").contains("Nothing to reset here."), s.after("/mmoshop reset"));
        assertTrue(s.after("/mmoshop validate").contains("Audited every wallet, storefront and board"),
                s.after("/mmoshop validate"));
    }

    @Test
    void shopUiIsRefusedWithoutAStorefrontOrOnlineTarget() {
        // No storefront asset ships, so there is no default storefront to open.
        String out = s.after("/mmoshopui Steve");
        assertTrue(out.contains("The shop is locked."), out);
        assertFalse(out.contains("[page"), out);
        assertTrue(s.after("/mmoshopui Nobody").contains("Player not found: Nobody"));
    }

    @Test
    void bountyResetsOnlyByMessageValidatesAndRejectsOtherWords() {
        assertTrue(s.after("/mmobounty reset").contains("nothing to rotate by hand"), s.after("/mmobounty reset"));
        assertTrue(s.after("/mmobounty validate").contains("Audited every wallet, storefront and board"),
                s.after("/mmobounty validate"));
        assertTrue(s.after("/mmobounty rotate").contains("Usage: /mmobounty <reset|validate>"));
    }

    @Test
    void bountyUiIsRefusedForAnUnknownBoardOrOfflineTarget() {
        String out = s.after("/mmobountyui Steve --board=no_such_board");
        assertTrue(out.contains("The bounty board is locked."), out);
        assertFalse(out.contains("[page"), out);
        assertTrue(s.after("/mmobountyui Nobody").contains("Player not found: Nobody"));
    }
}
