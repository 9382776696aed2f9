package com.eltavan.mmoskilltree.content.objective;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.progress.ZoneLocator;
import com.eltavan.common.progress.ZoneRef;
import com.eltavan.mmoskilltree.achievement.AchievementService;
import com.eltavan.mmoskilltree.content.gate.CombatLevel;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.quest.QuestService;
import com.eltavan.mmoskilltree.skill.SkillLevelChannels;
import com.eltavan.mmoskilltree.statistics.StatisticsService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The fan-out for an objective-relevant event.
 *
 * <p>Single call site, three consumers — quests ({@link QuestService}),
 * achievements ({@link AchievementService}), and the stats engine
 * ({@link StatisticsService}). Centralising the dispatch means a new
 * trigger is added here once instead of in every system's event handler.</p>
 */
public final class ProgressEvents {

    private ProgressEvents() {}

    /**
     * Dispatch to quests + achievements + statistics.
     *
     * @param commandBuffer buffer passed through to the quest dispatch; may be {@code null}
     */
    public static void fire(
            @Nonnull Store<EntityStore> store,
            @Nullable CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull ObjectiveType type,
            @Nonnull String target,
            @Nullable String qualifier,
            long amount) {
        // The zone is resolved once here and handed to both objective consumers, so quests and
        // achievements judge the same event against the same snapshot; it is null whenever no
        // subscription of this type is zone scoped.
        ZoneRef zone = resolveZoneIfScoped(store, ref, type);
        QuestService.handleEvent(store, commandBuffer, ref, type, target, qualifier, amount, zone);
        AchievementService.getInstance().handleEvent(store, ref, type, target, qualifier, amount, zone);
        // Statistics take no qualifier and no zone, so only type, target and amount reach the
        // stats engine.
        StatisticsService.getInstance().handleEvent(store, ref, type, target, amount);
    }

    /**
     * Dispatch to quests + achievements only; statistics are not recorded.
     */
    public static void fireObjectivesOnly(
            @Nonnull Store<EntityStore> store,
            @Nullable CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull ObjectiveType type,
            @Nonnull String target,
            @Nullable String qualifier,
            long amount) {
        // The same zone snapshot as fire, so dropping statistics never changes whether quests or
        // achievements see the bearer inside a zone.
        ZoneRef zone = resolveZoneIfScoped(store, ref, type);
        QuestService.handleEvent(store, commandBuffer, ref, type, target, qualifier, amount, zone);
        AchievementService.getInstance().handleEvent(store, ref, type, target, qualifier, amount, zone);
    }

    /**
     * Alias objective dispatch: sends the event to the targeted handlers of quests
     * and achievements only. Statistics are not recorded.
     */
    public static void fireAliasObjectives(
            @Nonnull Store<EntityStore> store,
            @Nullable CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull ObjectiveType type,
            @Nonnull String target,
            @Nullable String qualifier,
            long amount) {
        //the zone snapshot is the same one fire/fireObjectivesOnly
        // compute, so an alias dispatch and a native dispatch of the same event
        // can never disagree on whether the bearer is inside the subscriber zone.
        ZoneRef zone = resolveZoneIfScoped(store, ref, type);
        // Only the targeted handlers run here; subscribers without a target are left out, matching
        // countsOnAliasDispatch.
        QuestService.handleTargetedEvent(store, commandBuffer, ref, type, target, qualifier, amount, zone);
        AchievementService.getInstance().handleTargetedEvent(store, ref, type, target, qualifier, amount, zone);
    }

    /**
     * True iff an alias-dispatched hit should be counted for a subscriber: only
     * subscribers with a non-blank target count.
     */
    public static boolean countsOnAliasDispatch(@Nullable String subscriberTarget) {
        // A null, empty or whitespace-only target never counts, so a catch-all subscriber is not
        // credited twice for one event.
        return subscriberTarget != null && !subscriberTarget.isBlank();
    }

    /**
     * The current zone snapshot, resolved once per dispatch, but ONLY when some
     * consumer has zone-restricted a subscription of this type; otherwise
     * {@link ZoneScopeIndex#required} short-circuits the resolve and {@code null}
     * rides through unchanged.
     */
    @Nullable
    private static ZoneRef resolveZoneIfScoped(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull ObjectiveType type) {
        // When no consumer has zone-restricted this type, the zone lookup is skipped entirely and
        // null is passed on.
        if (!ZoneScopeIndex.required(type)) {
            return null;
        }
        return ZoneLocator.currentZone(store, ref);
    }

    /**
     * One level change → every level-valued objective channel. Fires the skill's
     * own level channel and the derived combat, summed-total and highest-skill
     * channels as {@code STAT_THRESHOLD} events.
     */
    public static void fireLevel(
            @Nonnull Store<EntityStore> store,
            @Nullable CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull SkillComponent skills,
            @Nonnull String skillId,
            int newLevel) {
        // The per-skill channel goes first; each channel below is an independent event, so their
        // order does not matter to the consumers.
        fireStatThreshold(store, commandBuffer, ref, SkillLevelChannels.levelChannel(skillId), newLevel);
        // The combat level is recomputed from the whole component on every level change, even when
        // the changed skill is not a combat skill.
        fireStatThreshold(store, commandBuffer, ref, "MMO_CombatLevel",
                CombatLevel.max(skills));
        fireStatThreshold(store, commandBuffer, ref, "MMO_TotalLevel", skills.getSummedTotalLevel());
        fireStatThreshold(store, commandBuffer, ref, "MMO_HighestSkillLevel", skills.getHighestSkillLevel());
    }

    /**
     * Fire a STAT_THRESHOLD value channel directly into quests + achievements.
     * The value channel is the objective target; non-positive values and empty
     * channels are skipped.
     */
    private static void fireStatThreshold(
            @Nonnull Store<EntityStore> store,
            @Nullable CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull String channelId,
            long value) {
        // A level of zero or below, or an empty channel id, would match no sensible threshold, so
        // nothing is dispatched.
        if (value <= 0L || channelId.isEmpty()) {
            return;
        }
        // Stat thresholds carry no qualifier and no zone, and statistics are not told about them.
        QuestService.handleEvent(store, commandBuffer, ref, ObjectiveType.STAT_THRESHOLD, channelId, null, value, null);
        AchievementService.getInstance().handleEvent(store, ref,
                ObjectiveType.STAT_THRESHOLD, channelId, null, value, null);
    }
}
