package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.util.MessageUtil;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.skill.SkillRegistry;

import java.awt.Color;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

public class SkillDisplayUtil {

    // -- Item icon resolution --
    // Resolves a skill's icon (declared in its SkillDefinition's IconPath) to an
    // ItemId suitable for ItemSlotButton.setItemId / ItemStack creation.
    //
    // The icon path is filesystem-relative ("Icons/ItemsGenerated/Ore_Arsenic.png"),
    // while ItemSlotButton/ItemStack accept only the bare item-id form
    // ("Ore_Arsenic"). We strip the prefix + extension on read.
    private static final String ICON_PATH_PREFIX = "Icons/ItemsGenerated/";
    private static final String ICON_PATH_SUFFIX = ".png";

    // Fallback iron bar (a generic 'no icon declared' item).
    private static final String SKILL_ICON_FALLBACK = "Ingredient_Bar_Iron";

    /**
     * Item id used as the icon for the "all skills" aggregate.
     */
    public static final String ALL_SKILLS_ICON = "Rock_Crystal_Iridescent_Small";

    /**
     * Recognised aggregate sentinels meaning "across every skill": null, blank,
     * or ALL / TOTAL / GLOBAL (case-insensitive).
     */
    public static boolean isAllSkills(@Nullable String skillId) {
        // Null and blank ids both count as the all-skills aggregate, so callers get the aggregate
        // icon rather than the fallback for them.
        return skillId == null || skillId.isBlank()
                || "ALL".equalsIgnoreCase(skillId)
                || "TOTAL".equalsIgnoreCase(skillId)
                || "GLOBAL".equalsIgnoreCase(skillId);
    }

    /**
     * Returns the icon item id to use for a chip/slot representing a skill OR
     * the "all skills" aggregate.
     */
    public static String resolveSkillOrAllIconItemId(@Nullable String skillId) {
        if (isAllSkills(skillId)) return ALL_SKILLS_ICON;
        return resolveSkillIconItemId(skillId);
    }

    /**
     * Translate a skill id to the item icon id declared in its SkillDefinition.
     * Returns {@link #SKILL_ICON_FALLBACK} on null/missing/empty or when the path
     * does not reduce to a bare item id.
     */
    public static String resolveSkillIconItemId(String skillId) {
        // Unlike isAllSkills, a blank but non-empty id is not caught here and goes to the registry
        // lookup.
        if (skillId == null || skillId.isEmpty()) return SKILL_ICON_FALLBACK;
        String path = SkillRegistry.getInstance().getIconPath(skillId);
        if (path == null || path.isEmpty()) return SKILL_ICON_FALLBACK;
        String trimmed = path;
        // The prefix and the suffix are each stripped only if present, so a path that is already a
        // bare id passes through.
        if (trimmed.startsWith(ICON_PATH_PREFIX)) {
            trimmed = trimmed.substring(ICON_PATH_PREFIX.length());
        }
        if (trimmed.endsWith(ICON_PATH_SUFFIX)) {
            trimmed = trimmed.substring(0, trimmed.length() - ICON_PATH_SUFFIX.length());
        }
        // Any remaining path separator means the path was outside the expected folder, so the
        // fallback is used instead of an invalid item id.
        if (trimmed.isEmpty() || trimmed.contains("/") || trimmed.contains("\\")) {
            return SKILL_ICON_FALLBACK;
        }
        return trimmed;
    }

    /**
     * Build an ItemWithAllMetadata carrying the skill's declared icon item id
     * (see {@link #resolveSkillIconItemId}). Callers should use
     * {@link #resolveSkillOrAllIconItemId} when the skillId may be the
     * "all skills" aggregate sentinel.
     */
    public static ItemWithAllMetadata resolveSkillIconItem(String skillId) {
        String itemId = resolveSkillIconItemId(skillId);
        ItemWithAllMetadata item = new ItemWithAllMetadata();
        item.itemId = itemId;
        // A quantity of 0 suppresses the quantity badge on this icon.
        item.quantity = 0; // Don't show quantity badge
        return item;
    }

    /** Item-name category prefixes Hytale asset ids carry as a leading segment (e.g. {@code Ore_Iron}). */
    private static final Set<String> ITEM_CATEGORY_PREFIXES = Set.of(
        "Ingredient", "Ore", "Tool", "Weapon", "Food", "Potion", "Recipe",
        "Plant", "Rock", "Armor", "Bandage", "Utility", "Block", "Consumable",
        "Furniture");

    /**
     * Convert an underscore key to a human-readable label: {@code "prof_fishing"}
     * becomes {@code "Prof Fishing"}. A null id yields an empty string so callers
     * never NPE.
     */
    public static String prettyId(String id) {
        if (id == null) return "";
        String s = id.replace('_', ' ').trim();
        // For an id of only underscores and spaces the original id is returned rather than an
        // empty label.
        if (s.isEmpty()) return id; // pathological all-underscore id - leave as-is
        StringBuilder out = new StringBuilder(s.length());
        boolean cap = true;
        for (char c : s.toCharArray()) {
            // A space is kept as is and capitalises the next character; every other character is
            // lower-cased, for example "ORE_IRON" gives "Ore Iron".
            if (c == ' ') { cap = true; out.append(c); continue; }
            out.append(cap ? Character.toUpperCase(c) : Character.toLowerCase(c));
            cap = false;
        }
        return out.toString();
    }

    /**
     * Produce a human-readable item label from an item asset id, dropping a leading
     * category segment so {@code "Ore_Iron"} renders as {@code "Iron"} rather than
     * {@code "Ore Iron"}.
     */
    public static String prettyItemName(String itemId) {
        if (itemId == null) return "";
        int i = itemId.indexOf('_');
        if (i > 0) {
            String head = itemId.substring(0, i);
            String tail = itemId.substring(i + 1);
            // Only a known category head is dropped, and only when text follows, so "Ore_" keeps
            // its head and "Sword_Iron" renders as "Sword Iron".
            if (!tail.isEmpty() && ITEM_CATEGORY_PREFIXES.contains(head)) {
                return prettyId(tail);
            }
        }
        return prettyId(itemId);
    }

    /** Plain-English combat text for level-up (no fancy font). */
    public static String combatTextLevelUp(String skillId, int newLevel, SkillComponent skills) {
        // Localize the skill name but render the line from the English table.
        String skillName = MessageUtil.formatMessageToPlainString(Messages.skillNameMsg(skillId).getFormattedMessage());
        // The skill name is localized to plain text, but the surrounding line always comes from
        // the English table.
        return Messages.getForLang("en", "ui.combattext.levelup", skillName, newLevel);
    }

    /** Colored message for chat/notification. */
    public static Message getLevelUpMessageByName(String skillId, int newLevel, SkillComponent skills) {
        return Messages.levelUpMsg(skillId, newLevel).color(Color.YELLOW).bold(true);
    }

    public static Message getTipMessage(SkillComponent skills, String tipKey) {
        return Msg.tr(tipKey).color(Color.WHITE);
    }

    public static Message getFirstSkillGainMessageByName(String skillId, SkillComponent skills) {
        // Fully localized: one key per language file, skill name passed in.
        return Msg.tr("notify.first_skill_gain", Messages.skillNameMsg(skillId)).color(Color.CYAN);
    }

    public static Message getFirstSkillHintMessage(SkillComponent skills) {
        return Msg.tr("notify.first_skill_hint").color(Color.WHITE);
    }

    /**
     * Formats a multiplier value for display (e.g., 1.15 -> "1.15", 2.0 -> "2.0"). Locale.ROOT
     * pins the decimal separator to a dot.
     */
    public static String formatMultiplier(double multiplier) {
        // Three decimals, then trailing zeros are stripped: 1.150 becomes "1.15", and 2.000
        // becomes "2." and then "2.0".
        String s = String.format(Locale.ROOT, "%.3f", multiplier);
        // Remove trailing zeros
        s = s.replaceAll("0+$", "");
        // Keep one digit after a trailing decimal point
        if (s.endsWith(".")) s = s + "0";
        return s;
    }

    /**
     * Returns a comma-separated, lower-cased list of registered skill IDs.
     * Format: "mining, woodcutting, smithing, ..."
     */
    public static String getSkillNamesList() {
        StringBuilder sb = new StringBuilder();
        // Ids appear in the registry's order and are lower-cased with Locale.ROOT so the result
        // does not depend on the server locale.
        for (String id : SkillRegistry.getInstance().allSkillIds()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(id.toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }
}
