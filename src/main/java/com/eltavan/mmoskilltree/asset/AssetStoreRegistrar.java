package com.eltavan.mmoskilltree.asset;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.JsonAsset;
import com.hypixel.hytale.assetstore.codec.AssetCodec;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.server.core.asset.type.camera.CameraEffect;
import com.hypixel.hytale.server.core.asset.type.itemanimation.config.ItemPlayerAnimations;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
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
import com.eltavan.mmoskilltree.asset.type.LegacyClassTemplateAsset;
import com.eltavan.mmoskilltree.asset.type.LegacyCommerceAsset;
import com.eltavan.mmoskilltree.asset.type.LegacyDialogueAsset;
import com.eltavan.mmoskilltree.asset.type.LegacyMasteryTemplateAsset;
import com.eltavan.mmoskilltree.asset.type.LegacyQuestAsset;
import com.eltavan.mmoskilltree.asset.type.LegacyQuestGiverAsset;
import com.eltavan.mmoskilltree.asset.type.MasteryAsset;
import com.eltavan.mmoskilltree.asset.type.MasteryGeneratorAsset;
import com.eltavan.mmoskilltree.asset.type.MobKillXpAsset;
import com.eltavan.mmoskilltree.asset.type.PackControlAsset;
import com.eltavan.mmoskilltree.asset.type.ParamClampAsset;
import com.eltavan.mmoskilltree.asset.type.PowerLevelAsset;
import com.eltavan.mmoskilltree.asset.type.QuestTemplateAsset;
import com.eltavan.mmoskilltree.asset.type.UIThemeAsset;
import com.eltavan.mmoskilltree.asset.type.WorldRulesAsset;
import com.eltavan.mmoskilltree.asset.type.XpMapAsset;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Registers all MMOSkillTree asset stores via the Hytale AssetRegistry.
 *
 * <p>Each asset type gets:
 * <ul>
 *   <li>A STRING-keyed DefaultAssetMap</li>
 *   <li>A codec for JSON deserialization</li>
 *   <li>An optional post-load listener wired into the plugin's event registry</li>
 * </ul>
 *
 * <p>The stores are described by one spec table ({@code class, path, codec,
 * load-after, listener, label}), so the store registration and the per-pack
 * content counts come from one source.
 */
public final class AssetStoreRegistrar {

    /**
     * One asset store, fully described: the asset class, its JSON directory,
     * its codec, the stores it loads after, its post-load listener, and a
     * human label for diagnostics (null to keep the store out of the
     * content-key counts). Key type is always String; every MMO store is
     * keyed by its asset id.
     */
    private record StoreSpec<T extends JsonAssetWithMap<String, DefaultAssetMap<String, T>>>(
            Class<T> cls,
            String path,
            AssetCodec<String, T> codec,
            @Nullable Class<?>[] loadsAfter,
            @Nullable Consumer<LoadedAssetsEvent<String, T, DefaultAssetMap<String, T>>> listener,
            @Nullable String label
    ) {}

    /**
     * Exists for type inference: the diamond lets each SPECS entry bind T to its own asset class,
     * so the codec and listener types are checked against that class.
     */
    private static <T extends JsonAssetWithMap<String, DefaultAssetMap<String, T>>>
            StoreSpec<T> spec(Class<T> cls, String path, AssetCodec<String, T> codec,
                              @Nullable Class<?>[] loadsAfter,
                              @Nullable Consumer<LoadedAssetsEvent<String, T, DefaultAssetMap<String, T>>> listener,
                              @Nullable String label) {
        return new StoreSpec<>(cls, path, codec, loadsAfter, listener, label);
    }

    /**
     * Every store, in registration order (also the order of the content-key
     * counts). The unlabeled pack control entry is exempt from those counts.
     */
    private static final List<StoreSpec<?>> SPECS = List.of(

            // ── Pack control file ───────────────────────────────────────────
            // No loadsAfter, no listener and no label.
            spec(PackControlAsset.class, "MMOSkillTree/Control",
                    PackControlAsset.CODEC, null, null, null),

            // ── Quests ──────────────────────────────────────────────────────
            spec(QuestTemplateAsset.class, "MMOSkillTree/QuestTemplates",
                    QuestTemplateAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onQuestTemplateAssetsLoaded, "Quest Templates"),

            spec(LegacyQuestAsset.class, "MMOSkillTree/Quests",
                    LegacyQuestAsset.CODEC,
                    new Class[]{PackControlAsset.class, QuestTemplateAsset.class},
                    AssetMergeHandlers::onQuestAssetsLoaded, "Quests"),

            // ── XP maps, mob-kill XP & bonus drops ──────────────────────────
            spec(XpMapAsset.class, "MMOSkillTree/XpMaps",
                    XpMapAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onXpMapAssetsLoaded, "XP Maps"),

            spec(MobKillXpAsset.class, "MMOSkillTree/MobKillXp",
                    MobKillXpAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onMobKillXpAssetsLoaded, "Mob-Kill XP"),

            spec(BonusDropsAsset.class, "MMOSkillTree/BonusDrops",
                    BonusDropsAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onBonusDropsAssetsLoaded, "Bonus Drops"),

            // ── Requirements ────────────────────────────────────────────────
            spec(ItemRequirementAsset.class, "MMOSkillTree/ItemRequirements",
                    ItemRequirementAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onItemRequirementAssetsLoaded, "Item Requirements"),

            spec(ActionRequirementAsset.class, "MMOSkillTree/ActionRequirements",
                    ActionRequirementAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onActionRequirementAssetsLoaded, "Action Requirements"),

            // ── Stat boosts ─────────────────────────────────────────────────
            // Both load after the control file only; boost rules do not load
            // after boost templates.
            spec(BoostTemplateAsset.class, "MMOSkillTree/BoostTemplates",
                    BoostTemplateAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onBoostTemplateAssetsLoaded, "Boost Templates"),

            spec(BoostRuleAsset.class, "MMOSkillTree/BoostRules",
                    BoostRuleAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onBoostRuleAssetsLoaded, "Boost Rules"),

            // ── Achievements ────────────────────────────────────────────────
            // Templates load before the achievements that reference them.
            spec(AchievementTemplateAsset.class, "MMOSkillTree/AchievementTemplates",
                    AchievementTemplateAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onAchievementTemplateAssetsLoaded, "Achievement Templates"),

            spec(LegacyAchievementAsset.class, "MMOSkillTree/Achievements",
                    LegacyAchievementAsset.CODEC,
                    new Class[]{PackControlAsset.class, AchievementTemplateAsset.class},
                    AssetMergeHandlers::onAchievementAssetsLoaded, "Achievements"),

            // ── Masteries ──────────────────────────────────────────────────
            // No loadsAfter.
            spec(MasteryAsset.class, "MMOSkillTree/Masteries",
                    MasteryAsset.CODEC, null,
                    AssetMergeHandlers::onMasteryAssetsLoaded, "Masteries"),
            // Loads after Masteries.
            spec(MasteryGeneratorAsset.class, "MMOSkillTree/MasteryGenerators",
                    MasteryGeneratorAsset.CODEC, new Class[]{MasteryAsset.class},
                    AssetMergeHandlers::onMasteryGeneratorAssetsLoaded, "Mastery Generators"),
            // Retired: still registered so leftover template files are reported
            // with the layout that replaces them.
            spec(LegacyMasteryTemplateAsset.class, "MMOSkillTree/MasteryTemplates",
                    LegacyMasteryTemplateAsset.CODEC, null,
                    e -> AssetMergeHandlers.onRetiredCommerceAssetsLoaded(e,
                            "Server/MMOSkillTree/MasteryTemplates/",
                            "a shared track skeleton is an Abstract Masteries/ file other"
                                    + " tracks name as their Parent, and a whole family is one"
                                    + " Server/MMOSkillTree/MasteryGenerators/<Id>.json file."),
                    "Mastery Templates (retired)"),

            // ── Commands ────────────────────────────────────────────────────
            // Templates load before the command rewards that reference them.
            spec(CommandRewardTemplateAsset.class, "MMOSkillTree/CommandRewardTemplates",
                    CommandRewardTemplateAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onCommandRewardTemplateAssetsLoaded,
                    "Command Reward Templates"),

            spec(CommandRewardAsset.class, "MMOSkillTree/CommandRewards",
                    CommandRewardAsset.CODEC,
                    new Class[]{PackControlAsset.class, CommandRewardTemplateAsset.class},
                    AssetMergeHandlers::onCommandRewardAssetsLoaded, "Command Rewards"),

            // ── Classes ─────────────────────────────────────────────────────
            // No loadsAfter.
            spec(ClassDefinitionAsset.class, "MMOSkillTree/Classes",
                    ClassDefinitionAsset.CODEC, null,
                    AssetMergeHandlers::onClassAssetsLoaded, "Classes"),

            // Retired: still registered so leftover template files are reported
            // with the layout that replaces them. No loadsAfter.
            spec(LegacyClassTemplateAsset.class, "MMOSkillTree/ClassTemplates",
                    LegacyClassTemplateAsset.CODEC, null,
                    e -> AssetMergeHandlers.onRetiredCommerceAssetsLoaded(e,
                            "Server/MMOSkillTree/ClassTemplates/",
                            "a shared class skeleton is an Abstract Classes/ file other"
                                    + " classes name as their Parent."),
                    "Class Templates (retired)"),

            // ── UI themes ───────────────────────────────────────────────────
            spec(UIThemeAsset.class, "MMOSkillTree/UIThemes",
                    UIThemeAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onUIThemeAssetsLoaded, "UI Themes"),

            // ── Dialogues (retired; store kept to drain legacy files) ───────
            spec(LegacyDialogueAsset.class, "MMOSkillTree/Dialogues",
                    LegacyDialogueAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onLegacyDialogueAssetsLoaded, "Dialogues (retired)"),

            // ── Quest Givers (retired; store kept to drain legacy files) ────
            spec(LegacyQuestGiverAsset.class, "MMOSkillTree/QuestGivers",
                    LegacyQuestGiverAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onLegacyQuestGiverAssetsLoaded, "Quest Givers (retired)"),

            // ── Commerce (retired: every store below is kept so legacy files
            //    are reported, naming the shared asset that replaces them) ────
            spec(LegacyCommerceAsset.Currencies.class, "MMOSkillTree/Currencies",
                    LegacyCommerceAsset.Currencies.CODEC, new Class[]{PackControlAsset.class},
                    e -> AssetMergeHandlers.onRetiredCommerceAssetsLoaded(e,
                            "Server/MMOSkillTree/Currencies/",
                            "a wallet is one shared asset now, Server/EltavanCommon/Currencies/<Id>.json,"
                                    + " and the knobs it has no leaf for travel in its Meta.mmoskilltree block."),
                    "Currencies (retired)"),

            spec(LegacyCommerceAsset.Shops.class, "MMOSkillTree/Shops",
                    LegacyCommerceAsset.Shops.CODEC, new Class[]{PackControlAsset.class},
                    e -> AssetMergeHandlers.onRetiredCommerceAssetsLoaded(e,
                            "Server/MMOSkillTree/Shops/",
                            "a storefront is one shared asset now, Server/EltavanCommon/Shops/<Id>.json."),
                    "Shops (retired)"),

            spec(LegacyCommerceAsset.ShopPools.class, "MMOSkillTree/ShopPools",
                    LegacyCommerceAsset.ShopPools.CODEC, new Class[]{PackControlAsset.class},
                    e -> AssetMergeHandlers.onRetiredCommerceAssetsLoaded(e,
                            "Server/MMOSkillTree/ShopPools/",
                            "a rotating shelf is one shared asset now, Server/EltavanCommon/ShopPools/<Id>.json."),
                    "Shop Pools (retired)"),

            spec(LegacyCommerceAsset.ShopEntries.class, "MMOSkillTree/ShopEntries",
                    LegacyCommerceAsset.ShopEntries.CODEC, new Class[]{PackControlAsset.class},
                    e -> AssetMergeHandlers.onRetiredCommerceAssetsLoaded(e,
                            "Server/MMOSkillTree/ShopEntries/",
                            "an offer is one shared asset now, Server/EltavanCommon/ShopEntries/<Id>.json,"
                                    + " and it pays out through the unprefixed Currency reward kind."),
                    "Shop Entries (retired)"),

            spec(LegacyCommerceAsset.ShopTemplates.class, "MMOSkillTree/ShopTemplates",
                    LegacyCommerceAsset.ShopTemplates.CODEC, new Class[]{PackControlAsset.class},
                    e -> AssetMergeHandlers.onRetiredCommerceAssetsLoaded(e,
                            "Server/MMOSkillTree/ShopTemplates/",
                            "there is no separate template store any more - a shared offer or board"
                                    + " reuses another file by naming it as its Parent."),
                    "Shop Templates (retired)"),

            spec(LegacyCommerceAsset.BountyBoards.class, "MMOSkillTree/BountyBoards",
                    LegacyCommerceAsset.BountyBoards.CODEC, new Class[]{PackControlAsset.class},
                    e -> AssetMergeHandlers.onRetiredCommerceAssetsLoaded(e,
                            "Server/MMOSkillTree/BountyBoards/",
                            "a board is one shared asset now, Server/EltavanCommon/Boards/<Id>.json,"
                                    + " and each contract it posts is a Server/EltavanCommon/Bounties/<Id>.json"
                                    + " file naming it."),
                    "Bounty Boards (retired)"),

            // ── World rules ─────────────────────────────────────────────────
            spec(WorldRulesAsset.class, "MMOSkillTree/WorldRules",
                    WorldRulesAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onWorldRulesAssetsLoaded, "World Rules"),

            // ── Power level ───────────────────────────────────────────────
            // Loads after the control file only.
            spec(PowerLevelAsset.class, "MMOSkillTree/PowerLevel",
                    PowerLevelAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onPowerLevelAssetsLoaded, "Power Level"),

            // ── Abilities ─────────────────────────────────────────────────
            // After the control file and after the camera effect, sound,
            // animation and interaction stores that ability bodies reference.
            spec(AbilityAsset.class, "MMOSkillTree/Abilities",
                    AbilityAsset.CODEC,
                    new Class[]{PackControlAsset.class, CameraEffect.class, SoundEvent.class,
                            ItemPlayerAnimations.class, Interaction.class, RootInteraction.class},
                    AssetMergeHandlers::onAbilityAssetsLoaded, "Abilities"),

            // ── Modifier clamps ───────────────────────────────────────────
            spec(ParamClampAsset.class, "MMOSkillTree/ModifierClamps",
                    ParamClampAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onParamClampAssetsLoaded, "Modifier Clamps"),

            // ── Item-ability grants ───────────────────────────────────────
            spec(ItemAbilityGrantAsset.class, "MMOSkillTree/ItemAbilityGrants",
                    ItemAbilityGrantAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onItemAbilityGrantAssetsLoaded, "Item Ability Grants"),

            // ── Custom skills ─────────────────────────────────────────────
            spec(CustomSkillAsset.class, "MMOSkillTree/CustomSkills",
                    CustomSkillAsset.CODEC, new Class[]{PackControlAsset.class},
                    AssetMergeHandlers::onCustomSkillAssetsLoaded, "Custom Skills")
    );

    /** Content store label -> store class, in registration order. */
    private static final Map<String, Class<?>> CONTENT_CLASSES = new java.util.LinkedHashMap<>();
    static {
        // Only labeled specs become content counts; the pack control entry has a null label and is
        // left out. The LinkedHashMap keeps SPECS order, which is the order countForPack reports
        // in. Two specs sharing a label would collapse into one entry, the later class winning.
        for (StoreSpec<?> s : SPECS) {
            if (s.label() != null) CONTENT_CLASSES.put(s.label(), s.cls());
        }
    }

    private AssetStoreRegistrar() {}

    /**
     * Live per-type key count for one pack, straight from each store's map.
     * Stores that are not registered are skipped, and only positive counts
     * are returned.
     */
    public static Map<String, Integer> countForPack(String packName) {
        // LinkedHashMap so callers see store labels in registration order, not hash order.
        Map<String, Integer> out = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, Class<?>> entry : CONTENT_CLASSES.entrySet()) {
            // A store that is not registered, for instance because registerAll failed partway, is
            // skipped instead of failing the whole count.
            AssetStore store = AssetRegistry.getAssetStore(entry.getValue());
            if (store == null) continue;
            int n = keysIn(store.getAssetMap(), packName);
            // Zero counts are dropped, so a pack with no files of a type has no entry for it, and
            // an empty map means the pack owns nothing in any labeled store.
            if (n > 0) out.put(entry.getKey(), n);
        }
        return out;
    }

    /** Key count a pack owns in one map; zero when the map has no key set for it. */
    static int keysIn(AssetMap<?, ?> map, String packName) {
        // getKeysForPack may give null for a pack the map has never seen; that is read as zero
        // keys.
        Set<?> keys = map.getKeysForPack(packName);
        return keys == null ? 0 : keys.size();
    }

    /** Register every MMO asset store and its post-load listener. */
    public static void registerAll(JavaPlugin plugin) {
        // Stores register strictly in SPECS order. One failing register throws out of the loop, so
        // later stores stay unregistered and countForPack will skip them.
        for (StoreSpec<?> s : SPECS) register(plugin, s);
        SafeLog.info("[AssetPacks] Registered MMO content asset stores");
    }

    /** Registers one store through the common registrar and wires its listener, if any. */
    private static <T extends JsonAssetWithMap<String, DefaultAssetMap<String, T>>>
            void register(JavaPlugin plugin, StoreSpec<T> s) {
        // Every store gets a fresh map and is keyed by JsonAsset::getId, which is why StoreSpec
        // fixes the key type to String. loadsAfter may be null for stores with no ordering
        // constraint, such as the control file, Masteries and Classes.
        com.eltavan.common.asset.AssetStoreRegistrar.registerStore(s.cls(), new DefaultAssetMap<>(), s.path(),
                JsonAsset::getId, s.codec(), s.loadsAfter());
        // Listeners are bound by store class, so each handler sees only LoadedAssetsEvent for its
        // own asset type. Specs with no listener only register the store.
        if (s.listener() != null)
            plugin.getEventRegistry().register(LoadedAssetsEvent.class, s.cls(), s.listener());
    }
}
