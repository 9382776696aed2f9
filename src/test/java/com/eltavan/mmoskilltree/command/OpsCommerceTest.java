package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /mmoshop, /mmoshopui, /mmobounty and /mmobountyui, played by an admin, on the shipped general_store
 * (stone_bundle for 3 coins, mastery_point for 10) and town_board (the stone_collector bounty).
 */
class OpsCommerceTest {

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // 4 coins buy the 3-coin stone_bundle and leave 1, which is short of the 10-coin
        // mastery_point. A buy takes two clicks: the first arms it and the second confirms.
        // Currency ids match without regard to case.
        s = ServerSession.play("Steve",
                "/mmoshop list",
                "/mmoshop reset",
                "/mmoshop validate",
                "/mmocurrency give --player=Steve --currency=COINS --amount=4",
                "/mmoshopui Steve",
                "click 2", // Buy on the selected stone_bundle: arms
                "click 2", // confirms
                "/mmocurrency balance --player=Steve --currency=coins",
                "hold Rock_Stone",
                "click 1", // the mastery_point offer
                "click 2",
                "click 2",
                "/mmocurrency balance --player=Steve --currency=coins",
                "/mmoshopui Nobody",
                "/mmobounty reset",
                "/mmobounty validate",
                "/mmobounty rotate",
                "/mmobountyui Steve --board=no_such_board",
                "/mmobountyui Nobody",
                "/mmoquestadmin reload", // publishes the pack's quests, the bounty's among them
                "/mmobountyui Steve",
                "click 1", // Accept on the posted bounty
                "/mmoquestadmin status --args=Steve");
    }

    @Test
    void shopListsResetsOnlyByMessageAndValidates() {
        assertEquals(0, s.exitCode());
        String list = s.after("/mmoshop list");
        assertTrue(list.contains("Storefronts: 1") && list.contains("stone_bundle") && list.contains("mastery_point"), list);
        assertTrue(s.after("/mmoshop reset").contains("Nothing to reset here."), s.after("/mmoshop reset"));
        assertTrue(s.after("/mmoshop validate").contains("Audited every wallet, storefront and board"),
                s.after("/mmoshop validate"));
    }

    @Test
    void buyingAnOfferDebitsAndDeliversAndBuyingWithoutFundsIsRefused() {
        assertTrue(s.after("/mmoshopui Steve").contains("[page CommercePage -> Steve] open"), s.after("/mmoshopui Steve"));
        // 4 coins minus the bundle's 3 leaves 1.
        assertTrue(s.after("/mmocurrency balance --player=Steve --currency=coins", 1).contains("Coins : 1"));
        // The bought bundle was delivered as five stone.
        assertTrue(s.after("hold Rock_Stone").contains("holds ItemStack[Rock_Stone x5]"), s.after("hold Rock_Stone"));
        // The fourth "click 2" confirms the mastery_point buy, which is refused because 1 coin
        // cannot pay 10.
        String refused = s.after("click 2", 4);
        assertTrue(refused.contains("#Detail #ActionReason.TextSpans = \"cost:cannot_pay\""), refused);
        // A refused buy takes nothing from the wallet.
        assertTrue(s.after("/mmocurrency balance --player=Steve --currency=coins", 2).contains("Coins : 1"));
        assertTrue(s.after("/mmoshopui Nobody").contains("Player not found: Nobody"));
    }

    @Test
    void bountyResetsOnlyByMessageValidatesAndRejectsOtherWords() {
        assertTrue(s.after("/mmobounty reset").contains("nothing to rotate by hand"), s.after("/mmobounty reset"));
        assertTrue(s.after("/mmobounty validate").contains("Audited every wallet, storefront and board"),
                s.after("/mmobounty validate"));
        // Only reset and validate are accepted; anything else gets the usage line.
        assertTrue(s.after("/mmobounty rotate").contains("Usage: /mmobounty <reset|validate>"));
    }

    @Test
    void defaultBoardOpensAndItsBountyIsTaken() {
        // An unknown board is reported as locked, and no page is opened.
        String out = s.after("/mmobountyui Steve --board=no_such_board");
        assertTrue(out.contains("The bounty board is locked."), out);
        assertFalse(out.contains("[page"), out);
        assertTrue(s.after("/mmobountyui Nobody").contains("Player not found: Nobody"));
        String board = s.after("/mmobountyui Steve");
        assertTrue(board.contains("#Title.TextSpans = \"Town Board\"") && board.contains("Stone Collector"), board);
        // Accepting the bounty on the board starts its quest, which then reads as ACTIVE.
        String status = s.after("/mmoquestadmin status --args=Steve");
        assertTrue(status.contains("stone_collector") && status.contains("ACTIVE"), status);
    }
}
