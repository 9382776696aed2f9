/*
 * Builds a test pack with two Magic abilities, a gear mod that adds two heal steps to one of them,
 * and an item grant tying that mod to a staff. The session binds each ability to slot 1 in turn
 * and casts it with the Pick key. The first cast aims the damage bolt at a spawned NPC. The second
 * casts the self-heal while holding the staff after taking 20 damage. Tests read the output after
 * each press for damage, heals and the trigger and wrapper interactions that ran.
 */
package com.eltavan.mmoskilltree.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Abilities cast from bound keys through the shipped trigger roots and their anchor wrappers, with a
 * Magic test ability from a test pack (the gear grant is in GuideAndBaseItemsTest).
 */
class AbilityKeysTest {

    private static final String PACK = "mods/TestPack/";
    /**
     * Casting sends a 20-block selection ray, and each entity it hits takes 10 damage. XP routes
     * to Magic, and there is a 3 s cooldown.
     */
    private static final String BOLT = "{\"Cooldown\": {\"Ms\": 3000}, \"XpRouting\": {\"Skills\": [\"MAGIC\"]},"
            + " \"Body\": {\"Interactions\": [{\"Type\": \"MmoSelect\", \"Ray\": {\"Distance\": 20},"
            + " \"HitEntity\": [{\"Interactions\": [{\"Type\": \"MmoDamage\", \"Amount\": 10}]}]}]}}";
    /** A self-heal whose gear mod (held staff) splices two steps at its End anchor. */
    private static final String SALVE = "{\"Cooldown\": {\"Ms\": 3000}, \"XpRouting\": {\"Skills\": [\"MAGIC\"]},"
            + " \"Body\": {\"Interactions\": [{\"Type\": \"MmoHeal\", \"Amount\": 1}]}}";
    /**
     * Both modifiers insert at test_salve's END anchor, each adding one root interaction defined
     * further down the pack map: Test_Step_A heals 3 and Test_Step_B heals 5.
     */
    private static final String TWO_STEPS = "{\"TargetAbility\": \"test_salve\", \"Modifiers\": ["
            + "{\"Shape\": \"ADD_STEP\", \"TargetAbility\": \"test_salve\", \"InsertAnchor\": \"END\", \"StepPayload\": \"Test_Step_A\"},"
            + " {\"Shape\": \"ADD_STEP\", \"TargetAbility\": \"test_salve\", \"InsertAnchor\": \"END\", \"StepPayload\": \"Test_Step_B\"}]}";
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // The map pairs file paths under mods/ with their contents: manifest, abilities, the gear
        // mod, the staff grant and the two step interactions.
        s = ServerSession.play("Steve", Map.of(
                        PACK + "manifest.json", "{\"Group\": \"Tester\", \"Name\": \"TestPack\", \"Version\": \"1.0.0\"}",
                        PACK + "Server/MMOSkillTree/Abilities/test_bolt.json", BOLT,
                        PACK + "Server/MMOSkillTree/Abilities/test_salve.json", SALVE,
                        PACK + "Server/MMOSkillTree/AbilityMods/test_two_steps.json", TWO_STEPS,
                        PACK + "Server/MMOSkillTree/ItemAbilityGrants/test_staff.json",
                        "{\"Items\": [\"Weapon_Staff_Mithril\"], \"Grants\": [\"test_two_steps\"]}",
                        PACK + "Server/Item/RootInteractions/Test_Step_A.json",
                        "{\"Interactions\": [{\"Type\": \"MmoHeal\", \"Amount\": 3}]}",
                        PACK + "Server/Item/RootInteractions/Test_Step_B.json",
                        "{\"Interactions\": [{\"Type\": \"MmoHeal\", \"Amount\": 5}]}"),
                "/mmoability unlockall --arg1=actives",
                "/mmoability bind --arg1=1 --arg2=test_bolt",
                "pickup Rock_Stone",
                "spawn Trork_Warrior",
                "aim Trork_Warrior",
                "press Pick",
                "/mmoability bind --arg1=1 --arg2=test_salve",
                "pickup Weapon_Staff_Mithril",
                "hold Weapon_Staff_Mithril",
                "hurt 20",
                "press Pick",
                "hurt 1");
    }

    @Test
    void pressCastsTheBoundAbilityThroughItsWrapperAtTheAimedNpc() {
        assertEquals(0, s.exitCode());
        // after without an index is used here for the first press, the bolt. The second press is
        // read as after("press Pick", 2) below.
        String press = s.after("press Pick");
        // The NPC is at 100 health, so the bolt's single 10-damage hit leaves it at 90.0.
        assertTrue(press.contains("took 10.0 Physical damage, health now 90.0"), press);
        // The cast must pass through both the Pick trigger root and the bolt's own wrapper, and
        // each is named in the output.
        assertTrue(press.contains("MMO_Wrapper_Test_Bolt (Dodge)") && press.contains("MMO_Trigger_Pick (Pick)"), press);
    }

    @Test
    void everyStepOfAHeldGearModIsSplicedIntoTheCast() {
        // 100 - 20, healed 1 by the body and 3 + 5 by the mod's two End steps, then - 1.
        assertTrue(s.after("hurt 1").contains("health now 88.0"), s.after("press Pick", 2) + s.after("hurt 1"));
    }
}
