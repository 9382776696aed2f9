/*
 * Builds a fresh mutable map from sword item name to its default XP value. It mixes plain
 * Weapon_Sword_ keys with named item sets whose keys have no Weapon_ prefix. getDefaults fills a
 * new ConcurrentHashMap on every call. SwordsDefaults applies putAll with this map after
 * LongswordDefaults, so any key present in both ends up with the value given here.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A static-only holder whose one public method is getDefaults.
 */
public final class SwordDefaults {

    /**
     * The private constructor blocks instantiation.
     */
    private SwordDefaults() {}

    /**
     * Each call rebuilds the table from scratch, so callers never share a map.
     */
    public static Map<String, Long> getDefaults() {
        // The concurrent map rejects nulls and supports concurrent reads and writes on the
        // returned instance.
        Map<String, Long> m = new ConcurrentHashMap<>();

        // === WANMINE SWORDS ===
        m.put("WanMine_Lethal_Leftovers_Sword", 65L);
        // The apostrophe is stored as part of this key, so this key is a different string from the
        // same name spelled without it.
        m.put("WanMine_Gaia's_Wrath_Sword", 68L);
        m.put("WanMine_Quasar_Cosmic_Sword", 70L);

        // === TIER 0: Mithril and Onyxium swords ===
        m.put("Weapon_Sword_Mithril", 48L);
        m.put("Weapon_Sword_Onyxium", 55L);
        // Although they sit under the tier 0 heading, Adamantite, Bone and Cobalt are put at 25 to
        // 30, well below the 48 of Mithril and the 55 of Onyxium.
        m.put("Weapon_Sword_Adamantite", 30L);
        m.put("Weapon_Sword_Bone", 25L);
        m.put("Weapon_Sword_Cobalt", 25L);

        m.put("Weapon_Sword_Doomed", 28L);
        m.put("Weapon_Sword_Frost", 32L);

        m.put("Weapon_Sword_Thorium", 30L);

        // === WANMINE EMERALD SWORDS ===
        m.put("Broken_Emerald_Sword", 30L);
        // Every emerald, sapphire and cinder entry without the Uncommon_ prefix is put at 30, and
        // every Uncommon_ variant below is put at 10. Within these sets, the prefix alone
        // separates the two values.
        m.put("Emerald_Gladius", 30L);
        m.put("Emerald_Katana", 30L);
        m.put("Emerald_Runesword", 30L);
        m.put("Emerald_Sword_A", 30L);
        m.put("Ornate_Emerald_Sword", 30L);

        // === WANMINE SAPPHIRE SWORDS ===
        m.put("Broken_Sapphire_Sword", 30L);
        m.put("Ornate_Sapphire_Sword", 30L);
        m.put("Sapphire_Gladius", 30L);
        m.put("Sapphire_Katana", 30L);
        m.put("Sapphire_Runesword", 30L);
        m.put("Sapphire_Sword_A", 30L);

        // === WANMINE CINDER SWORDS ===
        m.put("Broken_Cinder_Sword", 30L);
        m.put("Cinder_Gladius", 30L);
        m.put("Cinder_Katana", 30L);
        m.put("Cinder_Shortsword", 30L);
        m.put("Cinder_Sword", 30L);
        m.put("Ornate_Cinder_Sword", 30L);

        // === UNCOMMON WANMINE EMERALD VARIANTS ===
        m.put("Uncommon_Broken_Emerald_Sword", 10L);
        m.put("Uncommon_Emerald_Gladius", 10L);
        m.put("Uncommon_Emerald_Katana", 10L);
        m.put("Uncommon_Emerald_Runesword", 10L);
        m.put("Uncommon_Emerald_Sword", 10L);
        m.put("Uncommon_Ornate_Emerald_Sword", 10L);

        // === UNCOMMON WANMINE SAPPHIRE SWORDS ===
        m.put("Uncommon_Broken_Sapphire_Sword", 10L);
        // Uncommon_Sapphire_Sword_A keeps its _A suffix, while the emerald counterpart
        // Uncommon_Emerald_Sword has none. Each spelling is a separate key.
        m.put("Uncommon_Ornate_Sapphire_Sword", 10L);
        m.put("Uncommon_Sapphire_Gladius", 10L);
        m.put("Uncommon_Sapphire_Katana", 10L);
        m.put("Uncommon_Sapphire_Runesword", 10L);
        m.put("Uncommon_Sapphire_Sword_A", 10L);

        // === UNCOMMON WANMINE RUBY SWORDS ===
        m.put("Uncommon_Broken_Ruby_Sword", 10L);
        m.put("Uncommon_Ornate_Ruby_Sword", 10L);
        m.put("Uncommon_Ruby_Runesword", 10L);
        m.put("Uncommon_Ruby_Sword", 10L);

        // === TIER 2: Bronze swords ===
        m.put("Weapon_Sword_Bronze", 9L);
        // The steel variants differ only by suffix: plain Steel is 12, Incandescent is 15 and
        // Rusty is 5.
        m.put("Weapon_Sword_Bronze_Ancient", 12L);
        m.put("Weapon_Sword_Iron", 10L);
        m.put("Weapon_Sword_Scrap", 8L);
        m.put("Weapon_Sword_Steel", 12L);
        m.put("Weapon_Sword_Steel_Incandescent", 15L);
        m.put("Weapon_Sword_Stone_Trork", 10L);
        m.put("Weapon_Sword_Copper", 6L);
        m.put("Weapon_Sword_Crude", 4L);
        m.put("Weapon_Sword_Cutlass", 8L);
        m.put("Weapon_Sword_Nexus", 10L);
        m.put("Weapon_Sword_Runic", 10L);
        m.put("Weapon_Sword_Silversteel", 12L);
        m.put("Weapon_Sword_Steel_Rusty", 5L);
        // Wood, at 3, is the lowest value in this map. The highest is WanMine_Quasar_Cosmic_Sword
        // at 70.
        m.put("Weapon_Sword_Wood", 3L);

        // === TIER 3: Void sword ===
        m.put("Weapon_Longsword_Void", 12L);

        // The map is returned as built, with no copy and no read-only wrapper.
        return m;
    }
}
