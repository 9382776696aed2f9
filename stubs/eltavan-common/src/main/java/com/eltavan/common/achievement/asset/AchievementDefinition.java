// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.achievement.asset;

import com.eltavan.common.achievement.Achievement;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.progress.ContentText;
import com.eltavan.common.progress.ConventionKeys;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.asset.ContentListingAsset;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.quest.asset.QuestDefinition;
import com.eltavan.common.validation.Finding;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One achievement as authored in the shared schema: the runtime {@link Achievement} plus the authored words, listing
 * and the open {@code Meta} bag that mods read their own knobs from.
 */
public final class AchievementDefinition {

    static final String DOMAIN = "achievement";

    private final String id;
    private final Achievement achievement;
    private final String displayName;
    private final String titleKey;
    private final String flavorKey;
    private final List<String> titleArgs;
    private final List<String> flavorArgs;
    private final Map<String, String> criterionTextKeys;
    private final JsonObject meta;

    private AchievementDefinition(@Nonnull String id, @Nonnull Achievement achievement, @Nullable String displayName,
                                  @Nullable String titleKey, @Nullable String flavorKey, @Nonnull List<String> titleArgs,
                                  @Nonnull List<String> flavorArgs, @Nonnull Map<String, String> criterionTextKeys,
                                  @Nonnull JsonObject meta) {
        this.id = id;
        this.achievement = achievement;
        this.displayName = displayName;
        this.titleKey = titleKey;
        this.flavorKey = flavorKey;
        this.titleArgs = List.copyOf(titleArgs);
        this.flavorArgs = List.copyOf(flavorArgs);
        this.criterionTextKeys = Map.copyOf(criterionTextKeys);
        this.meta = meta;
    }

    @Nonnull public String id() { return id; }
    @Nonnull public Achievement achievement() { return achievement; }
    @Nullable public String displayName() { return displayName; }
    @Nullable public String titleKey() { return titleKey; }
    @Nullable public String flavorKey() { return flavorKey; }
    @Nonnull public List<String> titleArgs() { return titleArgs; }
    @Nonnull public List<String> flavorArgs() { return flavorArgs; }
    @Nullable public String category() { return achievement.category(); }
    @Nullable public String subcategory() { return achievement.subcategory(); }
    public int sortOrder() { return achievement.sortOrder(); }
    @Nullable public String icon() { return achievement.icon(); }
    @Nonnull public GateSpec requires() { return achievement.requires(); }
    @Nonnull public List<ContentListingAsset.ChainMembership> chains() { return achievement.chains(); }
    @Nonnull public JsonObject meta() { return meta; }

    /** The same definition over another runtime achievement. */
    @Nonnull
    AchievementDefinition with(@Nonnull Achievement other) {
        return new AchievementDefinition(id, other, displayName, titleKey, flavorKey, titleArgs, flavorArgs,
                criterionTextKeys, meta);
    }

    /** The authored text key of one criterion, or null. */
    @Nullable
    public String criterionTextKey(@Nonnull String criterionId) {
        return criterionTextKeys.get(criterionId);
    }

    /** A reward bucket ({@code [{"Kind", "Params"}]}); unreadable entries are skipped. */
    @Nonnull
    static List<RewardSpec> rewards(@Nonnull String id, @Nullable JsonElement list) {
        return QuestDefinition.rewards(id, list, f -> { });
    }

    /** Reads a shared-schema achievement body; what cannot be read is reported and left out. */
    @Nonnull
    public static AchievementDefinition read(@Nonnull String id, @Nonnull JsonObject body,
                                             @Nonnull Consumer<Finding> findings) {
        JsonObject text = QuestDefinition.object(body, "Text");
        JsonObject args = QuestDefinition.object(text, "TextArgs");
        JsonObject listing = QuestDefinition.object(body, "Listing");
        JsonObject scoring = QuestDefinition.object(body, "Scoring");
        JsonObject rewards = QuestDefinition.object(body, "Rewards");
        Map<String, String> textKeys = new LinkedHashMap<>();
        List<ObjectiveDef> criteria = QuestDefinition.objectives(id, QuestDefinition.object(body, "Criteria"),
                textKeys, new LinkedHashMap<>(), findings);
        List<String> children = QuestDefinition.strings(body.get("MetaChildren"));
        String titleKey = QuestDefinition.string(text, "TitleKey");
        String flavorKey = QuestDefinition.string(text, "FlavorKey");
        String displayName = QuestDefinition.string(text, "DisplayName");
        List<String> titleArgs = QuestDefinition.strings(args.get("Title"));
        List<String> flavorArgs = QuestDefinition.strings(args.get("Flavor"));
        ContentText.Builder words = ContentText.builder()
                .titleKey(titleKey)
                .titleConventionKey(ConventionKeys.achievementTitle(id))
                .displayName(displayName)
                .titleArgs(titleArgs.toArray())
                .flavorKey(flavorKey)
                .flavorConventionKey(ConventionKeys.achievementDescription(id))
                .flavorArgs(flavorArgs.toArray());
        for (Map.Entry<String, String> e : textKeys.entrySet()) words.objectiveKey(e.getKey(), e.getValue());
        boolean enabled = QuestDefinition.bool(body, "Enabled", true);
        Achievement.Builder b = Achievement.builder(id)
                .metaChildren(children)
                .autoRewards(rewards(id, rewards.get("Auto")))
                .claimRewards(rewards(id, rewards.get("Claim")))
                .points(QuestDefinition.integer(scoring, "Points", 10))
                .countsTowardTotal(QuestDefinition.bool(scoring, "CountsTowardTotal", true))
                .available(enabled)
                .hidden(QuestDefinition.bool(listing, "Hidden", false))
                .requirePrerequisites(QuestDefinition.bool(listing, "RequirePrerequisites", false))
                .requires(QuestDefinition.gate(id, body.get("Requires"), findings))
                .text(words.build())
                .icon(QuestDefinition.string(listing, "Icon"))
                .category(QuestDefinition.string(listing, "Category"))
                .subcategory(QuestDefinition.string(listing, "Subcategory"))
                .sortOrder(QuestDefinition.integer(listing, "SortOrder", 0))
                .chains(chains(listing.get("Chains")))
                .featOfStrength(QuestDefinition.bool(scoring, "FeatOfStrength", false))
                .legacySince(QuestDefinition.string(body, "LegacySince"))
                .claimAddedOn(date(id, QuestDefinition.string(body, "ClaimAddedOn"), findings))
                .occurrence(QuestDefinition.string(body, "Occurrence"))
                .serverFirst(QuestDefinition.bool(QuestDefinition.object(body, "Scoring"), "ServerFirst", false));
        for (ObjectiveDef c : criteria) b.criterion(c);
        return new AchievementDefinition(id, b.build(), displayName, titleKey, flavorKey, titleArgs, flavorArgs,
                textKeys, QuestDefinition.object(body, "Meta"));
    }

    @Nonnull
    private static List<ContentListingAsset.ChainMembership> chains(@Nullable JsonElement el) {
        List<ContentListingAsset.ChainMembership> out = new ArrayList<>();
        if (el == null || !el.isJsonArray()) return out;
        for (JsonElement e : el.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            String chainId = QuestDefinition.string(e.getAsJsonObject(), "Id");
            if (chainId != null) {
                out.add(new ContentListingAsset.ChainMembership(chainId, QuestDefinition.integer(e.getAsJsonObject(), "Tier", 0)));
            }
        }
        return out;
    }

    @Nullable
    private static LocalDate date(@Nonnull String id, @Nullable String text, @Nonnull Consumer<Finding> findings) {
        if (text == null) return null;
        try {
            return LocalDate.parse(text);
        } catch (RuntimeException e) {
            findings.accept(Finding.warning(DOMAIN, "BAD_DATE", "Achievement '" + id + "' ClaimAddedOn '" + text
                    + "' is not a yyyy-mm-dd date", id));
            return null;
        }
    }
}
