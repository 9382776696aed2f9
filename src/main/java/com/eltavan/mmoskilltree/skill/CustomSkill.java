package com.eltavan.mmoskilltree.skill;

import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Definition of a user-defined custom skill.
 * 
 * Custom skills are identified by a string ID (case-insensitive, stored as uppercase).
 * They can optionally specify a tree insertion point so they appear in the menu
 * between existing categories.
 */
public class CustomSkill {

    private final String id;
    private final String displayName;
    private final String categoryName;
    private final String description;
    @Nullable private final String descriptionKey;
    private final Set<TriggerType> triggerTypes;
    @Nullable private final String insertAfter;
    @Nullable private final String iconPath;
    private final List<String> requiresFeatures;
    /** Optional per-skill level-cap override. {@code null} = use the default. */
    @Nullable private final Integer maxLevel;

    /**
     * Create a custom skill definition.
     * 
     * @param id The unique skill identifier (will be stored as uppercase)
     * @param displayName The display name shown in the UI
     * @param categoryName The category name (e.g. "MINING"), new or existing
     * @param description The description shown in the XP bar hover
     * @param triggerTypes The set of trigger scopes this skill listens on
     */
    public CustomSkill(String id, String displayName, String categoryName,
                       String description, Set<TriggerType> triggerTypes) {
        this(id, displayName, categoryName, description, triggerTypes, null, null);
    }

    /**
     * Create a custom skill definition with tree placement.
     * 
     * @param id The unique skill identifier (will be stored as uppercase)
     * @param displayName The display name shown in the UI
     * @param categoryName The category name (e.g. "MINING"), new or existing
     * @param description The description shown in the XP bar hover
     * @param triggerTypes The set of trigger scopes this skill listens on
     * @param insertAfter The category ID to insert after (uppercase), or null for end
     */
    public CustomSkill(String id, String displayName, String categoryName,
                       String description, Set<TriggerType> triggerTypes,
                       @Nullable String insertAfter) {
        this(id, displayName, categoryName, description, triggerTypes, insertAfter, null);
    }

    /**
     * Create a custom skill definition with tree placement and optional icon.
     * 
     * @param id The unique skill identifier (will be stored as uppercase)
     * @param displayName The display name shown in the UI
     * @param categoryName The category name (e.g. "MINING"), new or existing
     * @param description The description shown in the XP bar hover
     * @param triggerTypes The set of trigger scopes this skill listens on
     * @param insertAfter The category ID to insert after (uppercase), or null for end
     * @param iconPath Asset path for the skill icon (e.g. "Custom/DualDaggers.png"), or null
     */
    public CustomSkill(String id, String displayName, String categoryName,
                       String description, Set<TriggerType> triggerTypes,
                       @Nullable String insertAfter, @Nullable String iconPath) {
        this(id, displayName, categoryName, description, triggerTypes, insertAfter, iconPath, null);
    }

    /**
     * Create a custom skill definition with full configuration.
     * 
     * @param id The unique skill identifier (will be stored as uppercase)
     * @param displayName The display name shown in the UI
     * @param categoryName The category name (e.g. "MINING"), new or existing
     * @param description The description shown in the XP bar hover
     * @param triggerTypes The set of trigger scopes this skill listens on
     * @param insertAfter The category ID to insert after (uppercase), or null for end
     * @param iconPath Asset path for the skill icon, or null
     * @param requiresFeatures List of features required to enable this skill
     */
    public CustomSkill(String id, String displayName, String categoryName,
                       String description, Set<TriggerType> triggerTypes,
                       @Nullable String insertAfter, @Nullable String iconPath,
                       @Nullable List<String> requiresFeatures) {
        this(id, displayName, categoryName, description, triggerTypes, insertAfter, iconPath, requiresFeatures, null);
    }

    /**
     * Create a custom skill definition with a translation key for its description.
     *
     * @param descriptionKey Locale key for the skill description; blank is treated as unset
     */
    public CustomSkill(String id, String displayName, String categoryName,
                       String description, Set<TriggerType> triggerTypes,
                       @Nullable String insertAfter, @Nullable String iconPath,
                       @Nullable List<String> requiresFeatures,
                       @Nullable String descriptionKey) {
        this(id, displayName, categoryName, description, triggerTypes,
                insertAfter, iconPath, requiresFeatures, descriptionKey, null);
    }

    /**
     * Create a custom skill definition with a per-skill level-cap override.
     *
     * @param maxLevel Optional per-skill cap; {@code null} or non-positive uses the default.
     */
    public CustomSkill(String id, String displayName, String categoryName,
                       String description, Set<TriggerType> triggerTypes,
                       @Nullable String insertAfter, @Nullable String iconPath,
                       @Nullable List<String> requiresFeatures,
                       @Nullable String descriptionKey,
                       @Nullable Integer maxLevel) {
        // A null id throws here. Upper-casing makes ids case-insensitive, so "mining" and "MINING"
        // become one skill.
        this.id = id.toUpperCase(Locale.ROOT);
        this.displayName = displayName;
        // A null category becomes MISC. Any other value is upper-cased, for example "mining"
        // becomes "MINING".
        this.categoryName = categoryName != null ? categoryName.toUpperCase(Locale.ROOT) : "MISC";
        this.description = description != null ? description : "";
        // Blank keys such as "  " are stored as null, so callers only check for null.
        this.descriptionKey = (descriptionKey != null && !descriptionKey.isBlank()) ? descriptionKey : null;
        // Copying into a fresh EnumSet accepts any collection, including an empty one. This copy also
        // protects the skill from later changes to the caller's set.
        this.triggerTypes = EnumSet.noneOf(TriggerType.class);
        if (triggerTypes != null) {
            this.triggerTypes.addAll(triggerTypes);
        }
        this.insertAfter = insertAfter != null ? insertAfter.toUpperCase(Locale.ROOT) : null;
        this.iconPath = iconPath;
        // Stored as a defensive unmodifiable copy. Null becomes an empty list, never null.
        this.requiresFeatures = requiresFeatures != null ? Collections.unmodifiableList(new ArrayList<>(requiresFeatures)) : Collections.emptyList();
        // Zero or negative caps become null, so the default applies. For example, 0 gives null and
        // 50 stays 50.
        this.maxLevel = (maxLevel != null && maxLevel > 0) ? maxLevel : null;
    }

    /**
     * Build a {@link CustomSkill} from loosely-typed fields. A missing display name
     * falls back to the id-derived name, and missing trigger types to an empty set.
     */
    @Nonnull
    public static CustomSkill of(@Nonnull String id,
                                 @Nullable String displayName,
                                 @Nullable String categoryName,
                                 @Nullable String description,
                                 @Nullable String descriptionKey,
                                 @Nullable Set<TriggerType> triggerTypes,
                                 @Nullable String insertAfter,
                                 @Nullable String iconPath,
                                 @Nullable List<String> requiresFeatures,
                                 @Nullable Integer maxLevel) {
        // An empty or null name falls back to the id. For example, "prehistory" gives
        // "Prehistory".
        String name = (displayName != null && !displayName.isEmpty()) ? displayName : idCased(id);
        return new CustomSkill(id, name, categoryName, description,
                triggerTypes != null ? triggerTypes : EnumSet.noneOf(TriggerType.class),
                insertAfter, iconPath, requiresFeatures, descriptionKey, maxLevel);
    }

    /** Fallback display name derived from the id: {@code PREHISTORY} to {@code Prehistory}. */
    @Nonnull
    static String idCased(@Nonnull String id) {
        // Only the first character is upper-cased and the rest are lower-cased, so "DUAL_DAGGERS"
        // gives "Dual_daggers". Underscores are kept.
        return id.isEmpty() ? id
                : id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * Parse a raw trigger-name list into a {@link TriggerType} set. One invalid name is
     * warned and skipped without dropping the rest.
     */
    @Nonnull
    public static Set<TriggerType> parseTriggers(@Nullable List<String> names,
                                                 @Nonnull String skillIdForLog) {
        Set<TriggerType> triggers = EnumSet.noneOf(TriggerType.class);
        if (names == null) {
            return triggers;
        }
        for (String name : names) {
            // Null and blank names are skipped without a warning. Only non-blank names that are
            // unknown get logged.
            if (name == null || name.isBlank()) {
                continue;
            }
            try {
                // Trimming and upper-casing lets " block_break " match the constant form. valueOf
                // throws for names that don't match, and that is caught below.
                triggers.add(TriggerType.valueOf(name.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                SafeLog.warn("Custom skill '" + skillIdForLog + "': unknown trigger type '"
                        + name + "'");
            }
        }
        return triggers;
    }

    // ==================== Getters ====================

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The literal display name as authored, or {@code null} when it was merely the
     * id-derived fallback ({@code PREHISTORY to Prehistory}) rather than a real replacement.
     */
    @Nullable
    public String getAuthoredDisplayName() {
        if (displayName == null || displayName.isEmpty()) {
            return null;
        }
        // A name equal to the id-derived fallback counts as not authored, even if it was written
        // out explicitly.
        return displayName.equals(idCased(id)) ? null : displayName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getDescription() {
        return description;
    }

    /** Translation key for the description, or {@code null} when authored as a literal. */
    @Nullable
    public String getDescriptionKey() {
        return descriptionKey;
    }

    /** The literal description as authored, or {@code null} when none was set. */
    @Nullable
    public String getAuthoredDescription() {
        // An empty string means unset. The constructor turns null into "".
        return description.isEmpty() ? null : description;
    }

    /**
     * Get the trigger types this skill listens on.
     */
    public Set<TriggerType> getTriggerTypes() {
        // Read-only view over the internal set. Callers cannot change the triggers.
        return Collections.unmodifiableSet(triggerTypes);
    }

    /**
     * Check if this skill has a specific trigger type.
     */
    public boolean hasTrigger(TriggerType trigger) {
        return triggerTypes.contains(trigger);
    }

    /**
     * Get the category ID to insert after in the tree layout.
     * 
     * @return Category ID (uppercase), or null for end-of-list
     */
    @Nullable
    public String getInsertAfter() {
        return insertAfter;
    }

    /**
     * Get the icon asset path for this skill.
     * 
     * @return Asset path (e.g. "Custom/DualDaggers.png"), or null if no icon
     */
    @Nullable
    public String getIconPath() {
        return iconPath;
    }

    /**
     * Get the list of required features to enable this skill.
     */
    public List<String> getRequiresFeatures() {
        return requiresFeatures;
    }

    /**
     * Per-skill level-cap override, or {@code null} when the default applies.
     */
    @Nullable
    public Integer getMaxLevel() {
        return maxLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomSkill that = (CustomSkill) o;
        // Equality uses only the id, ignoring case. Two skills with the same id but different
        // names or triggers are treated as equal.
        return id.equalsIgnoreCase(that.id);
    }

    @Override
    public int hashCode() {
        // Hashes the upper-cased id so the hash agrees with the case-insensitive equals. The id is
        // already upper-case, so this stays consistent.
        return Objects.hash(id.toUpperCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return "CustomSkill{id=" + id + ", display=" + displayName + ", category=" + categoryName + "}";
    }
}
