// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest.asset;

import com.eltavan.common.achievement.asset.AchievementAsset;
import com.eltavan.common.achievement.asset.AchievementCategoryAsset;
import com.eltavan.common.achievement.asset.AchievementMilestoneAsset;
import com.eltavan.common.asset.AssetStoreRegistrar;
import com.eltavan.common.board.asset.BoardAsset;
import com.eltavan.common.board.asset.BountyAsset;
import com.eltavan.common.calendar.asset.CalendarEventAsset;
import com.eltavan.common.currency.asset.CurrencyAsset;
import com.eltavan.common.dialogue.asset.DialogueAsset;
import com.eltavan.common.shop.asset.StorefrontAsset;
import com.hypixel.hytale.assetstore.JsonAsset;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

/**
 * Registers the asset stores of the shared-schema content under {@code Server/EltavanCommon/}: quests, achievements
 * with their categories and milestones, conversations, calendar events, and the commerce content: currencies,
 * storefronts (their entries inside), bounty boards and bounties. Idempotent (a registered store is kept).
 */
public final class SharedContentStores {

    private SharedContentStores() {}

    public static void registerAll() {
        AssetStoreRegistrar.registerStore(QuestAsset.class, new DefaultAssetMap<>(), "EltavanCommon/Quests",
                JsonAsset::getId, QuestAsset.CODEC);
        AssetStoreRegistrar.registerStore(AchievementAsset.class, new DefaultAssetMap<>(), "EltavanCommon/Achievements",
                JsonAsset::getId, AchievementAsset.CODEC);
        AssetStoreRegistrar.registerStore(AchievementCategoryAsset.class, new DefaultAssetMap<>(),
                "EltavanCommon/AchievementCategories", JsonAsset::getId, AchievementCategoryAsset.CODEC);
        AssetStoreRegistrar.registerStore(AchievementMilestoneAsset.class, new DefaultAssetMap<>(),
                "EltavanCommon/AchievementMilestones", JsonAsset::getId, AchievementMilestoneAsset.CODEC);
        AssetStoreRegistrar.registerStore(DialogueAsset.class, new DefaultAssetMap<>(), "EltavanCommon/Dialogues",
                JsonAsset::getId, DialogueAsset.CODEC);
        AssetStoreRegistrar.registerStore(CalendarEventAsset.class, new DefaultAssetMap<>(),
                "EltavanCommon/CalendarEvents", JsonAsset::getId, CalendarEventAsset.CODEC);
        AssetStoreRegistrar.registerStore(CurrencyAsset.class, new DefaultAssetMap<>(), "EltavanCommon/Currencies",
                JsonAsset::getId, CurrencyAsset.CODEC);
        AssetStoreRegistrar.registerStore(StorefrontAsset.class, new DefaultAssetMap<>(), "EltavanCommon/Shops",
                JsonAsset::getId, StorefrontAsset.CODEC);
        AssetStoreRegistrar.registerStore(BoardAsset.class, new DefaultAssetMap<>(), "EltavanCommon/Boards",
                JsonAsset::getId, BoardAsset.CODEC);
        AssetStoreRegistrar.registerStore(BountyAsset.class, new DefaultAssetMap<>(), "EltavanCommon/Bounties",
                JsonAsset::getId, BountyAsset.CODEC);
    }
}
