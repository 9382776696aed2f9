/*
 * Plays one long session that crafts items and fires the plug-in's item interactions on the item
 * in hand through inline use commands, then checks the output after each step. Repeated commands
 * are read by occurrence. The TOKEN use runs four times: after a mining XP fragment, again with
 * nothing left, after a boost token, and after a plain stone. RESET_ALL runs twice. Because a use
 * can consume the held item, each use sees what earlier steps left, so the script order is part of
 * what the tests check.
 */
package com.eltavan.mmoskilltree.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The plug-in's item interactions, run as an item's inline interaction with the held
 * item (host action {@code use}).
 */
class ItemInteractionsTest {

    /**
     * after(TOKEN, n) selects the nth run of this same XP-token interaction.
     */
    private static final String TOKEN = "use {\"Type\":\"mmo_xp_token_consume\"}";
    /**
     * Used twice, before and after the reset item is spent.
     */
    private static final String RESET_ALL = "use {\"Type\":\"mmo_skill_all_reset\"}";

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve",
                "craft XpToken_Mining_Fragment",
                TOKEN,
                TOKEN,
                "craft BoostToken_Mining_Personal_Minor",
                TOKEN,
                "/mmoboost status --args=Steve",
                "craft Rock_Stone",
                TOKEN,
                "use {\"Type\":\"mmo_skill_lamp_rub\"}",
                "use {\"Type\":\"mmo_bounty_board_open\",\"Board\":\"nope\"}",
                "use {\"Type\":\"mmo_token_shop_open\",\"Shop\":\"nope\"}",
                "use {\"Type\":\"mmo_menu_open\"}",
                "close",
                "use {\"Type\":\"mmo_quest_menu_open\"}",
                "close",
                "use {\"Type\":\"mmo_skill_reset_select\"}",
                "close",
                "/setmmoxp mining 20000",
                "/skilltree mining",
                "click 0",
                "close",
                RESET_ALL,
                "/skilltree mining",
                "close",
                RESET_ALL);
    }

    @Test
    void flatXpTokenGrantsXpAndIsConsumed() {
        assertEquals(0, s.exitCode());
        // First use redeems the crafted mining fragment for 100 Mining XP.
        assertTrue(s.after(TOKEN, 1).contains("+100 Mining XP"), s.after(TOKEN, 1));
        // The token is gone, so the second use has nothing in hand to redeem.
        assertFalse(s.after(TOKEN, 2).contains("Mining XP"), s.after(TOKEN, 2));
        // "ended Failed" is the outcome when there is nothing to redeem, in contrast to "ended
        // Finished" for the boost below.
        assertTrue(s.after(TOKEN, 2).contains("ended Failed"), s.after(TOKEN, 2));
    }

    @Test
    void boostTokenActivatesBoost() {
        // Third use redeems the crafted minor personal boost token.
        assertTrue(s.after(TOKEN, 3).contains("ended Finished"), s.after(TOKEN, 3));
        // The status command shows the activated boost as a 1.25x Mining multiplier.
        assertTrue(s.after("/mmoboost status --args=Steve").contains("1.25x Mining"), s.after("/mmoboost status --args=Steve"));
    }

    @Test
    void itemThatIsNoTokenIsRefused() {
        // Fourth use: a crafted stone is not a token, so redemption is refused with this message.
        assertTrue(s.after(TOKEN, 4).contains("This XP token is not recognized."), s.after(TOKEN, 4));
    }

    @Test
    void menuOpenersOpenTheirPages() {
        // Each opener logs its page opening for the player. The script closes each page before the
        // next use.
        assertTrue(s.after("use {\"Type\":\"mmo_menu_open\"}").contains("[page ClassHubPage -> Steve] open"));
        assertTrue(s.after("use {\"Type\":\"mmo_quest_menu_open\"}").contains("[page ObjectiveBookPage -> Steve] open"));
    }

    @Test
    void unknownBoardOrShopShowsLockedNotice() {
        // Board and shop ids that don't exist show a locked notice.
        assertTrue(s.after("use {\"Type\":\"mmo_bounty_board_open\",\"Board\":\"nope\"}").contains("Bounties are locked."));
        assertTrue(s.after("use {\"Type\":\"mmo_token_shop_open\",\"Shop\":\"nope\"}").contains("The shop is locked."));
    }

    @Test
    void skillResetItemsResetTheTreeOrOpenTheSkillPicker() {
        assertTrue(s.after("use {\"Type\":\"mmo_skill_reset_select\"}").contains("[page SingleSkillResetPage -> Steve] open"));
        // With 20000 Mining XP set, click 0 on the mining tree claims one reward, so the claimed
        // count is 1 before the reset.
        assertTrue(s.after("click 0").contains("#ClaimedCount.TextSpans = \"1   Claimed\""), s.after("click 0"));
        // First RESET_ALL resets the tree and uses up the reset item, which the second use relies
        // on.
        assertTrue(s.after(RESET_ALL, 1).contains("Your skill tree was reset."), s.after(RESET_ALL, 1));
        // The claimed tier reward is claimable again.
        assertTrue(s.after("/skilltree mining", 2).contains("#ClaimedCount.TextSpans = \"0   Claimed\""), s.after("/skilltree mining", 2));
        // The reset item was used up: nothing is left in hand for a second reset.
        assertFalse(s.after(RESET_ALL, 2).contains("Your skill tree was reset."), s.after(RESET_ALL, 2));
    }

    @Test
    void lampRubOnAnItemWithoutLampDataIsRefused() {
        String out = s.after("use {\"Type\":\"mmo_skill_lamp_rub\"}");
        // The item in hand carries no lamp data, so the rub reports no skills to choose and opens
        // no lamp page.
        assertTrue(out.contains("No skills to choose.") && !out.contains("SkillLampPage"), out);
    }
}
