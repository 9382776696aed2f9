/*
 * Rolls random enhancement entries for weapons, tools and armor, each entry a "statId:amount"
 * string, and folds such strings into a stat-to-points map. Each roll method first draws a roll
 * count of 1 to 3. For every roll it then draws a kind and an integer amount from that kind's
 * inclusive range. Gathering skills are inferred from item id prefixes, so tool rolls can target
 * skill-specific luck and bonus XP stats. Every draw comes from the passed Random in a fixed
 * order, so a seeded Random gives repeatable results only while that call order is kept.
 */
package com.eltavan.mmoskilltree.item;

import com.eltavan.mmoskilltree.ability.damage.DamageSchools;
import com.eltavan.mmoskilltree.reward.MmoStats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ItemEnhanceRoll {

    private static final int MIN_ROLLS = 1;
    private static final int MAX_ROLLS = 3;

    private static final int DAMAGE_PERCENT_MIN = 5;
    private static final int DAMAGE_PERCENT_MAX = 15;
    private static final int DAMAGE_FLAT_MIN = 1;
    private static final int DAMAGE_FLAT_MAX = 4;
    private static final int LUCK_MIN = 3;
    private static final int LUCK_MAX = 10;
    private static final int BONUS_XP_MIN = 5;
    private static final int BONUS_XP_MAX = 15;

    private static final int CRIT_CHANCE_MIN = 2;
    private static final int CRIT_CHANCE_MAX = 6;
    private static final int CRIT_MULTIPLIER_MIN = 5;
    private static final int CRIT_MULTIPLIER_MAX = 15;
    private static final int LIFESTEAL_MIN = 2;
    private static final int LIFESTEAL_MAX = 5;
    private static final int COOLDOWN_REDUCTION_MIN = 2;
    private static final int COOLDOWN_REDUCTION_MAX = 6;

    private static final int DEFENSE_MIN = 3;
    private static final int DEFENSE_MAX = 8;
    private static final int SCHOOL_RESIST_MIN = 5;
    private static final int SCHOOL_RESIST_MAX = 15;

    private static final int WEAPON_ENTRY_KINDS = 8;
    private static final int ARMOR_ENTRY_KINDS = 4;

    private ItemEnhanceRoll() {
    }

    private static final Map<String, String> GATHERING_TOOL_SKILLS = Map.of(
        "Tool_Pickaxe_", "MINING",
        "Tool_Hatchet_", "WOODCUTTING",
        "Tool_Shovel_", "EXCAVATION",
        "Tool_Sickle_", "HARVESTING"
    );

    /**
     * Copied once at class load. randomSchool needs this list to be non-empty, since nextInt(0)
     * throws.
     */
    private static final List<String> SCHOOLS = List.copyOf(DamageSchools.SCHOOL_IDS);

    /**
     * Any combat skill other than UNARMED counts as weaponish, even without a weapon block.
     */
    public static boolean isWeaponish(boolean hasWeaponBlock, @Nonnull String combatSkillId) {
        return hasWeaponBlock || !"UNARMED".equals(combatSkillId);
    }

    /**
     * Matches by substring, so "Tool_Pickaxe_Iron" gives MINING. Map.of has no fixed iteration
     * order, so an id holding two prefixes has no guaranteed winner.
     */
    @Nullable
    public static String inferGatheringSkill(@Nonnull String itemId) {
        for (Map.Entry<String, String> e : GATHERING_TOOL_SKILLS.entrySet()) {
            if (itemId.contains(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * The first id in the lineage that matches wins, so the order of the list sets priority.
     */
    @Nullable
    public static String inferGatheringSkill(@Nonnull List<String> lineage) {
        for (String itemId : lineage) {
            String skill = inferGatheringSkill(itemId);
            if (skill != null) {
                return skill;
            }
        }
        return null;
    }

    /**
     * count is the number of rolls, not of entries. The school kinds add one entry per school stat
     * id, so the result can hold more than three strings.
     */
    @Nonnull
    public static String[] rollWeapon(@Nonnull Random random, @Nonnull String combatSkillId) {
        int count = rollCount(random);
        List<String> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.addAll(rollWeaponEntry(random, combatSkillId));
        }
        return entries.toArray(String[]::new);
    }

    @Nonnull
    public static String[] rollTool(@Nonnull Random random, @Nullable String gatheringSkillId) {
        int count = rollCount(random);
        String[] entries = new String[count];
        for (int i = 0; i < count; i++) {
            entries[i] = rollToolEntry(random, gatheringSkillId);
        }
        return entries;
    }

    @Nonnull
    public static String[] rollArmor(@Nonnull Random random) {
        int count = rollCount(random);
        List<String> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.addAll(rollArmorEntry(random));
        }
        return entries.toArray(String[]::new);
    }

    @Nonnull
    public static Map<String, Double> toEntryMap(@Nonnull String[] entries) {
        Map<String, Double> out = new LinkedHashMap<>();
        for (String raw : entries) {
            if (raw == null) {
                continue;
            }
            StatLineFormat.ParsedEntry parsed = StatLineFormat.parseEntry(raw);
            if (parsed != null) {
                out.merge(parsed.statId(), parsed.points(), Double::sum);
            }
        }
        return out;
    }

    private static int rollCount(@Nonnull Random random) {
        // nextInt(3) yields 0 to 2, giving 1 to 3 rolls.
        return MIN_ROLLS + random.nextInt(MAX_ROLLS);
    }

    @Nonnull
    private static List<String> rollWeaponEntry(@Nonnull Random random, @Nonnull String combatSkillId) {
        // There are eight equally likely kinds, and the default arm stands for kind 7. In the
        // school arms the school is drawn before the amount, and one amount is shared by every
        // stat id of that school.
        return switch (random.nextInt(WEAPON_ENTRY_KINDS)) {
            case 0 -> List.of(entry(MmoStats.damageStatId(combatSkillId),
                rollInt(random, DAMAGE_PERCENT_MIN, DAMAGE_PERCENT_MAX)));
            case 1 -> List.of(entry(MmoStats.damageFlatStatId(combatSkillId),
                rollInt(random, DAMAGE_FLAT_MIN, DAMAGE_FLAT_MAX)));
            case 2 -> entries(DamageSchools.bonusStatIds(randomSchool(random)),
                rollInt(random, DAMAGE_PERCENT_MIN, DAMAGE_PERCENT_MAX));
            case 3 -> entries(DamageSchools.bonusFlatStatIds(randomSchool(random)),
                rollInt(random, DAMAGE_FLAT_MIN, DAMAGE_FLAT_MAX));
            case 4 -> List.of(entry("MMO_CritChance",
                rollInt(random, CRIT_CHANCE_MIN, CRIT_CHANCE_MAX)));
            case 5 -> List.of(entry("MMO_CritMultiplier",
                rollInt(random, CRIT_MULTIPLIER_MIN, CRIT_MULTIPLIER_MAX)));
            case 6 -> List.of(entry("MMO_Lifesteal",
                rollInt(random, LIFESTEAL_MIN, LIFESTEAL_MAX)));
            default -> List.of(entry("MMO_CooldownReduction",
                rollInt(random, COOLDOWN_REDUCTION_MIN, COOLDOWN_REDUCTION_MAX)));
        };
    }

    @Nonnull
    private static List<String> entries(@Nonnull List<String> statIds, int amount) {
        List<String> out = new ArrayList<>(statIds.size());
        for (String statId : statIds) {
            out.add(entry(statId, amount));
        }
        return out;
    }

    @Nonnull
    private static List<String> rollArmorEntry(@Nonnull Random random) {
        // There are four equally likely kinds, and the default arm covers kind 3.
        return switch (random.nextInt(ARMOR_ENTRY_KINDS)) {
            case 0 -> List.of(entry("MMO_Defense",
                rollInt(random, DEFENSE_MIN, DEFENSE_MAX)));
            case 1 -> entries(DamageSchools.resistStatIds(randomSchool(random)),
                rollInt(random, SCHOOL_RESIST_MIN, SCHOOL_RESIST_MAX));
            case 2 -> List.of(entry("MMO_Luck",
                rollInt(random, LUCK_MIN, LUCK_MAX)));
            default -> List.of(entry("MMO_BonusXp",
                rollInt(random, BONUS_XP_MIN, BONUS_XP_MAX)));
        };
    }

    @Nonnull
    private static String rollToolEntry(@Nonnull Random random, @Nullable String gatheringSkillId) {
        // The coin flip is drawn before the amount. A null skill falls back to the generic Luck or
        // BonusXp stat.
        boolean luck = random.nextBoolean();
        String statId = luck
            ? (gatheringSkillId != null ? MmoStats.luckStatId(gatheringSkillId) : "MMO_Luck")
            : (gatheringSkillId != null ? MmoStats.bonusXpStatId(gatheringSkillId) : "MMO_BonusXp");
        int amount = luck
            ? rollInt(random, LUCK_MIN, LUCK_MAX)
            : rollInt(random, BONUS_XP_MIN, BONUS_XP_MAX);
        return entry(statId, amount);
    }

    @Nonnull
    private static String randomSchool(@Nonnull Random random) {
        return SCHOOLS.get(random.nextInt(SCHOOLS.size()));
    }

    private static int rollInt(@Nonnull Random random, int min, int max) {
        // Bounds are inclusive: min 5 and max 15 draw nextInt(11), giving 5 to 15.
        return min + random.nextInt(max - min + 1);
    }

    @Nonnull
    private static String entry(@Nonnull String statId, int amount) {
        // Produces the "statId:amount" form, for example "MMO_Lifesteal:4".
        return statId + ":" + amount;
    }
}
