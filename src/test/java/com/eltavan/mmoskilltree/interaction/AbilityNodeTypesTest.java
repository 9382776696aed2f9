package com.eltavan.mmoskilltree.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The MMO ability node Types as ability JSON uses them. The heal and stat nodes run as
 * the shipped abilities Cleanse (MmoHeal 10) and Blood Pact (MmoChangeStat, paid with 10 health);
 * the reward and cast nodes, which no shipped ability uses, run as an item's inline interaction.
 */
class AbilityNodeTypesTest {

    private static final String HEAL = "/mmoability use --arg1=cleanse";
    private static final String DRAIN = "/mmoability use --arg1=blood_pact";
    /**
     * The command reward should show up as 250 Mining XP on the skills page opened by `click 1`,
     * not as a chat line.
     */
    private static final String REWARD = "use {\"Type\":\"MmoGrantReward\",\"Reward\":"
            + "{\"kind\":\"command\",\"command\":\"mmoawardxp {player} mining 250\"}}";
    private static final String XP_REWARD = "use {\"Type\":\"MmoGrantReward\",\"Reward\":"
            + "{\"kind\":\"xp\",\"skill\":\"harvesting\",\"amount\":120}}";
    /**
     * This ability id matches no ability, so the cast node has to tell the player rather than cast
     * anything.
     */
    private static final String CAST = "use {\"Type\":\"MmoCastAbility\",\"Ability\":\"no_such_ability\"}";

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // The steps run in this order, and `s.after(cmd, n)` reads the n-th run of `cmd`. The
        // first `hurt 1` comes after the heal and the second after Blood Pact, so each health
        // check sees only one node's effect. Abilities are unlocked first so both can be used.
        s = ServerSession.play("Steve",
                "/mmoability unlockall",
                "hurt 20",
                HEAL,
                "hurt 1",
                DRAIN,
                "hurt 1",
                REWARD,
                XP_REWARD,
                "/mmoxp",
                "click 1", // the class hub's Skills tile
                CAST);
    }

    @Test
    void healAndChangeStatNodesChangeHealth() {
        assertEquals(0, s.exitCode());
        assertTrue(s.after("hurt 20").contains("health now 80.0"), s.after("hurt 20"));
        // 80 + 10 healed - 1
        assertTrue(s.after("hurt 1", 1).contains("health now 89.0"), s.after("hurt 1", 1));
        // 89 - 10 paid for Blood Pact - 1
        assertTrue(s.after("hurt 1", 2).contains("health now 78.0"), s.after("hurt 1", 2));
    }

    @Test
    void grantRewardNodePaysTheReward() {
        String page = s.after("click 1");
        assertTrue(page.contains("#CardSkillName.TextSpans = \"Mining\"") && page.contains("#CardXpText.TextSpans = \"250  /"), page);
    }

    @Test
    void grantRewardNodePaysAnXpKindReward() {
        // Kind "xp" folds to Mmo_Xp and is paid through the xp authoring token (mmoawardxp).
        String page = s.after("click 1");
        // The `\1` back-reference pins both texts to one grid index, so the 120 XP must sit on the
        // Harvesting card itself, not on any card.
        assertTrue(page.matches("(?s).*#SkillGrid\\[(\\d+)] #CardSkillName\\.TextSpans = \"Harvesting\".*"
                + "#SkillGrid\\[\\1] #CardXpText\\.TextSpans = \"120  /.*"), page);
    }

    @Test
    void castNodeWithUnknownAbilityTellsThePlayer() {
        assertTrue(s.after(CAST).contains("Unknown ability."), s.after(CAST));
    }
}
