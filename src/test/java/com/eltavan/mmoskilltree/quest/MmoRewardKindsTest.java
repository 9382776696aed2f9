/*
 * Plays a scripted session in which a quest pays a boost token, a skill lamp and an ability
 * modifier on claim, then checks each payout in the command output. A heal ability and a modifier
 * aimed at it are written into a test pack. Two quests go into the common quest folder: one that
 * pays the three reward kinds and one whose lamp asks for zero picks. The commands run once in the
 * order given, and the test reads the output that follows chosen commands.
 */
package com.eltavan.mmoskilltree.quest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An owner quest's boost token, skill lamp and ability modifier rewards are paid on claim. */
class MmoRewardKindsTest {

    private static final String PACK = "mods/TestPack/Server/MMOSkillTree/";
    private static final String QUESTS = "mods/EltavanCommon/Quests/";
    /**
     * Run twice, before and after the claim, so the heal amount can be compared with and without
     * the modifier.
     */
    private static final String EXPLAIN = "/mmoability explain --arg1=test_heal";
    /**
     * Shared by both quests; breaking one Rock_Stone completes it.
     */
    private static final String OBJECTIVE = "\"Objectives\": {\"stone\": {\"Kind\": \"BREAK_BLOCK\", \"Target\": \"Rock_Stone\"}}";
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // Order matters: the quests are reloaded before they are accepted, and the second EXPLAIN
        // and the lamp check only mean something after the claim.
        s = ServerSession.play("Steve", Map.of(
                        "mods/TestPack/manifest.json", "{\"Group\": \"Tester\", \"Name\": \"TestPack\", \"Version\": \"1.0.0\"}",
                        PACK + "Abilities/test_heal.json",
                        "{\"Body\": {\"Interactions\": [{\"Type\": \"MmoHeal\", \"Amount\": {\"Base\": 10, \"ParamKeys\": [\"heal\"]}}]}}",
                        PACK + "AbilityMods/test_mod.json",
                        "{\"TargetAbility\": \"test_heal\", \"Modifiers\": [{\"ParamKey\": \"heal\", \"Value\": 5}]}",
                        QUESTS + "reward_trio.json", "{\"Text\": {\"DisplayName\": \"Reward Trio\"}, " + OBJECTIVE
                                + ", \"Rewards\": {\"Claim\": ["
                                + "{\"Kind\": \"Mmo_Boost_Token\", \"Params\": {\"skill\": \"mining\", \"multiplier\": 2, \"durationminutes\": 30}},"
                                + "{\"Kind\": \"Mmo_Lamp\", \"Params\": {\"amount\": 100}},"
                                + "{\"Kind\": \"Mmo_Ability_Mod\", \"Params\": {\"modid\": \"test_mod\"}}]}}",
                        QUESTS + "bad_lamp.json", "{" + OBJECTIVE
                                + ", \"Rewards\": {\"Claim\": [{\"Kind\": \"Mmo_Lamp\", \"Params\": {\"amount\": 100, \"picks\": 0}}]}}"),
                EXPLAIN,
                "/mmoquestadmin reload",
                "/quest accept --questId=reward_trio",
                "break Rock_Stone",
                "/quest claim --questId=reward_trio",
                "/mmoboost status --args=Steve",
                "hold Mmo_SkillLamp",
                EXPLAIN,
                "/mmoconfig validate");
    }

    @Test
    void claimPaysTheBoostTokenTheLampAndTheModifierAndAZeroPickLampIsRefused() {
        // The first EXPLAIN runs before the modifier is paid, so it shows only the ability's Base
        // of 10.
        assertTrue(s.after(EXPLAIN, 1).contains("Heals 10 health."), s.after(EXPLAIN, 1));
        assertTrue(s.after("/quest claim --questId=reward_trio").contains("Claimed the reward for Reward Trio."),
                s.after("/quest claim --questId=reward_trio"));
        assertTrue(s.after("/mmoboost status --args=Steve").contains("Token: 2.0x Mining XP (30m)"), s.after("/mmoboost status --args=Steve"));
        // The quest gives only an amount of 100, so the held lamp is expected to carry Picks 1.
        assertTrue(s.after("hold Mmo_SkillLamp").contains("\"MmoSkillLamp\": {\"Amount\": 100, \"Picks\": 1"), s.after("hold Mmo_SkillLamp"));
        // Base 10 plus test_mod's Value 5 on the heal ParamKey gives 15 once the modifier has been
        // paid.
        assertTrue(s.after(EXPLAIN, 2).contains("Heals 15 health."), s.after(EXPLAIN, 2));
        // The one quest error is bad_lamp's MALFORMED_LAMP_REWARD (Picks 0).
        assertTrue(s.after("/mmoconfig validate").contains("Quest validation: 1 error(s)"), s.after("/mmoconfig validate"));
    }
}
