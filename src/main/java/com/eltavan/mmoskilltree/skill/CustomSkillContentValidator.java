package com.eltavan.mmoskilltree.skill;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.eltavan.common.validation.Finding;
import com.eltavan.common.validation.ValidationReport;
import com.eltavan.mmoskilltree.asset.type.CustomSkillAsset;
import com.eltavan.mmoskilltree.config.CustomSkillsConfig;
import com.eltavan.mmoskilltree.i18n.LocalizationConfig;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.validation.ContentAudit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Content validator for pack-authored custom skills - a {@code CustomSkillAsset} bundle ships a
 * whole new skill, so a typo there fails far from its source. The rules run as pure logic over a
 * list of {@link SkillView}s.
 *
 * <ul>
 *   <li><b>PACK_SKILL_SHADOWS_BUILTIN</b> (warning) - collides with a built-in skill id (ignored).</li>
 *   <li><b>RESERVED_DELIMITER</b> (error) - the id holds {@code '|'} or {@code ':'}, the per-player
 *       save format's reserved separators; such an id corrupts every later save entry.</li>
 *   <li><b>UNKNOWN_CATEGORY</b> (warning) - an unknown {@code SkillCategory} (falls back to MISC).</li>
 *   <li><b>UNKNOWN_TRIGGER</b> (warning) - an unknown trigger type (skipped).</li>
 *   <li><b>MISSING_NAME_LANG</b> (warning) - no display name and no {@code skill.<id>} lang key.</li>
 * </ul>
 */
public final class CustomSkillContentValidator {

    static final String DOMAIN = "custom_skill";

    private CustomSkillContentValidator() {}

    /** The inputs for one custom skill, decoupled from the live pack/config objects. */
    public record SkillView(@Nonnull String id, boolean shadowsBuiltin, @Nullable String categoryName,
                            @Nonnull List<String> rawTriggers, boolean hasAuthoredName, boolean hasNameLang) {}

    /**
     * Runs the live collection and rule pass; any throw, including an Error, is logged and turns
     * into an empty findings list, so a broken store or config never stops the audit.
     */
    @Nonnull
    public static List<Finding> validate() {
        try {
            return validate(collectViews());
        } catch (Throwable t) {
            SafeLog.warn("Custom-skill validation aborted: " + t.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Pure rule pass over the given views. Findings keep the order of the views, and within one
     * view the order of the rules.
     */
    @Nonnull
    public static List<Finding> validate(@Nonnull List<SkillView> views) {
        List<Finding> out = new ArrayList<>();
        for (SkillView v : views) {
            // Most serious first: a save-corrupting id is an error and skips the
            // cosmetic rules below.
            if (SkillRegistry.usesReservedDelimiter(v.id())) {
                out.add(Finding.error(DOMAIN, "RESERVED_DELIMITER",
                    "Custom skill '" + v.id() + "' contains '|' or ':', which the per-player save format "
                    + "reserves - such an id would corrupt every later entry of a player's custom-skill "
                    + "data on save, so the registry refuses it. Rename the skill.", v.id()));
                // A rejected id gets only this one finding; the shadow, category, trigger and name
                // checks are skipped for it.
                continue;
            }
            if (v.shadowsBuiltin()) {
                out.add(Finding.warning(DOMAIN, "PACK_SKILL_SHADOWS_BUILTIN",
                    "Custom skill '" + v.id() + "' shadows a built-in skill id; the pack layer skips it "
                    + "(a pack cannot redefine a built-in). Rename or remove it.", v.id()));
                continue;             // a doomed registration: its remaining fields are moot
            }
            // A null or blank category is not reported; only a non-blank name that matches no
            // SkillCategory constant is.
            if (v.categoryName() != null && !v.categoryName().isBlank()
                && !isKnownCategory(v.categoryName())) {
                out.add(Finding.warning(DOMAIN, "UNKNOWN_CATEGORY",
                    "Custom skill '" + v.id() + "' declares category '" + v.categoryName()
                    + "', not a known SkillCategory (GATHERING/COMBAT/CRAFTING/MISC); it falls back to MISC.",
                    v.id()));
            }
            for (String trig : v.rawTriggers()) {
                // Null and blank trigger entries are skipped silently; each unknown trigger gets
                // its own finding, so one skill can yield several.
                if (trig != null && !trig.isBlank() && !isKnownTrigger(trig)) {
                    out.add(Finding.warning(DOMAIN, "UNKNOWN_TRIGGER",
                        "Custom skill '" + v.id() + "' declares trigger '" + trig
                        + "', not a known TriggerType; it is skipped (the skill earns no XP from it).",
                        v.id()));
                }
            }
            if (!v.hasAuthoredName() && !v.hasNameLang()) {
                out.add(Finding.warning(DOMAIN, "MISSING_NAME_LANG",
                    "Custom skill '" + v.id() + "' has neither an authored display name nor a 'skill."
                    + v.id().toLowerCase(Locale.ROOT) + "' lang key; it renders its raw id.", v.id()));
            }
        }
        return out;
    }

    /** Collect every custom skill from the live asset store, then from the config file, deduped
     *  by uppercase id (the registry's own key). */
    @Nonnull
    private static List<SkillView> collectViews() {
        List<SkillView> views = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        LocalizationConfig loc = LocalizationConfig.getInstance();

        @SuppressWarnings("unchecked")
        AssetStore<String, CustomSkillAsset, ?> store =
            AssetRegistry.getAssetStore(CustomSkillAsset.class);
        if (store != null) {
            DefaultAssetMap<String, CustomSkillAsset> map =
                (DefaultAssetMap<String, CustomSkillAsset>) store.getAssetMap();
            for (Map.Entry<String, CustomSkillAsset> e : map.getAssetMap().entrySet()) {
                // The key is uppercased before dedup, so "mining" and "Mining" count as one skill
                // and only the first seen is viewed.
                String id = e.getKey().toUpperCase(Locale.ROOT);
                if (!seen.add(id)) continue;
                CustomSkillAsset a = e.getValue();
                String authored = a.getDisplayName();
                // A display name that only repeats the id-cased form of the id is treated as no
                // authored name, so it still needs a lang key.
                boolean hasAuthoredName = authored != null && !authored.isBlank()
                    && !authored.equals(CustomSkill.idCased(id));
                views.add(new SkillView(id, SkillRegistry.isBuiltinSkill(id),
                    a.getCategoryName(), a.getTriggerNames(), hasAuthoredName,
                    loc.hasClientKey("skill." + id.toLowerCase(Locale.ROOT))));
            }
        }

        // Config-file skills not already seen in the store; these are never reported as
        // shadowing a built-in.
        for (CustomSkill cs : CustomSkillsConfig.getInstance().getCustomSkills()) {
            String id = cs.getId().toUpperCase(Locale.ROOT);
            // The store pass runs first and fills the seen set, so a store skill wins over a
            // config skill with the same uppercase id.
            if (!seen.add(id)) continue;
            List<String> triggerNames = cs.getTriggerTypes().stream()
                .map(Enum::name).toList();
            views.add(new SkillView(id, false,
                cs.getCategoryName(), triggerNames,
                cs.getAuthoredDisplayName() != null,
                loc.hasClientKey("skill." + id.toLowerCase(Locale.ROOT))));
        }
        return views;
    }

    private static boolean isKnownCategory(@Nonnull String name) {
        // Both name checks trim and uppercase, so " combat " passes as COMBAT.
        try { SkillCategory.valueOf(name.trim().toUpperCase(Locale.ROOT)); return true; }
        catch (IllegalArgumentException e) { return false; }
    }

    private static boolean isKnownTrigger(@Nonnull String name) {
        try { TriggerType.valueOf(name.trim().toUpperCase(Locale.ROOT)); return true; }
        catch (IllegalArgumentException e) { return false; }
    }

    @Nonnull public static String summarize(@Nonnull List<Finding> findings) {
        return ValidationReport.summarize(ContentAudit.labelOf(DOMAIN), findings);
    }
    public static int problemCount(@Nonnull List<Finding> findings) {
        return ValidationReport.problemCount(findings);
    }

    public static void runAndLog() { ContentAudit.logDomain(DOMAIN, validate()); }
}
