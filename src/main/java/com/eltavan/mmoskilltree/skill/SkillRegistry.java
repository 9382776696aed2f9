package com.eltavan.mmoskilltree.skill;

import com.eltavan.mmoskilltree.config.CustomSkillsConfig;
import com.eltavan.mmoskilltree.content.gate.MmoFeatures;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registry for all skill definitions (built-in and custom).
 * Singleton initialized with config data.
 */
public class SkillRegistry {

    /**
     * Set by init and replaced wholesale on each call; getInstance creates it lazily, and the
     * check-then-init there is not synchronized.
     */
    private static SkillRegistry instance;

    /**
     * Keys are upper-cased ids so lookups ignore case; insertion order is kept because it drives
     * roster placement order for custom skills.
     */
    private final Map<String, CustomSkill> customSkills = new LinkedHashMap<>();

    /** Skills contributed by the active content pack. Kept as a separate layer from
     *  {@link #customSkills} and replaced wholesale by {@link #applyPackLayer}, so
     *  {@link #clear} / {@link #reloadFromConfig} leave it untouched. Read by the
     *  same accessors; {@link #custom} lets a {@code customSkills} entry override a
     *  pack entry with the same id. */
    private final Map<String, CustomSkill> packSkills = new LinkedHashMap<>();

    private SkillRegistry() {
    }

    // ── Cached roster ────────────────────────────────────────────────────
    /**
     * The rendered roster — built-ins plus custom skills placed by their
     * {@link CustomSkill#getInsertAfter()} rules — rebuilt lazily after
     * {@link #invalidateRoster} clears it.
     *
     * <p>One immutable record per rebuild: the volatile publish hands out a single
     * self-consistent snapshot, so a reader never pairs an id list from one
     * rebuild with an upper-case id set from another.</p>
     */
    private record Roster(@Nonnull List<String> ids, @Nonnull Set<String> upperIds) {}

    /**
     * Null means stale. Rebuilding races are harmless: two threads may both build, but each
     * publishes a complete snapshot of the same inputs.
     */
    @Nullable
    private volatile Roster roster;

    /** Drops the cached {@link #roster} and bumps {@link #rosterGeneration}. */
    private void invalidateRoster() {
        // Clear before bumping, so a consumer that sees the new generation and reads the roster
        // never gets the old cached snapshot.
        roster = null;
        ROSTER_GENERATION.incrementAndGet();
    }

    /** Bumped by every roster invalidation and every {@link #init}; consumers can key
     *  derived caches on it. */
    private static final AtomicInteger ROSTER_GENERATION = new AtomicInteger();

    public static int rosterGeneration() {
        return ROSTER_GENERATION.get();
    }

    @Nonnull
    private Roster roster() {
        // Read the volatile field once so the null check and the return see the same snapshot.
        Roster current = roster;
        if (current != null) {
            return current;
        }
        // Built-ins first, in BUILTIN_SKILL_NAMES order, so insert-after rules can target them;
        // REPAIR, ALCHEMY and COOKING have data but are not in this list, so they never appear in
        // the roster.
        List<String> ids = new ArrayList<>(BUILTIN_SKILL_NAMES);
        insertCustomSkills(ids);
        Set<String> upper = new HashSet<>(ids.size() * 2);
        for (String id : ids) {
            upper.add(id.toUpperCase(Locale.ROOT));
        }
        // Immutable copies so callers handed the cached lists cannot alter the shared snapshot.
        Roster built = new Roster(List.copyOf(ids), Set.copyOf(upper));
        roster = built;
        return built;
    }

    /**
     * Data for a built-in skill type.
     */
    public record BuiltinSkillData(String displayName, SkillCategory category, String description,
                                   String iconPath, Set<TriggerType> triggerTypes,
                                   List<String> requiresFeatures) {

        /** Convenience constructor for always-on built-ins (no gating). */
        public BuiltinSkillData(String displayName, SkillCategory category, String description,
                                String iconPath, Set<TriggerType> triggerTypes) {
            // An empty requirement list means the skill is always available, since allAvailable of
            // nothing is vacuously true.
            this(displayName, category, description, iconPath, triggerTypes, List.of());
        }
    }

    /**
     * Built-in skill type IDs in display order.
     */
    @SuppressWarnings("java:S5778")
    public static final List<String> BUILTIN_SKILL_NAMES = List.of(
        "MINING", "WOODCUTTING", "EXCAVATION", "HARVESTING",
        "FISHING",
        "SWORDS", "DAGGERS", "POLEARMS", "STAVES",
        "AXES", "BLUNT",
        "ARCHERY",
        "MAGIC",
        "ARTILLERY",
        "UNARMED",
        "DEFENSE",
        "ACROBATICS",
        "CRAFTING", "ENCHANTING", "BUILDING",
        "TAMING"
    );

    /** Retired built-in skill ids. They are neither built-in nor custom, so data
     *  stored under them is not shown. Kept so migration code can name them. */
    public static final List<String> LEGACY_REMOVED_BUILTIN_SKILL_NAMES = List.of(
        "SMITHING");

    /**
     * Built-in skill type → display name, category, description, and icon mapping.
     */
    public static final java.util.Map<String, BuiltinSkillData> BUILTIN_SKILL_DATA;

    static {
        // LinkedHashMap keeps the entries in put order; keys must stay upper case because every
        // lookup upper-cases its input with Locale.ROOT.
        java.util.Map<String, BuiltinSkillData> map = new LinkedHashMap<>();
        map.put("MINING", new BuiltinSkillData("Mining", SkillCategory.GATHERING,
            "Break stone and ores to gain experience",
            "Icons/ItemsGenerated/Tool_Pickaxe_Crude.png",
            EnumSet.of(TriggerType.BREAK_BLOCK)));
        map.put("WOODCUTTING", new BuiltinSkillData("Woodcutting", SkillCategory.GATHERING,
            "Chop logs to gain experience",
            "Icons/ItemsGenerated/Tool_Hatchet_Crude.png",
            EnumSet.of(TriggerType.BREAK_BLOCK)));
        map.put("EXCAVATION", new BuiltinSkillData("Excavation", SkillCategory.GATHERING,
            "Dig soil and dirt to gain experience",
            "Icons/ItemsGenerated/Tool_Shovel_Crude.png",
            EnumSet.of(TriggerType.BREAK_BLOCK)));
        map.put("HARVESTING", new BuiltinSkillData("Harvesting", SkillCategory.GATHERING,
            "Harvest plants and crops to gain experience",
            "Icons/ItemsGenerated/Tool_Sickle_Crude.png",
            EnumSet.of(TriggerType.BREAK_BLOCK)));
        map.put("FISHING", new BuiltinSkillData("Fishing", SkillCategory.GATHERING,
            "Kill fish to gain experience",
            "Icons/ItemsGenerated/Fish_Bluegill_Item.png",
            EnumSet.of(TriggerType.CATCH_FISH, TriggerType.KILL_ENTITY)));
        map.put("SWORDS", new BuiltinSkillData("Swords", SkillCategory.COMBAT,
            "Deal damage with swords to gain experience",
            "Icons/ItemsGenerated/Weapon_Sword_Crude.png",
            EnumSet.of(TriggerType.DEAL_DAMAGE_PHYSICAL, TriggerType.KILL_ENTITY)));
        map.put("DAGGERS", new BuiltinSkillData("Daggers", SkillCategory.COMBAT,
            "Deal damage with daggers to gain experience",
            "Icons/ItemsGenerated/Weapon_Daggers_Crude.png",
            EnumSet.of(TriggerType.DEAL_DAMAGE_PHYSICAL, TriggerType.KILL_ENTITY)));
        map.put("POLEARMS", new BuiltinSkillData("Polearms", SkillCategory.COMBAT,
            "Deal damage with spears to gain experience",
            "Icons/ItemsGenerated/Weapon_Spear_Crude.png",
            EnumSet.of(TriggerType.DEAL_DAMAGE_PHYSICAL, TriggerType.KILL_ENTITY)));
        map.put("STAVES", new BuiltinSkillData("Staves", SkillCategory.COMBAT,
            "Deal damage with melee staves to gain experience",
            "Icons/ItemsGenerated/Weapon_Staff_Wizard.png",
            EnumSet.of(TriggerType.DEAL_DAMAGE_PHYSICAL, TriggerType.KILL_ENTITY)));
        map.put("AXES", new BuiltinSkillData("Axes", SkillCategory.COMBAT,
            "Deal damage with axes to gain experience",
            "Icons/ItemsGenerated/Weapon_Axe_Crude.png",
            EnumSet.of(TriggerType.DEAL_DAMAGE_PHYSICAL, TriggerType.BREAK_BLOCK)));
        map.put("BLUNT", new BuiltinSkillData("Blunt", SkillCategory.COMBAT,
            "Deal damage with clubs and maces to gain experience",
            "Icons/ItemsGenerated/Weapon_Club_Crude.png",
            EnumSet.of(TriggerType.DEAL_DAMAGE_PHYSICAL, TriggerType.KILL_ENTITY)));
        map.put("ARCHERY", new BuiltinSkillData("Archery", SkillCategory.COMBAT,
            "Deal damage with bows to gain experience",
            "Icons/ItemsGenerated/Weapon_Shortbow_Crude.png",
            EnumSet.of(TriggerType.DEAL_DAMAGE_PHYSICAL)));
        map.put("MAGIC", new BuiltinSkillData("Magic", SkillCategory.COMBAT,
            "Cast spells with wands and spellbooks to gain experience",
            "Icons/ItemsGenerated/Weapon_Wand_Root.png",
            EnumSet.of(TriggerType.DEAL_DAMAGE_PHYSICAL, TriggerType.KILL_ENTITY)));
        map.put("ARTILLERY", new BuiltinSkillData("Artillery", SkillCategory.COMBAT,
            "Use bombs and guns to gain experience",
            "Icons/ItemsGenerated/Weapon_Bomb.png",
            EnumSet.of(TriggerType.DEAL_DAMAGE_PHYSICAL, TriggerType.KILL_ENTITY)));
        map.put("UNARMED", new BuiltinSkillData("Unarmed", SkillCategory.COMBAT,
            "Deal damage without weapons to gain experience",
            "Icons/ItemsGenerated/Armor_Iron_Hands.png",
            EnumSet.of(TriggerType.DEAL_DAMAGE_PHYSICAL)));
        // The id stays DEFENSE while the display name is Block; saved data and config key on the
        // id.
        map.put("DEFENSE", new BuiltinSkillData("Block", SkillCategory.COMBAT,
            "Take damage to gain experience",
            "Icons/ItemsGenerated/Weapon_Shield_Iron.png",
            EnumSet.of(TriggerType.TAKE_DAMAGE)));
        // Taming — gated behind the "taming" feature.
        map.put("TAMING", new BuiltinSkillData("Taming", SkillCategory.MISC,
            "Tame and bond with creatures to gain experience",
            "Icons/ItemsGenerated/Deco_Rope.png",
            EnumSet.of(TriggerType.TAME_ENTITY),
            java.util.List.of("taming")));
        map.put("ACROBATICS", new BuiltinSkillData("Acrobatics", SkillCategory.COMBAT,
            "Run, swim, and stick your landings to gain experience",
            "Icons/ItemsGenerated/Armor_Iron_Legs.png",
            EnumSet.of(TriggerType.FALL_DAMAGE, TriggerType.MOVEMENT_SPRINT,
                       TriggerType.MOVEMENT_SWIM, TriggerType.MOVEMENT_SAFE_LANDING,
                       TriggerType.MOVEMENT_DANGEROUS_FALL_SURVIVED)));
        map.put("CRAFTING", new BuiltinSkillData("Crafting", SkillCategory.CRAFTING,
            "Craft items to gain experience",
            "Icons/ItemsGenerated/Tool_Hammer_Crude.png",
            EnumSet.of(TriggerType.CRAFT_ITEM)));
        // REPAIR and ALCHEMY use CRAFT_ITEM as their trigger.
        map.put("REPAIR", new BuiltinSkillData("Repair", SkillCategory.CRAFTING,
            "Repair tools and equipment to gain experience",
            "Icons/ItemsGenerated/Tool_Repair_Kit_Crude.png",
            EnumSet.of(TriggerType.CRAFT_ITEM)));
        // Present in the data map but not in BUILTIN_SKILL_NAMES: it counts as built-in for
        // isBuiltinSkill, which blocks custom skills with this id, yet it is not in the roster.
        map.put("ALCHEMY", new BuiltinSkillData("Alchemy", SkillCategory.CRAFTING,
            "Brew potions to gain experience",
            "Icons/ItemsGenerated/Potion_Health.png",
            EnumSet.of(TriggerType.CRAFT_ITEM)));
        map.put("ENCHANTING", new BuiltinSkillData("Enchanting", SkillCategory.CRAFTING,
            "Enchant items to gain experience",
            "Icons/ItemsGenerated/Recipe_Book_Magic_Air.png",
            EnumSet.of(TriggerType.CRAFT_ITEM)));
        map.put("COOKING", new BuiltinSkillData("Cooking", SkillCategory.CRAFTING,
            "Cook food to gain experience",
            "Icons/ItemsGenerated/Food_Egg.png",
            EnumSet.of(TriggerType.CRAFT_ITEM)));
        map.put("BUILDING", new BuiltinSkillData("Building", SkillCategory.MISC,
            "Place blocks to gain experience",
            "Icons/ItemsGenerated/Wood_Sticks.png",
            EnumSet.of(TriggerType.PLACE_BLOCK)));
        BUILTIN_SKILL_DATA = Collections.unmodifiableMap(map);
    }

    /**
     * Custom skills that ship with the mod itself, registered on top of whatever
     * the config supplies. Currently empty.
     */
    private static final List<CustomSkill> BUILTIN_CUSTOM_SKILLS = List.of();

    /**
     * Initialize the registry with the given custom skills.
     */
    public static void init(@Nonnull List<CustomSkill> customs) {
        // A fresh instance drops both layers, pack skills included; unlike reloadFromConfig,
        // nothing from an earlier instance survives.
        instance = new SkillRegistry();
        // The new instance starts with a null roster, so consumers keyed on the generation must
        // see a change even if no skill is registered below.
        ROSTER_GENERATION.incrementAndGet();
        for (CustomSkill builtin : BUILTIN_CUSTOM_SKILLS) {
            // Mod-shipped skills go in before config ones so a config skill with the same
            // upper-cased id replaces them.
            instance.register(builtin);
        }
        for (CustomSkill skill : customs) {
            instance.register(skill);
        }
    }

    /**
     * Initialize with no custom skills (built-ins only).
     */
    public static void init() {
        init(Collections.emptyList());
    }

    /**
     * Get the singleton instance. Initializes with built-ins if not yet initialized.
     */
    public static SkillRegistry getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }

    /**
     * {@code true} when an id is null or contains {@code '|'} or {@code ':'},
     * characters the per-player save format reserves. Public so other id
     * registries can apply the same rule.
     */
    public static boolean usesReservedDelimiter(@Nullable String id) {
        // Null counts as reserved so callers reject a missing id through the same check.
        return id == null || id.indexOf('|') >= 0 || id.indexOf(':') >= 0;
    }

    /**
     * Register a custom skill. Built-in skills cannot be overridden, and ids with
     * reserved delimiters ({@link #usesReservedDelimiter}) are refused with a warning.
     */
    public void register(@Nonnull CustomSkill skill) {
        // Checked before the delimiter test, so a built-in id is dropped silently with no warning.
        if (isBuiltinSkill(skill.getId())) {
            return; // Cannot override built-in skills
        }
        if (usesReservedDelimiter(skill.getId())) {
            SafeLog.warn("Custom skill '" + skill.getId() + "' is REFUSED: its id"
                + " contains '|' or ':', which the per-player save format reserves."
                + " Rename the skill.");
            return;
        }
        // A later registration with the same id in any case replaces the earlier one but keeps its
        // original map position.
        customSkills.put(skill.getId().toUpperCase(Locale.ROOT), skill);
        invalidateRoster();
    }

    /**
     * Clear all registered custom skills (the pack layer is left intact).
     */
    public void clear() {
        customSkills.clear();
        invalidateRoster();
    }

    /** Clears both layers, pack skills included. */
    public void clearAll() {
        customSkills.clear();
        packSkills.clear();
        invalidateRoster();
    }

    /**
     * Replaces the pack layer with {@code packLayer}. Ids with reserved delimiters
     * ({@link #usesReservedDelimiter}) are refused with a warning. */
    public void applyPackLayer(@Nonnull List<CustomSkill> packLayer) {
        // The whole layer is replaced; skills absent from packLayer are gone even if the list is
        // empty.
        packSkills.clear();
        for (CustomSkill skill : packLayer) {
            // Built-in ids are not filtered here; they are still shadowed, because every accessor
            // checks BUILTIN_SKILL_DATA first.
            if (usesReservedDelimiter(skill.getId())) {
                SafeLog.warn("Pack custom skill '" + skill.getId() + "' is REFUSED: its id"
                    + " contains '|' or ':', which the per-player save format reserves."
                    + " Rename the skill.");
                continue;
            }
            packSkills.put(skill.getId().toUpperCase(Locale.ROOT), skill);
        }
        invalidateRoster();
    }

    /** Case-insensitive single-skill lookup across both layers; the
     *  {@code customSkills} layer shadows the pack layer. */
    @Nullable
    private CustomSkill custom(@Nonnull String id) {
        // Locale.ROOT keeps upper-casing stable across server locales, for example so "i" does not
        // become a dotted capital I.
        String key = id.toUpperCase(Locale.ROOT);
        CustomSkill owner = customSkills.get(key);
        return owner != null ? owner : packSkills.get(key);
    }

    /** Combined custom skills, control layer shadowing pack entries by id. */
    @Nonnull
    private LinkedHashMap<String, CustomSkill> effectiveCustoms() {
        // Pack entries first, then putAll: an id in both layers keeps the pack entry's position
        // but takes the control-layer value.
        LinkedHashMap<String, CustomSkill> effective = new LinkedHashMap<>(packSkills);
        effective.putAll(customSkills);
        return effective;
    }

    /**
     * Reload skills from the CustomSkillsConfig.
     */
    public static void reloadFromConfig() {
        CustomSkillsConfig config = CustomSkillsConfig.getInstance();
        SkillRegistry registry = getInstance();
        // Only the control layer is cleared, so the active pack's skills survive a config reload.
        registry.clear();
        for (CustomSkill builtin : BUILTIN_CUSTOM_SKILLS) {
            registry.register(builtin);
        }
        for (CustomSkill skill : config.getCustomSkills()) {
            registry.register(skill);
        }
    }

    /**
     * Check if a skill name is a built-in type.
     */
    public static boolean isBuiltinSkill(@Nonnull String name) {
        return BUILTIN_SKILL_DATA.containsKey(name.toUpperCase(Locale.ROOT));
    }

    /**
     * Check if a skill name is a known skill (built-in or custom).
     * Ignores {@link MmoFeatures} gating.
     */
    public boolean isKnownSkill(@Nonnull String name) {
        return isBuiltinSkill(name) || isCustomSkill(name);
    }

    /**
     * A skill that is in the roster at all — the {@link #allSkillIds} membership
     * test, regardless of whether it is disabled or gated.
     */
    public boolean isActiveSkill(@Nonnull String name) {
        // Uses the upper-cased set so "mining" and "MINING" both match.
        return roster().upperIds().contains(name.toUpperCase(Locale.ROOT));
    }

    /**
     * A skill that may be offered to players: in the roster, not disabled in
     * config, and with its feature requirements satisfied.
     */
    public boolean isListableSkill(@Nonnull String skillId) {
        // Cheapest test first; the config lookups run only for ids in the roster.
        return isActiveSkill(skillId)
            && !CustomSkillsConfig.getInstance().isBuiltinDisabled(skillId)
            && isSkillAvailable(skillId);
    }

    /** The user-facing roster — {@link #allSkillIds} filtered to
     *  {@link #isListableSkill}. Reads the cached roster rather than rebuilding it. */
    @Nonnull
    public List<String> listableSkillIds() {
        // One snapshot for the whole loop, so a concurrent invalidation cannot mix two rosters.
        List<String> ids = roster().ids();
        List<String> out = new ArrayList<>(ids.size());
        for (String id : ids) {
            if (isListableSkill(id)) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Check if a skill name is a custom skill (pack-contributed or control-config).
     */
    public boolean isCustomSkill(@Nonnull String name) {
        return custom(name) != null;
    }

    /**
     * Get a custom skill by ID, or null if not found.
     */
    @Nullable
    public CustomSkill getCustomSkill(@Nonnull String name) {
        return custom(name);
    }

    // ──────────────────────────────────────────────
    // Skill metadata accessors (builtin or custom)
    // ──────────────────────────────────────────────

    @Nonnull
    public String getDisplayName(@Nonnull String skillId) {
        // Built-in data is consulted before custom layers in every accessor, so a custom skill can
        // never shadow a built-in's metadata.
        BuiltinSkillData builtin = BUILTIN_SKILL_DATA.get(skillId.toUpperCase(Locale.ROOT));
        if (builtin != null) return builtin.displayName();
        CustomSkill cs = custom(skillId);
        // Falls back to the raw id, so unknown ids still render as something.
        return cs != null ? cs.getDisplayName() : skillId;
    }

    @Nonnull
    public String getDescription(@Nonnull String skillId) {
        BuiltinSkillData builtin = BUILTIN_SKILL_DATA.get(skillId.toUpperCase(Locale.ROOT));
        if (builtin != null) return builtin.description();
        CustomSkill cs = custom(skillId);
        return cs != null ? cs.getDescription() : "";
    }

    @Nonnull
    public String getCategoryName(@Nonnull String skillId) {
        BuiltinSkillData builtin = BUILTIN_SKILL_DATA.get(skillId.toUpperCase(Locale.ROOT));
        if (builtin != null) return builtin.category().name();
        CustomSkill cs = custom(skillId);
        return cs != null ? cs.getCategoryName() : "MISC";
    }

    /**
     * Typed category lookup. Returns {@link SkillCategory#MISC} for unknown IDs.
     */
    @Nonnull
    public SkillCategory getCategory(@Nonnull String skillId) {
        BuiltinSkillData builtin = BUILTIN_SKILL_DATA.get(skillId.toUpperCase(Locale.ROOT));
        if (builtin != null) return builtin.category();
        CustomSkill cs = custom(skillId);
        return cs != null ? SkillCategory.of(cs.getCategoryName()) : SkillCategory.MISC;
    }

    /**
     * Icon for a skill: built-in icon path or custom skill icon path. Empty if
     * unknown or a custom skill has no icon.
     */
    @Nonnull
    public String getIconPath(@Nonnull String skillId) {
        BuiltinSkillData builtin = BUILTIN_SKILL_DATA.get(skillId.toUpperCase(Locale.ROOT));
        if (builtin != null) return builtin.iconPath();
        CustomSkill cs = custom(skillId);
        return (cs != null && cs.getIconPath() != null) ? cs.getIconPath() : "";
    }

    /**
     * The feature ids a skill's content depends on ({@link MmoFeatures}). Empty for
     * always-on skills. A config override wins for any skill id, built-ins included;
     * otherwise the built-in's list, then the custom skill's list.
     */
    @Nonnull
    public List<String> getRequiresFeatures(@Nonnull String skillId) {
        // The config override is checked first, so config can gate or ungate a built-in, including
        // making TAMING always-on with an empty list.
        List<String> override = CustomSkillsConfig.getInstance().getBuiltinRequiresFeatures(skillId);
        if (override != null) {
            return override;
        }
        BuiltinSkillData builtin = BUILTIN_SKILL_DATA.get(skillId.toUpperCase(Locale.ROOT));
        if (builtin != null) {
            return builtin.requiresFeatures();
        }
        CustomSkill cs = custom(skillId);
        return cs != null ? cs.getRequiresFeatures() : Collections.emptyList();
    }

    /**
     * True when all of this skill's required features ({@link #getRequiresFeatures})
     * are available. Vacuously true for always-on skills.
     */
    public boolean isSkillAvailable(@Nonnull String skillId) {
        return MmoFeatures.allAvailable(getRequiresFeatures(skillId));
    }

    @Nonnull
    public List<CustomSkill> getCustomSkills() {
        // A snapshot copy; later registrations do not show up in the returned list.
        return Collections.unmodifiableList(new ArrayList<>(effectiveCustoms().values()));
    }

    @Nonnull
    public List<String> allSkillIds() {
        // Copy of the cached interleaved roster
        return new ArrayList<>(roster().ids());
    }

    /**
     * Build the interleaved skill display-ordering list.
     * Starts from {@link #BUILTIN_SKILL_NAMES}, then processes {@link CustomSkill#getInsertAfter()}
     * rules. Custom skills without insert rules are appended at the end.
     */
    private void insertCustomSkills(List<String> ids) {
        List<CustomSkill> remaining = new ArrayList<>();
        for (CustomSkill cs : effectiveCustoms().values()) {
            if (cs.getInsertAfter() != null) {
                // Matches only ids already placed, built-ins or customs inserted earlier, so a
                // skill targeting a custom that comes later in map order falls to the end instead.
                int idx = indexOfIgnoreCase(ids, cs.getInsertAfter());
                if (idx >= 0) {
                    // Inserting directly after the target means two skills with the same target
                    // end up in reverse order: the later one sits nearer the target. Example: with
                    // A and then B both after MINING, the result is MINING, B, A.
                    ids.add(idx + 1, cs.getId());
                } else {
                    // Target not found — will be appended at end
                    remaining.add(cs);
                }
            } else {
                remaining.add(cs);
            }
        }
        // Append any skills whose insert target wasn't found (or had no target)
        for (CustomSkill cs : remaining) {
            ids.add(cs.getId());
        }
    }

    private static int indexOfIgnoreCase(List<String> list, String target) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equalsIgnoreCase(target)) return i;
        }
        return -1;
    }

    @Nonnull
    public List<String> getCustomSkillIds() {
        return Collections.unmodifiableList(new ArrayList<>(effectiveCustoms().keySet()));
    }

    /**
     * True when any custom skill is registered — control-layer or pack-layer.
     */
    public boolean hasCustomSkills() {
        // Checks the raw layers; an id present in both still counts once in getCustomSkillCount.
        return !customSkills.isEmpty() || !packSkills.isEmpty();
    }

    public int getCustomSkillCount() {
        return effectiveCustoms().size();
    }

    // ── Trigger query methods ──────────────────────────────────────

    /**
     * Check whether a skill can receive XP from the given trigger type.
     */
    public boolean hasTrigger(@Nonnull String skillId, @Nonnull TriggerType trigger) {
        // Built-in trigger sets are fixed here and cannot be changed by config or custom skills.
        BuiltinSkillData builtin = BUILTIN_SKILL_DATA.get(skillId.toUpperCase(Locale.ROOT));
        if (builtin != null) {
            return builtin.triggerTypes().contains(trigger);
        }
        CustomSkill cs = custom(skillId);
        return cs != null && cs.hasTrigger(trigger);
    }

    /**
     * Returns all trigger types for a skill.
     */
    @Nonnull
    public Set<TriggerType> getTriggerTypes(@Nonnull String skillId) {
        BuiltinSkillData builtin = BUILTIN_SKILL_DATA.get(skillId.toUpperCase(Locale.ROOT));
        if (builtin != null) {
            return builtin.triggerTypes();
        }
        CustomSkill cs = custom(skillId);
        return cs != null ? cs.getTriggerTypes() : java.util.Collections.emptySet();
    }

    /**
     * Get skill IDs in display-order for a specific category.
     * Handles built-in skills and custom skills with insert-after rules.
     * @param categoryName The category name (e.g., "COMBAT", "GATHERING")
     * @return List of skill IDs in display order
     */
    @Nonnull
    public List<String> allSkillIdsByCategory(@Nonnull String categoryName) {
        List<String> ids = new ArrayList<>();
        String upperCategory = categoryName.toUpperCase(Locale.ROOT);

        // Add built-in skills matching this category (in BUILTIN_SKILL_NAMES order)
        for (String skillId : BUILTIN_SKILL_NAMES) {
            BuiltinSkillData data = BUILTIN_SKILL_DATA.get(skillId);
            if (data != null && data.category().name().equals(upperCategory)) {
                ids.add(skillId);
            }
        }

        // Process custom skills with insert-after rules
        List<CustomSkill> remaining = new ArrayList<>();
        for (CustomSkill cs : effectiveCustoms().values()) {
            // This compares against the category name as stored, while getCategory maps through
            // SkillCategory.of, so the two lookups can disagree for unusual names.
            if (!cs.getCategoryName().equalsIgnoreCase(upperCategory)) continue;
            if (cs.getInsertAfter() != null) {
                // Targets only ids in this category list; a target in another category is not
                // found and the skill is appended at the end.
                int idx = indexOfIgnoreCase(ids, cs.getInsertAfter());
                if (idx >= 0) {
                    ids.add(idx + 1, cs.getId());
                } else {
                    remaining.add(cs);
                }
            } else {
                remaining.add(cs);
            }
        }
        for (CustomSkill cs : remaining) {
            ids.add(cs.getId());
        }

        return ids;
    }

}
