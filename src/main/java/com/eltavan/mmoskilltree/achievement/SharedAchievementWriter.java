/*
 * Turns an AchievementDefinition into a JSON object in a shared schema, and lists the authored
 * fields that this JSON does not carry. write builds the object from top to bottom: the name and
 * enabled flag, a Text group of localization keys, Listing and Scoring groups, a merged Requires
 * gate, either MetaChildren or Criteria, Rewards, and a Meta block of mmoskilltree flags. Most
 * optional values are written only when they differ from a default, and addGroup drops any group
 * that ends up empty. droppedLeaves reads the same definition but shares no state with write.
 */
package com.eltavan.mmoskilltree.achievement;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.eltavan.common.factor.FactorCondition;
import com.eltavan.common.progress.ConventionKeys;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.mmoskilltree.content.SharedSchemaJson;
import com.eltavan.mmoskilltree.content.gate.GateFactors;
import com.eltavan.mmoskilltree.content.gate.GateSpecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class SharedAchievementWriter {

    /**
     * Points is written only when it differs from this value, so an achievement worth 10 points
     * has no Points key.
     */
    private static final int DEFAULT_POINTS = 10;

    private SharedAchievementWriter() {
    }

    @Nonnull
    public static JsonObject write(@Nonnull AchievementDefinition def) {
        JsonObject out = new JsonObject();
        // Locale.ROOT keeps the derived convention keys the same under every default locale, such
        // as one with Turkish dotless-i casing.
        String idLower = def.getId().toLowerCase(Locale.ROOT);

        out.addProperty("Name", def.getId());
        if (!def.isEnabled()) out.addProperty("Enabled", false);
        out.add("Text", text(def, idLower));

        JsonObject listing = new JsonObject();
        // A category of "misc" is left out, so it stands for an absent Category.
        if (!"misc".equals(def.getCategory())) listing.addProperty("Category", def.getCategory());
        if (!def.getSubcategory().isEmpty()) listing.addProperty("Subcategory", def.getSubcategory());
        if (def.getSortOrder() != 0) listing.addProperty("SortOrder", def.getSortOrder());
        if (def.getIcon() != null) listing.addProperty("Icon", def.getIcon());
        if (def.isHiddenFlagRaw()) listing.addProperty("Hidden", true);
        JsonArray chains = chains(def);
        if (chains != null) listing.add("Chains", chains);
        addGroup(out, "Listing", listing);

        JsonObject scoring = new JsonObject();
        if (def.getPoints() != DEFAULT_POINTS) scoring.addProperty("Points", def.getPoints());
        // A feat of strength is always written as not counting toward the total, even when
        // isCountsTowardTotal is true.
        if (!def.isCountsTowardTotal() || def.isFeatOfStrength()) scoring.addProperty("CountsTowardTotal", false);
        addGroup(out, "Scoring", scoring);

        // The authored gate is first merged with the separate feature list, and Requires is added
        // only when gate returns a non-null object.
        JsonObject requires = SharedSchemaJson.gate(mergedGate(def));
        if (requires != null) out.add("Requires", requires);

        if (def.isMeta()) {
            // A meta parent is an Achievement with MetaChildren and no Criteria.
            JsonArray children = new JsonArray();
            for (String child : def.getMetaChildren()) children.add(child);
            out.add("MetaChildren", children);
        } else {
            JsonObject criteria = new JsonObject();
            // Each criterion is keyed by its progressKey, and Gson's add replaces an existing
            // member, so two criteria with the same key leave only the later one.
            for (AchievementCriterion criterion : def.getCriteria()) {
                criteria.add(criterion.progressKey(),
                    SharedSchemaJson.objectiveLeaves(criterion.spec(), criterion.getTextKey()));
            }
            out.add("Criteria", criteria);
        }

        JsonObject rewards = new JsonObject();
        // Auto and Claim are each added only when non-null, and the Rewards group is dropped if
        // neither is added.
        JsonArray auto = SharedSchemaJson.rewards(def.getAutoClaimRewards());
        if (auto != null) rewards.add("Auto", auto);
        JsonArray claim = SharedSchemaJson.rewards(def.getManualClaimRewards());
        if (claim != null) rewards.add("Claim", claim);
        addGroup(out, "Rewards", rewards);

        if (def.getClaimAddedOn() != null) out.addProperty("ClaimAddedOn", def.getClaimAddedOn().toString());
        JsonObject knobs = metaKnobs(def);
        // The knobs are nested under an "mmoskilltree" key inside Meta, and Meta is omitted when
        // no knob is set.
        if (!knobs.entrySet().isEmpty()) {
            JsonObject meta = new JsonObject();
            meta.add("mmoskilltree", knobs);
            out.add("Meta", meta);
        }
        return out;
    }

    // Lists authored fields that the written JSON does not carry.
    @Nonnull
    public static List<String> droppedLeaves(@Nonnull AchievementDefinition def) {
        List<String> out = new ArrayList<>();
        String idLower = def.getId().toLowerCase(Locale.ROOT);
        if (def.getAuthoredDescription() != null) {
            out.add("the raw description (the line is the " + ConventionKeys.achievementDescription(idLower) + " key now)");
        }
        for (AchievementCriterion criterion : def.getCriteria()) {
            if (!criterion.getDisplayText().isBlank()) {
                // The index is reported one-based, so a criterion at index 0 is called criterion
                // 1.
                out.add("criterion " + (criterion.getIndex() + 1) + " displayText (step text is a localization key; author a TextKey)");
            }
        }
        return out;
    }

    @Nonnull
    private static JsonObject text(@Nonnull AchievementDefinition def, @Nonnull String idLower) {
        JsonObject text = new JsonObject();
        // An explicit key wins; otherwise the key is derived from the lowercased id.
        addKey(text, "TitleKey", def.getTitleKey() != null
            ? def.getTitleKey() : ConventionKeys.achievementTitle(idLower));
        addKey(text, "FlavorKey", def.getDescriptionKey() != null
            ? def.getDescriptionKey() : ConventionKeys.achievementDescription(idLower));
        if (def.getAuthoredDisplayName() != null) text.addProperty("DisplayName", def.getAuthoredDisplayName());
        JsonObject args = new JsonObject();
        addStrings(args, "Title", def.getTitleArgs());
        addStrings(args, "Flavor", def.getDescriptionArgs());
        // TextArgs appears only if the title or flavor args hold at least one non-blank string.
        if (!args.entrySet().isEmpty()) text.add("TextArgs", args);
        return text;
    }

    private static JsonArray chains(@Nonnull AchievementDefinition def) {
        List<AchievementDefinition.ChainRung> rungs = def.getChains();
        // A definition with no explicit rungs but flagged as in a chain gets one rung built from
        // its chain id and tier.
        if (rungs.isEmpty() && def.isInChain()) {
            rungs = List.of(new AchievementDefinition.ChainRung(def.getChainId(), def.getTier()));
        }
        // Returning null makes write leave Chains out of Listing.
        if (rungs.isEmpty()) return null;
        JsonArray out = new JsonArray();
        for (AchievementDefinition.ChainRung rung : rungs) {
            JsonObject entry = new JsonObject();
            entry.addProperty("Id", rung.id());
            // Only a positive tier is written, so a tier of 0 yields an entry with just Id.
            if (rung.tier() > 0) entry.addProperty("Tier", rung.tier());
            out.add(entry);
        }
        return out;
    }

    @Nonnull
    private static GateSpec mergedGate(@Nonnull AchievementDefinition def) {
        List<FactorCondition> extra = new ArrayList<>();
        // Features the authored gate already requires are skipped so they are not listed twice; if
        // the gate needs "x" and requiresFeatures is [x, y], only y is added.
        List<String> alreadyGated = GateSpecs.requiredFeatures(def.getRequires());
        for (String feature : def.getRequiresFeatures()) {
            if (!alreadyGated.contains(feature)) extra.add(GateFactors.feature(feature));
        }
        return GateSpecs.withFactors(def.getRequires(), extra);
    }

    @Nonnull
    private static JsonObject metaKnobs(@Nonnull AchievementDefinition def) {
        JsonObject knobs = new JsonObject();
        if (def.isServerFirst()) knobs.addProperty("ServerFirst", true);
        if (def.isFeatOfStrength()) knobs.addProperty("Feat", true);
        // A null or blank LegacySince is left out.
        if (def.getLegacySince() != null && !def.getLegacySince().isBlank())
            knobs.addProperty("LegacySince", def.getLegacySince());
        AchievementDefinition.Announcement announcement = def.getAnnouncement();
        if (announcement != null) {
            JsonObject announce = new JsonObject();
            announce.addProperty("TitleKey", announcement.titleKey());
            announce.addProperty("BodyKey", announcement.bodyKey());
            knobs.add("Announce", announce);
        }
        return knobs;
    }

    private static void addKey(@Nonnull JsonObject out, @Nonnull String key, @Nullable String value) {
        if (value != null) out.addProperty(key, value);
    }

    private static void addGroup(@Nonnull JsonObject out, @Nonnull String key, @Nonnull JsonObject group) {
        if (!group.entrySet().isEmpty()) out.add(key, group);
    }

    private static void addStrings(@Nonnull JsonObject out, @Nonnull String key, @Nonnull List<String> values) {
        if (values.isEmpty()) return;
        JsonArray array = new JsonArray();
        // Null and blank values are skipped, and the key is omitted when no value survives, e.g.
        // ["", null] writes nothing.
        for (String value : values) if (value != null && !value.isBlank()) array.add(value);
        if (!array.isEmpty()) out.add(key, array);
    }
}
