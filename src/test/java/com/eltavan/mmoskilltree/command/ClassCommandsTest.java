/*
 * Plays one session covering classes, mastery tracks and currencies on the shipped content. Each
 * test reads the output of specific steps. Rock_Stone breaks before and after selecting the miner
 * class show the XP multiplier. Trork hits before buying a node, after buying it and after the
 * respec show the node's damage modifier being applied and then removed. The mastery_points
 * balance is checked after the purchase and after the respec to follow the wallet.
 */
package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /mmoclass, /mmomastery and /mmocurrency on the shipped classes (miner, woodsman),
 * mastery tracks (might, delving) and currencies (mastery_points, coins).
 */
class ClassCommandsTest {

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // The order of breaks, gives, clicks and hits is what the assertions count on. Moving a
        // "hit Trork 10" or a balance query changes which occurrence each test reads.
        s = ServerSession.play("Steve",
                "/mmoclass list",
                "break Rock_Stone",
                "/mmoclass select --id=nosuch",
                "/mmoclass select --id=miner",
                "break Rock_Stone",
                "/mmoxp",
                "click 1", // the class hub's Skills tile
                "/mmocurrency give --player=Steve --currency=Mastery_Points --amount=5",
                "spawn Trork",
                "hit Trork 10",
                "/mmomastery open",
                "click 6", // the might track
                "click 11", // its node's Buy button
                "click #ConfirmBtn",
                "/mmocurrency balance --player=Steve --currency=mastery_points",
                "hit Trork 10",
                "/mmomastery respec --player=Steve --track=might",
                "/mmocurrency balance --player=Steve --currency=mastery_points",
                "hit Trork 10",
                "/mmomastery list",
                "/mmomastery bypass --flag=cost --value=on",
                "/mmomastery bypass --flag=status",
                "/mmomastery bypass --flag=bogus",
                "/mmomastery respec --player=Steve --track=nosuchtrack",
                "/mmomastery respec --player=Nobody",
                "/mmocurrency list",
                "/mmocurrency balance --player=Nobody",
                "/mmocurrency give --player=Steve --currency=gold --amount=5",
                "/mmocurrency give --player=Steve --currency=gold --amount=lots");
    }

    @Test
    void selectedClassMultipliesTheXpABreakPaysAndAnUnknownClassIsRefused() {
        assertEquals(0, s.exitCode());
        String list = s.after("/mmoclass list");
        // Both shipped classes are listed, and the count line says 2.
        assertTrue(list.contains("Classes (2):") && list.contains("miner") && list.contains("woodsman"), list);
        assertTrue(s.after("/mmoclass select --id=nosuch").contains("Unknown class: nosuch"));
        assertTrue(s.after("/mmoclass select --id=miner").contains("Class selected: miner"));
        // 3 Mining XP for the first stone, then 2 x 3 as a miner.
        String skills = s.after("click 1");
        // Mining is the card at grid index 1. Its XP text starts with 9, the 3 + 6 from the two
        // breaks.
        assertTrue(skills.contains("#SkillGrid[1] #CardXpText.TextSpans = \"9  /"), skills);
    }

    @Test
    void masteryNodeBoughtOnItsPageDebitsTheWalletAppliesAndRespecRefunds() {
        // The first hit comes before any purchase, so it deals the base 10.0.
        assertTrue(s.after("hit Trork 10", 1).contains("dealt 10.0 damage"), s.after("hit Trork 10", 1));
        // Clicks 6 and 11 pick the might track and its node's Buy button; the confirm completes
        // the purchase of the node named Strength.
        assertTrue(s.after("click #ConfirmBtn").contains("Bought Strength."), s.after("click #ConfirmBtn"));
        // 5 points given minus the node's cost of 2 leaves 3.
        assertTrue(s.after("/mmocurrency balance --player=Steve --currency=mastery_points", 1).contains("Mastery Points : 3"));
        // The node's +50% damage modifier applies to the next hit.
        assertTrue(s.after("hit Trork 10", 2).contains("dealt 15.0 damage"), s.after("hit Trork 10", 2));
        // Respec returns the track's refund (half of 2 by default) and takes the modifier off.
        assertTrue(s.after("/mmomastery respec --player=Steve --track=might").contains("Refunded 1"),
                s.after("/mmomastery respec --player=Steve --track=might"));
        // 3 left after the purchase plus the 1 refunded gives 4.
        assertTrue(s.after("/mmocurrency balance --player=Steve --currency=mastery_points", 2).contains("Mastery Points : 4"));
        // After the respec the modifier is gone, so the third hit is back to 10.0.
        assertTrue(s.after("hit Trork 10", 3).contains("dealt 10.0 damage"), s.after("hit Trork 10", 3));
    }

    @Test
    void masteryTracksAreListedAndBypassIsSetAndReported() {
        assertTrue(s.after("/mmomastery list").contains("Mastery tracks (2):"), s.after("/mmomastery list"));
        assertTrue(s.after("/mmomastery bypass --flag=cost --value=on").contains("Mastery bypass cost -> on"),
                s.after("/mmomastery bypass --flag=cost --value=on"));
        // Only the cost flag was switched on, so req still reports false.
        assertTrue(s.after("/mmomastery bypass --flag=status").contains("cost=true, req=false"),
                s.after("/mmomastery bypass --flag=status"));
        // An unknown flag gets the usage text instead of a change.
        assertTrue(s.after("/mmomastery bypass --flag=bogus").contains("Usage: /mmomastery bypass"),
                s.after("/mmomastery bypass --flag=bogus"));
    }

    @Test
    void masteryRespecRefusesUnknownTrackAndPlayer() {
        assertTrue(s.after("/mmomastery respec --player=Steve --track=nosuchtrack").contains("Unknown track: nosuchtrack"),
                s.after("/mmomastery respec --player=Steve --track=nosuchtrack"));
        assertTrue(s.after("/mmomastery respec --player=Nobody").contains("Player not found: Nobody"),
                s.after("/mmomastery respec --player=Nobody"));
    }

    @Test
    void currencyCommandsListTheShippedCurrenciesAndRefuseUnknownOnes() {
        assertTrue(s.after("/mmocurrency list").contains("Currencies (2):"), s.after("/mmocurrency list"));
        assertTrue(s.after("/mmocurrency balance --player=Nobody").contains("Player not found: Nobody"),
                s.after("/mmocurrency balance --player=Nobody"));
        assertTrue(s.after("/mmocurrency give --player=Steve --currency=gold --amount=5").contains("Unknown currency: gold"),
                s.after("/mmocurrency give --player=Steve --currency=gold --amount=5"));
        // gold is also unknown here, yet the expected message is the one about the amount not
        // being a number.
        assertTrue(s.after("/mmocurrency give --player=Steve --currency=gold --amount=lots").contains("Amount must be a number"),
                s.after("/mmocurrency give --player=Steve --currency=gold --amount=lots"));
    }

    @Test
    void switchingToTheGlobalTrackHidesTheTreeAndStatsButtons() {
        // The page opens on delving (a Mining track); might is global, so it has no skill tree or stats to open.
        String update = s.after("click 6");
        assertTrue(update.contains("#TreeButton.Visible = false") && update.contains("#StatsButton.Visible = false"),
                update);
    }
}
