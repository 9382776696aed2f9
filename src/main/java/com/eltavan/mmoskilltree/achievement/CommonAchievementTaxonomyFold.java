package com.eltavan.mmoskilltree.achievement;

import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.eltavan.common.achievement.asset.AchievementCategoryAsset;
import com.eltavan.common.achievement.asset.AchievementCategoryConfig;
import com.eltavan.common.achievement.asset.AchievementMilestoneAsset;
import com.eltavan.common.achievement.asset.AchievementMilestoneConfig;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.mmoskilltree.config.AchievementConfig;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Wires the shared achievement categories and points milestones from
 * {@code Server/EltavanCommon/} into {@link AchievementConfig}, refolding on every
 * {@link LoadedAssetsEvent} of either asset type.
 */
public final class CommonAchievementTaxonomyFold {

	private CommonAchievementTaxonomyFold() {}

	/**
	 * Wire the two {@link LoadedAssetsEvent} listeners -- categories and milestones.
	 */
	public static void register(@Nonnull JavaPlugin plugin) {
		plugin.getEventRegistry().register(LoadedAssetsEvent.class,
				AchievementCategoryAsset.class, event -> refoldCategories());
		plugin.getEventRegistry().register(LoadedAssetsEvent.class,
				AchievementMilestoneAsset.class, event -> refoldMilestones());
		SafeLog.info("[AssetPacks] Listening for the shared achievement taxonomy at Server/EltavanCommon/"
				+ "AchievementCategories and /AchievementMilestones");
	}

	/**
	 * Pass the shared achievement-category catalog ({@link AchievementCategoryConfig#all()}) to
	 * {@link AchievementConfig#foldCategoryLayer(Map)}.
	 */
	public static void refoldCategories() {
		Map<String, AchievementCategoryAsset> layer = AchievementCategoryConfig.getInstance().all();
		AchievementConfig.getInstance().foldCategoryLayer(layer);
		SafeLog.info("[AssetPacks] Shared achievement category layer applied (" + layer.size()
				+ " categories): " + layer.keySet());
	}

	/**
	 * Convert the shared points milestones ({@link AchievementMilestoneConfig#assetsByThreshold()})
	 * to {@link PointMilestoneReward}s and pass them to
	 * {@link AchievementConfig#foldMilestoneLayer(java.util.List)}.
	 */
	public static void refoldMilestones() {
		List<AchievementMilestoneAsset> assets = AchievementMilestoneConfig.getInstance().assetsByThreshold();
		List<PointMilestoneReward> layer = new ArrayList<>(assets.size());
		for (AchievementMilestoneAsset asset : assets) {
			layer.add(toRuntime(asset));
		}
		AchievementConfig.getInstance().foldMilestoneLayer(layer);
		SafeLog.info("[AssetPacks] Shared points-milestone layer applied (" + layer.size() + " milestones)");
	}

	/**
	 * Shape one {@link AchievementMilestoneAsset} into a {@link PointMilestoneReward}; the reward
	 * lists are kept as authored apart from {@link #queueable}.
	 */
	@Nonnull
	public static PointMilestoneReward toRuntime(@Nonnull AchievementMilestoneAsset asset) {
		// Only threshold, keys and rewards are carried; every other asset field is left out.
		return new PointMilestoneReward(asset.getThreshold(), asset.getTitleKey(),
				asset.getDescriptionKey(),
				queueable(asset.autoRewards()), queueable(asset.claimRewards()));
	}

	/** Marks each reward to queue while the player is offline, unless the author set the param. */
	@Nonnull
	private static List<RewardSpec> queueable(
			@Nonnull List<RewardSpec> rewards) {
		// An empty input returns an immutable empty list, not a new mutable one.
		if (rewards.isEmpty()) {
			return List.of();
		}
		List<RewardSpec> out = new ArrayList<>(rewards.size());
		for (RewardSpec reward : rewards) {
			// only an absent param is filled: an authored "false" must survive
			out.add(reward.param("queueifoffline") == null ? reward.with("queueifoffline", "true") : reward);
		}
		return out;
	}
}
