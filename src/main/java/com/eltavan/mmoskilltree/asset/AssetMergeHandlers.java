/*
 * Receives load events from the server asset stores for each skill-tree content type and turns
 * their entries into pack layers for the matching config singletons, catalogs or registries. Raw
 * JSON types go through buildLayer, which keeps each entry's Payload object under its original key
 * and drops entries owned by the Hytale:Hytale pack. Decoded types are instead re-keyed to lower
 * case and handed over as whole asset objects. Many handlers also read a per-type replace flag
 * from PackControlRegistry and pass it along with the layer. The reapply methods rebuild the same
 * layers from the live stores in AssetRegistry for reloads, and retired types only produce
 * warnings listing their leftover ids.
 */
package com.eltavan.mmoskilltree.asset;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.eltavan.common.asset.AbstractRawJsonAsset;
import com.eltavan.mmoskilltree.ability.cast.PassiveAbilityTriggers;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.catalog.RetiredAbilityKeySweep;
import com.eltavan.mmoskilltree.ability.modifier.GearAbilityModSource;
import com.eltavan.mmoskilltree.ability.modifier.ParamClampTable;
import com.eltavan.mmoskilltree.achievement.CommonAchievementFold;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.asset.type.AchievementTemplateAsset;
import com.eltavan.mmoskilltree.asset.type.ActionRequirementAsset;
import com.eltavan.mmoskilltree.asset.type.BonusDropsAsset;
import com.eltavan.mmoskilltree.asset.type.BoostRuleAsset;
import com.eltavan.mmoskilltree.asset.type.BoostTemplateAsset;
import com.eltavan.mmoskilltree.asset.type.ClassDefinitionAsset;
import com.eltavan.mmoskilltree.asset.type.CommandRewardAsset;
import com.eltavan.mmoskilltree.asset.type.CommandRewardTemplateAsset;
import com.eltavan.mmoskilltree.asset.type.CustomSkillAsset;
import com.eltavan.mmoskilltree.asset.type.ItemAbilityGrantAsset;
import com.eltavan.mmoskilltree.asset.type.ItemRequirementAsset;
import com.eltavan.mmoskilltree.asset.type.LegacyAchievementAsset;
import com.eltavan.mmoskilltree.asset.type.LegacyDialogueAsset;
import com.eltavan.mmoskilltree.asset.type.LegacyQuestAsset;
import com.eltavan.mmoskilltree.asset.type.LegacyQuestGiverAsset;
import com.eltavan.mmoskilltree.asset.type.MasteryAsset;
import com.eltavan.mmoskilltree.asset.type.MasteryGeneratorAsset;
import com.eltavan.mmoskilltree.asset.type.MobKillXpAsset;
import com.eltavan.mmoskilltree.asset.type.ParamClampAsset;
import com.eltavan.mmoskilltree.asset.type.PowerLevelAsset;
import com.eltavan.mmoskilltree.asset.type.QuestTemplateAsset;
import com.eltavan.mmoskilltree.asset.type.UIThemeAsset;
import com.eltavan.mmoskilltree.asset.type.WorldRulesAsset;
import com.eltavan.mmoskilltree.asset.type.XpMapAsset;
import com.eltavan.mmoskilltree.boost.BoostRuleConfig;
import com.eltavan.mmoskilltree.config.AbilityClampOverridesConfig;
import com.eltavan.mmoskilltree.config.AbilityOverridesConfig;
import com.eltavan.mmoskilltree.config.AchievementConfig;
import com.eltavan.mmoskilltree.config.ActionRequirementsConfig;
import com.eltavan.mmoskilltree.config.BonusDropsConfig;
import com.eltavan.mmoskilltree.config.BoostTemplateConfig;
import com.eltavan.mmoskilltree.config.ClassesConfig;
import com.eltavan.mmoskilltree.config.CommandRewardsConfig;
import com.eltavan.mmoskilltree.config.ItemRequirementsConfig;
import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.config.MobKillXpConfig;
import com.eltavan.mmoskilltree.config.PowerLevelConfig;
import com.eltavan.mmoskilltree.config.UIThemeConfig;
import com.eltavan.mmoskilltree.config.WorldRulesConfig;
import com.eltavan.mmoskilltree.config.XpMapsConfig;
import com.eltavan.mmoskilltree.i18n.StatTooltipLangGenerator;
import com.eltavan.mmoskilltree.skill.CustomSkill;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skilltree.StatSubstrateBootstrap;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.world.WorldRulesMatcher;
import com.eltavan.mmoskilltree.world.WorldScope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Folds each asset store's pack layer into its config when the assets load,
 * and reapplies the live stores on reload.
 */
public final class AssetMergeHandlers {

    /**
     * Only static handlers live here; the private constructor keeps the class from being
     * instantiated.
     */
    private AssetMergeHandlers() {
    }

    /**
     * Quest templates go to LegacyQuestLayer as plain payloads keyed by asset id; no replace flag
     * is read for them.
     */
    public static void onQuestTemplateAssetsLoaded(LoadedAssetsEvent<String, QuestTemplateAsset, DefaultAssetMap<String, QuestTemplateAsset>> event) {
        LegacyQuestLayer.mergeTemplates(buildLayer(event.getAssetMap()));
    }

    /**
     * Quests use buildEntries instead of buildLayer, so each payload keeps the name of the pack
     * that supplied it.
     */
    public static void onQuestAssetsLoaded(LoadedAssetsEvent<String, LegacyQuestAsset, DefaultAssetMap<String, LegacyQuestAsset>> event) {
        LegacyQuestLayer.mergeQuests(buildEntries(event.getAssetMap()));
    }

    public static void onXpMapAssetsLoaded(LoadedAssetsEvent<String, XpMapAsset, DefaultAssetMap<String, XpMapAsset>> event) {
        // The layer keeps asset ids exactly as the store reports them, with no lower-casing. It
        // holds only entries that passed the Hytale:Hytale and Payload checks in buildLayer.
        Map<String, JsonObject> layer = buildLayer(event.getAssetMap());
        // The control key names this content type in PackControlRegistry; the resulting flag is
        // handed to the config's merge as its replace argument.
        boolean replace = PackControlRegistry.isReplace("xpmaps");
        XpMapsConfig.getInstance().mergePackLayer(layer, replace);
    }

    public static void onMobKillXpAssetsLoaded(LoadedAssetsEvent<String, MobKillXpAsset, DefaultAssetMap<String, MobKillXpAsset>> event) {
        Map<String, JsonObject> layer = buildLayer(event.getAssetMap());
        // Same path as the XP map handler, differing only in the control key and the target
        // config.
        boolean replace = PackControlRegistry.isReplace("mobkillxp");
        MobKillXpConfig.getInstance().mergePackLayer(layer, replace);
    }

    public static void onItemRequirementAssetsLoaded(LoadedAssetsEvent<String, ItemRequirementAsset, DefaultAssetMap<String, ItemRequirementAsset>> event) {
        Map<String, JsonObject> layer = buildLayer(event.getAssetMap());
        boolean replace = PackControlRegistry.isReplace("itemrequirements");
        ItemRequirementsConfig.getInstance().mergePackLayer(layer, replace);
    }

    public static void onActionRequirementAssetsLoaded(LoadedAssetsEvent<String, ActionRequirementAsset, DefaultAssetMap<String, ActionRequirementAsset>> event) {
        Map<String, JsonObject> layer = buildLayer(event.getAssetMap());
        // Action requirements are kept apart from item requirements, with a distinct asset type,
        // control key and config singleton.
        boolean replace = PackControlRegistry.isReplace("actionrequirements");
        ActionRequirementsConfig.getInstance().mergePackLayer(layer, replace);
    }

    public static void onBoostTemplateAssetsLoaded(LoadedAssetsEvent<String, BoostTemplateAsset, DefaultAssetMap<String, BoostTemplateAsset>> event) {
        Map<String, JsonObject> layer = buildLayer(event.getAssetMap());
        // Boost templates merge here as raw JSON; the decoded boost rules below take a different
        // path with no replace flag.
        boolean replace = PackControlRegistry.isReplace("boosttemplates");
        BoostTemplateConfig.getInstance().mergePackLayer(layer, replace);
    }

    /** Passes the decoded rules, keyed by lower-cased id, to {@link BoostRuleConfig}. */
    public static void onBoostRuleAssetsLoaded(LoadedAssetsEvent<String, BoostRuleAsset, DefaultAssetMap<String, BoostRuleAsset>> event) {
        // Lower-casing with Locale.ROOT gives the same key whatever the server locale is. Ids
        // differing only in case collapse to one entry, and the later one in iteration order wins:
        // "Haste" followed by "haste" leaves only the second asset, under "haste".
        Map<String, BoostRuleAsset> layer = new LinkedHashMap<>();
        for (Map.Entry<String, BoostRuleAsset> e : event.getAssetMap().getAssetMap().entrySet()) {
            layer.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
        // Unlike the JSON handlers, no Hytale:Hytale filter or replace flag applies here; every
        // decoded rule in the store is passed on.
        BoostRuleConfig.getInstance().mergePackLayer(layer);
    }

    public static void onAchievementTemplateAssetsLoaded(LoadedAssetsEvent<String, AchievementTemplateAsset, DefaultAssetMap<String, AchievementTemplateAsset>> event) {
        Map<String, JsonObject> layer = buildLayer(event.getAssetMap());
        // Templates and achievements go to the same AchievementConfig singleton, but through
        // separate merge methods with separate control keys.
        boolean replace = PackControlRegistry.isReplace("achievementtemplate");
        AchievementConfig.getInstance().mergePackTemplateLayer(layer, replace);
    }

    public static void onAchievementAssetsLoaded(LoadedAssetsEvent<String, LegacyAchievementAsset, DefaultAssetMap<String, LegacyAchievementAsset>> event) {
        Map<String, JsonObject> layer = buildLayer(event.getAssetMap());
        boolean replace = PackControlRegistry.isReplace("achievements");
        // The achievement entries merge through mergePackLayer; on reload,
        // reapplyAchievementPackLayers runs this merge after the template merge.
        AchievementConfig.getInstance().mergePackLayer(layer, replace);
    }

    /** Passes the decoded masteries, keyed by lower-cased id, to {@link MasteryConfig}. */
    public static void onMasteryAssetsLoaded(LoadedAssetsEvent<String, MasteryAsset, DefaultAssetMap<String, MasteryAsset>> event) {
        // Masteries go to mergePackAssetLayer, while the generators below go to
        // mergeGeneratorLayer of the same config; both are re-keyed in the same way.
        Map<String, MasteryAsset> layer = new LinkedHashMap<>();
        for (Map.Entry<String, MasteryAsset> e : event.getAssetMap().getAssetMap().entrySet()) {
            layer.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
        MasteryConfig.getInstance().mergePackAssetLayer(layer);
    }

    /** Passes the decoded generators, keyed by lower-cased id, to {@link MasteryConfig}. */
    public static void onMasteryGeneratorAssetsLoaded(LoadedAssetsEvent<String, MasteryGeneratorAsset, DefaultAssetMap<String, MasteryGeneratorAsset>> event) {
        Map<String, MasteryGeneratorAsset> layer = new LinkedHashMap<>();
        for (Map.Entry<String, MasteryGeneratorAsset> e : event.getAssetMap().getAssetMap().entrySet()) {
            layer.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
        MasteryConfig.getInstance().mergeGeneratorLayer(layer);
    }

    public static void onCommandRewardTemplateAssetsLoaded(LoadedAssetsEvent<String, CommandRewardTemplateAsset, DefaultAssetMap<String, CommandRewardTemplateAsset>> event) {
        Map<String, JsonObject> layer = buildLayer(event.getAssetMap());
        boolean replace = PackControlRegistry.isReplace("commandrewardtemplate");
        // Templates and reward entries share CommandRewardsConfig but merge through separate
        // methods, each with its own replace flag.
        CommandRewardsConfig.getInstance().mergePackTemplateLayer(layer, replace);
    }

    public static void onCommandRewardAssetsLoaded(LoadedAssetsEvent<String, CommandRewardAsset, DefaultAssetMap<String, CommandRewardAsset>> event) {
        Map<String, JsonObject> layer = buildLayer(event.getAssetMap());
        boolean replace = PackControlRegistry.isReplace("commandrewards");
        CommandRewardsConfig.getInstance().mergePackLayer(layer, replace);
    }

    /** Passes the decoded classes, keyed by lower-cased id, to {@link ClassesConfig}. */
    public static void onClassAssetsLoaded(LoadedAssetsEvent<String, ClassDefinitionAsset, DefaultAssetMap<String, ClassDefinitionAsset>> event) {
        Map<String, ClassDefinitionAsset> layer = new LinkedHashMap<>();
        // Class ids are lowered as for boost rules, so one id in any case maps to a single entry,
        // and no pack filter is applied.
        for (Map.Entry<String, ClassDefinitionAsset> e : event.getAssetMap().getAssetMap().entrySet()) {
            layer.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
        ClassesConfig.getInstance().mergePackAssetLayer(layer);
    }

    public static void onUIThemeAssetsLoaded(LoadedAssetsEvent<String, UIThemeAsset, DefaultAssetMap<String, UIThemeAsset>> event) {
        Map<String, JsonObject> layer = buildLayer(event.getAssetMap());
        boolean replace = PackControlRegistry.isReplace("uitheme");
        UIThemeConfig.getInstance().mergePackLayer(layer, replace);
    }

    // region Retired assets
    //
    // Retired asset types are not loaded; any pack files still present are
    // reported with a warning.

    /** Generic retired-asset warning. Skips {@code Hytale:Hytale}-owned entries. */
    public static <T extends JsonAssetWithMap<String, DefaultAssetMap<String, T>>>
            void onRetiredCommerceAssetsLoaded(LoadedAssetsEvent<String, T, DefaultAssetMap<String, T>> event,
                                               String oldPath, String replacement) {
        // The type parameter lets one method serve any retired asset type whose store uses a
        // string-keyed DefaultAssetMap. Callers supply the old folder and the replacement text for
        // the message.
        DefaultAssetMap<String, T> assetMap = event.getAssetMap();
        List<String> ids = new ArrayList<>();
        for (String key : assetMap.getAssetMap().keySet()) {
            // Entries owned by the Hytale:Hytale pack are not reported; only ids from other packs
            // are counted.
            if ("Hytale:Hytale".equals(assetMap.getAssetPack(key))) continue;
            ids.add(key);
        }
        // When no such ids exist, nothing is logged, so a server without leftover files sees no
        // warning.
        if (ids.isEmpty()) return;
        // Example: ids a and b give "Found 2 retired asset(s) under <oldPath> (a, b). They are NOT
        // loaded: <replacement> See ...". The replacement text is followed directly by a space and
        // the CONTENT_PACKS.md pointer.
        SafeLog.warn("Found " + ids.size() + " retired asset(s) under " + oldPath
                + " (" + String.join(", ", ids) + "). They are NOT loaded: " + replacement
                + " See CONTENT_PACKS.md for the authoring shape.");
    }

    /** Retired: quest-giver assets are replaced by NPC placement assets; leftover files are reported. */
    public static void onLegacyQuestGiverAssetsLoaded(LoadedAssetsEvent<String, LegacyQuestGiverAsset, DefaultAssetMap<String, LegacyQuestGiverAsset>> event) {
        DefaultAssetMap<String, LegacyQuestGiverAsset> assetMap = event.getAssetMap();
        List<String> ids = new ArrayList<>();
        for (String key : assetMap.getAssetMap().keySet()) {
            // Uses the same filter and empty check as the generic retired handler, but with a
            // fixed folder and message.
            if ("Hytale:Hytale".equals(assetMap.getAssetPack(key))) continue;
            ids.add(key);
        }
        if (ids.isEmpty()) return;
        SafeLog.warn("Found " + ids.size() + " retired quest-giver asset(s) under Server/MMOSkillTree/QuestGivers/ ("
                + String.join(", ", ids)
                + "). They are NOT loaded: an NPC's role, position, worlds, press-F destination"
                + " and availability are one asset now, Server/EltavanCommon/NpcPlacements/<id>.json."
                + " See CONTENT_PACKS.md for the authoring shape.");
    }

    /** Retired: conversations moved to the shared Server/EltavanCommon/Dialogues/ path; leftover files are reported. */
    public static void onLegacyDialogueAssetsLoaded(LoadedAssetsEvent<String, LegacyDialogueAsset, DefaultAssetMap<String, LegacyDialogueAsset>> event) {
        DefaultAssetMap<String, LegacyDialogueAsset> assetMap = event.getAssetMap();
        List<String> ids = new ArrayList<>();
        for (String key : assetMap.getAssetMap().keySet()) {
            if ("Hytale:Hytale".equals(assetMap.getAssetPack(key))) continue;
            ids.add(key);
        }
        if (ids.isEmpty()) return;
        // The count is the number of non-Hytale entries, and their ids are joined with a comma and
        // a space.
        SafeLog.warn("Found " + ids.size() + " conversation(s) under Server/MMOSkillTree/Dialogues/ ("
                + String.join(", ", ids)
                + "). They are NOT loaded: conversations live in one shared folder,"
                + " Server/EltavanCommon/Dialogues/<id>.json, which every mod on the server reads."
                + " The body is the same schema, so moving each file across is the whole change."
                + " See CONTENT_PACKS.md for the authoring shape.");
    }

    // endregion

    /** Reinstalls the quest template and quest layers from the live stores. */
    public static void reapplyQuestPackLayers() {
        // Templates are merged before quests, with the same merge calls the two load handlers
        // make, but fed from the current stores instead of an event.
        LegacyQuestLayer.mergeTemplates(liveLayer(QuestTemplateAsset.class));
        LegacyQuestLayer.mergeQuests(liveEntries(LegacyQuestAsset.class));
    }

    /** Reinstalls achievement pack layers from the live stores, like the quest layers above. */
    public static void reapplyAchievementPackLayers() {
        var config = AchievementConfig.getInstance();
        // Each merge reads its replace flag at reapply time rather than reusing the value seen at
        // load.
        config.mergePackTemplateLayer(liveLayer(AchievementTemplateAsset.class),
            PackControlRegistry.isReplace("achievementtemplate"));
        config.mergePackLayer(liveLayer(LegacyAchievementAsset.class),
            PackControlRegistry.isReplace("achievements"));
        // The refold call comes only after both merges, so it runs once the templates and
        // achievements in the config are both updated.
        CommonAchievementFold.refold();
    }

    private static <T extends AbstractRawJsonAsset> Map<String, JsonObject> liveLayer(Class<T> cls) {
        AssetStore<String, T, DefaultAssetMap<String, T>> store = AssetRegistry.getAssetStore(cls);
        // A missing store yields an empty layer instead of an exception, so a reapply still goes
        // through its merges.
        if (store == null) return new LinkedHashMap<>();
        return buildLayer(store.getAssetMap());
    }

    /**
     * This helper is fixed to the legacy quest type, the one layer built with buildEntries.
     */
    private static Map<String, LegacyQuestLayer.Entry> liveEntries(Class<LegacyQuestAsset> cls) {
        AssetStore<String, LegacyQuestAsset, DefaultAssetMap<String, LegacyQuestAsset>> store =
            AssetRegistry.getAssetStore(cls);
        if (store == null) return new LinkedHashMap<>();
        return buildEntries(store.getAssetMap());
    }

    /** Per-entry payload plus owning pack; drops {@code Hytale:Hytale} seeds and skips invalid Payloads. */
    private static Map<String, LegacyQuestLayer.Entry> buildEntries(DefaultAssetMap<String, LegacyQuestAsset> assetMap) {
        Map<String, LegacyQuestLayer.Entry> layer = new LinkedHashMap<>();
        for (Map.Entry<String, LegacyQuestAsset> e : assetMap.getAssetMap().entrySet()) {
            String key = e.getKey();
            // The pack name is read before the filter, so it serves both to exclude base game
            // seeds and to label the entry.
            String pack = assetMap.getAssetPack(key);
            if ("Hytale:Hytale".equals(pack)) continue;
            // A null payload is logged and left out rather than merged as an empty object.
            JsonObject payloadJson = e.getValue().getPayloadAsJsonObject();
            if (payloadJson == null) {
                SafeLog.warn("[AssetPacks] Skipping pack entry '" + key + "' - missing or invalid Payload object");
                continue;
            }
            // An entry whose pack cannot be resolved is still kept, labelled "<unknown pack>".
            layer.put(key, new LegacyQuestLayer.Entry(pack == null ? "<unknown pack>" : pack, payloadJson));
        }
        return layer;
    }

    /** Drops {@code Hytale:Hytale} seeds; logs and skips invalid Payloads. */
    private static <T extends AbstractRawJsonAsset> Map<String, JsonObject> buildLayer(DefaultAssetMap<String, T> assetMap) {
        // LinkedHashMap keeps the store's iteration order, so downstream merges receive entries in
        // the order the store lists them.
        Map<String, JsonObject> layer = new LinkedHashMap<>();
        for (Map.Entry<String, T> e : assetMap.getAssetMap().entrySet()) {
            String key = e.getKey();
            // Entries supplied by the base game pack are dropped, so the layer holds content from
            // other packs only.
            if ("Hytale:Hytale".equals(assetMap.getAssetPack(key))) continue;
            JsonObject payloadJson = e.getValue().getPayloadAsJsonObject();
            if (payloadJson == null) {
                SafeLog.warn("[AssetPacks] Skipping pack entry '" + key + "' - missing or invalid Payload object");
                continue;
            }
            // Keys are stored as given; they are unique because they come from the store's own
            // map.
            layer.put(key, payloadJson);
        }
        return layer;
    }

    // region Ability asset layer (per-ability content packs)

    /** Folds the ability assets into {@link AbilityCatalog}, then folds the owner
     * overrides on top and rebuilds {@link PassiveAbilityTriggers}. */
    public static void onAbilityAssetsLoaded(LoadedAssetsEvent<String, AbilityAsset, DefaultAssetMap<String, AbilityAsset>> event) {
        DefaultAssetMap<String, AbilityAsset> assetMap = event.getAssetMap();
        Map<String, AbilityAsset> layer = new LinkedHashMap<>();
        for (Map.Entry<String, AbilityAsset> e : assetMap.getAssetMap().entrySet()) {
            // Ability ids are lowered with Locale.ROOT before folding, which matches the keys
            // reapplyAbilityPackLayer builds.
            layer.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
        // The retired-key sweep runs before the fold and cannot abort it, because
        // sweepRetiredAbilityKeys catches every Throwable.
        sweepRetiredAbilityKeys();
        boolean replace = PackControlRegistry.isReplace("abilities");
        AbilityCatalog catalog = AbilityCatalog.getInstance();
        // The pack layer folds with the pack replace flag; the owner layer below always folds with
        // false, on top of whatever this fold left.
        catalog.fold(layer, replace);
        // Owner overrides are folded after the pack layer so they win.
        Map<String, AbilityAsset> ownerLayer = AbilityOverridesConfig.getInstance().resolveOverrideLayer(catalog.all());
        // An empty override layer skips the second fold entirely.
        if (!ownerLayer.isEmpty()) catalog.fold(ownerLayer, false);
        // The passive trigger index is rebuilt last, after both folds have settled the catalog.
        PassiveAbilityTriggers.rebuildIndex();
        // layer.size() counts assets after case-folding, so two ids differing only in case are
        // counted once.
        SafeLog.info("Ability asset layer: folded " + layer.size() + " ability asset(s) into AbilityCatalog"
                + " (replace=" + replace + "), " + ownerLayer.size() + " owner override(s): " + layer.keySet());
    }

    /** Hands every asset pack root to {@link RetiredAbilityKeySweep} to scan
     * ability files for retired keys. */
    private static void sweepRetiredAbilityKeys() {
        // Any Throwable, whether from AssetModule or from the sweep itself, is reduced to a
        // fine-level log line.
        try {
            List<RetiredAbilityKeySweep.PackRoot> roots = new ArrayList<>();
            // Every pack AssetModule lists becomes one PackRoot made of its name and root path.
            for (AssetPack pk : AssetModule.get().getAssetPacks()) {
                roots.add(new RetiredAbilityKeySweep.PackRoot(pk.getName(), pk.getRoot()));
            }
            RetiredAbilityKeySweep.scanPackAbilityFiles(roots);
        } catch (Throwable t) {
            SafeLog.fine("Retired-ability-key pack sweep skipped: " + t.getMessage());
        }
    }

    /** Re-folds the current ability asset store over {@link AbilityCatalog},
     * reloads and folds the owner overrides, then rebuilds the passive trigger
     * index. Returns the resulting effective catalog map. */
    @Nonnull
    @SuppressWarnings("unchecked")
    public static Map<String, AbilityAsset> reapplyAbilityPackLayer() {
        // The double cast through AssetStore<?, ?, ?> turns the returned store into the fully
        // typed form used below; it is unchecked, hence the suppression on the method.
        AssetStore<String, AbilityAsset, DefaultAssetMap<String, AbilityAsset>> store = (AssetStore<String, AbilityAsset, DefaultAssetMap<String, AbilityAsset>>) (AssetStore<?, ?, ?>) AssetRegistry.getAssetStore(AbilityAsset.class);
        Map<String, AbilityAsset> layer = new LinkedHashMap<>();
        // With no store the layer stays empty, and that empty layer is still folded with the pack
        // replace flag.
        if (store != null) {
            DefaultAssetMap<String, AbilityAsset> assetMap = store.getAssetMap();
            for (Map.Entry<String, AbilityAsset> e : assetMap.getAssetMap().entrySet()) {
                layer.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
            }
        }
        boolean replace = PackControlRegistry.isReplace("abilities");
        AbilityCatalog catalog = AbilityCatalog.getInstance();
        catalog.fold(layer, replace);
        // The override config's load() runs before the overrides are resolved here, a step the
        // load-event handler does not take.
        AbilityOverridesConfig.getInstance().load();
        Map<String, AbilityAsset> ownerLayer = AbilityOverridesConfig.getInstance().resolveOverrideLayer(catalog.all());
        if (!ownerLayer.isEmpty()) catalog.fold(ownerLayer, false);
        PassiveAbilityTriggers.rebuildIndex();
        SafeLog.info("Ability reload: re-folded " + layer.size() + " pack/default ability asset(s) + "
                + ownerLayer.size() + " owner override(s), " + catalog.size() + " effective");
        // The returned map is whatever catalog.all() yields after both folds and the index
        // rebuild.
        return catalog.all();
    }

    // ---- Modifier param clamp table (folds into ParamClampTable) ----

    /** Folds the clamp assets into {@link ParamClampTable}, with the owner
     * overrides from {@link AbilityClampOverridesConfig}. */
    public static void onParamClampAssetsLoaded(LoadedAssetsEvent<String, ParamClampAsset, DefaultAssetMap<String, ParamClampAsset>> event) {
        DefaultAssetMap<String, ParamClampAsset> assetMap = event.getAssetMap();
        Map<String, ParamClampAsset> layer = new LinkedHashMap<>();
        for (Map.Entry<String, ParamClampAsset> e : assetMap.getAssetMap().entrySet()) {
            // Clamp keys are lowered with Locale.ROOT, like ability keys.
            layer.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
        boolean replace = PackControlRegistry.isReplace("modifierclamps");
        AbilityClampOverridesConfig owner = AbilityClampOverridesConfig.getInstance();
        // The owner config is loaded, with false as its argument, before the table fold that calls
        // into it.
        owner.load(false);
        // ParamClampTable folds the pack layer and calls owner::resolveOverrideLayer itself. The
        // int it returns is the owner override count, used here only in the log line.
        int ownerCount = ParamClampTable.getInstance().fold(layer, replace, owner::resolveOverrideLayer);
        SafeLog.info("Modifier clamp asset layer: folded " + layer.size() + " clamp asset(s) + "
                + ownerCount + " owner override(s) into ParamClampTable (replace=" + replace
                + "): " + ParamClampTable.getInstance().all().keySet());
    }

    /** Passes the bonus-drop assets to {@link BonusDropsConfig}. */
    public static void onBonusDropsAssetsLoaded(LoadedAssetsEvent<String, BonusDropsAsset, DefaultAssetMap<String, BonusDropsAsset>> event) {
        // Only the asset values are kept, copied into a new list. Ids and owning packs are not
        // passed on, and neither a replace flag nor the Hytale:Hytale filter applies.
        List<BonusDropsAsset> layer = new ArrayList<>(event.getAssetMap().getAssetMap().values());
        BonusDropsConfig.getInstance().foldAssetLayer(layer);
    }

    /** Folds the item-ability grant assets into {@link GearAbilityModSource}'s catalog and logs them. */
    public static void onItemAbilityGrantAssetsLoaded(LoadedAssetsEvent<String, ItemAbilityGrantAsset, DefaultAssetMap<String, ItemAbilityGrantAsset>> event) {
        DefaultAssetMap<String, ItemAbilityGrantAsset> assetMap = event.getAssetMap();
        // The store's own map is handed over unchanged, keys in their original case, together with
        // the itemabilitygrants replace flag.
        GearAbilityModSource.fold(assetMap.getAssetMap(), PackControlRegistry.isReplace("itemabilitygrants"));
        // The logged count is the number of decoded grant entries, not the number the fold kept.
        int count = assetMap.getAssetMap().size();
        SafeLog.info("Item-ability-grant asset layer: decoded " + count + " grant asset(s): " + assetMap.getAssetMap().keySet());
    }

    // endregion

    // region Custom skills (per-skill content packs)

    /** Applies the custom skill assets as {@link SkillRegistry}'s pack layer,
     * re-runs per-skill stat registration, then regenerates the stat tooltips.
     * Entries shadowing a built-in skill id are skipped. */
    public static void onCustomSkillAssetsLoaded(LoadedAssetsEvent<String, CustomSkillAsset, DefaultAssetMap<String, CustomSkillAsset>> event) {
        List<CustomSkill> pack = new ArrayList<>();
        for (Map.Entry<String, CustomSkillAsset> e : event.getAssetMap().getAssetMap().entrySet()) {
            // Each skill is built from its asset with the store key. The built-in check below uses
            // the id of the resulting CustomSkill, not the key.
            CustomSkill cs = e.getValue().toCustomSkill(e.getKey());
            // A pack skill whose id matches a built-in skill is logged and left out of the list,
            // so it never reaches applyPackLayer.
            if (SkillRegistry.isBuiltinSkill(cs.getId())) {
                SafeLog.warn("CustomSkills pack layer: '" + cs.getId() + "' shadows a built-in skill, skipped");
                continue;
            }
            pack.add(cs);
        }
        // The whole list is applied in one call, even when it is empty.
        SkillRegistry.getInstance().applyPackLayer(pack);
        // Stat registration runs before tooltip generation.
        StatSubstrateBootstrap.registerPerSkillStats();
        StatTooltipLangGenerator.regenerate();
        // Only skills that were applied are counted and listed; skipped shadowing entries appear
        // only in their own warnings.
        SafeLog.info("Custom-skill asset layer: folded " + pack.size() + " pack custom skill(s): "
                + pack.stream().map(CustomSkill::getId).toList());
    }

    // endregion

    /**
     * World rules layer: skips {@code Hytale:Hytale} entries, merges the rules
     * into {@link WorldRulesConfig} and invalidates the {@link WorldScope} rule cache.
     */
    public static void onWorldRulesAssetsLoaded(LoadedAssetsEvent<String, WorldRulesAsset, DefaultAssetMap<String, WorldRulesAsset>> event) {
        DefaultAssetMap<String, WorldRulesAsset> assetMap = event.getAssetMap();
        Map<String, WorldRulesMatcher.Entry> layer = new LinkedHashMap<>();
        // This loop converts each asset itself rather than going through buildLayer, so its only
        // skip is the Hytale:Hytale filter.
        for (Map.Entry<String, WorldRulesAsset> e : assetMap.getAssetMap().entrySet()) {
            String key = e.getKey();
            if ("Hytale:Hytale".equals(assetMap.getAssetPack(key))) continue;
            // The layer is keyed by the rule's own id, lowercased as WorldRulesConfig keys owner
            // rules, so an owner edit replaces the pack rule; two assets yielding the same id leave
            // only the later one.
            WorldRulesMatcher.Entry rule = e.getValue().toEntry(key.toLowerCase(Locale.ROOT));
            layer.put(rule.id, rule);
        }
        boolean replace = PackControlRegistry.isReplace("worldrules");
        WorldRulesConfig.getInstance().mergePackLayer(layer, replace);
        // Cache invalidation comes after the merge into WorldRulesConfig.
        WorldScope.invalidateAllRules();
    }

    // region Power levels

    /**
     * Picks one power level asset and passes it to {@link PowerLevelConfig}.
     */
    public static void onPowerLevelAssetsLoaded(LoadedAssetsEvent<String, PowerLevelAsset, DefaultAssetMap<String, PowerLevelAsset>> event) {
        DefaultAssetMap<String, PowerLevelAsset> assetMap = event.getAssetMap();
        // An asset keyed "default" wins outright; otherwise the last non-Hytale entry wins.
        PowerLevelAsset winning = null;
        // Trace: entries alpha, default, beta pick default and stop; entries alpha, beta pick
        // beta. A key spelled Default also wins, since the match ignores case.
        for (Map.Entry<String, PowerLevelAsset> e : assetMap.getAssetMap().entrySet()) {
            String key = e.getKey();
            // Base game entries never become the winner, even if keyed default.
            if ("Hytale:Hytale".equals(assetMap.getAssetPack(key))) continue;
            if ("default".equalsIgnoreCase(key)) {
                winning = e.getValue();
                break;
            }
            winning = e.getValue();
        }
        // winning stays null when the map is empty or holds only Hytale:Hytale entries, and that
        // null is passed to mergePackLayer as is.
        PowerLevelConfig.getInstance().mergePackLayer(winning);
    }

    // endregion
}
