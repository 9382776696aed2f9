package com.eltavan.mmoskilltree.integration.stations;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.skill.XpAwardBreakdown;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.rpgstations.api.StationContribution;
import com.eltavan.rpgstations.api.event.StationCycleCompletedEvent;
import com.eltavan.rpgstations.api.event.StationSessionCompletedEvent;
import com.eltavan.rpgstations.api.event.StationSessionStartedEvent;
import com.eltavan.rpgstations.api.event.StationToolBrokeEvent;
import com.eltavan.rpgstations.api.event.StationUnattendedGatheredEvent;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Global listeners that fold RpgStations activity into the skill pipeline. Installed
 * from {@code RpgStationsBridge.Extensions.install()}, i.e. only after the mod-present
 * check, so this class may name the RpgStations event types.
 *
 * <p>Station contributions on the {@code mmoskilltree:skill_xp} channel award XP to the
 * skill named by their {@code Param}, gated by the player's permission to gain that
 * skill's XP. Cycle awards are booked on the per-session {@link StationXpAccumulator}.
 * All handler work is wrapped in try/catch so a failure only logs a warning.
 */
final class StationBridgeListeners {

    /** Player uuid → id of the station session they are currently working. Added when
     *  a session starts and removed when that same session completes. Backs
     *  {@link #isWorking}. */
    private static final ConcurrentHashMap<UUID, UUID> WORKING =
            new ConcurrentHashMap<>();

    private StationBridgeListeners() {
    }

    static void install() {
        MMOSkillTreePlugin.getInstance().getEventRegistry()
                .registerGlobal(StationCycleCompletedEvent.class,
                        StationBridgeListeners::onCycleCompleted);
        MMOSkillTreePlugin.getInstance().getEventRegistry()
                .registerGlobal(StationSessionStartedEvent.class,
                        StationBridgeListeners::onSessionStarted);
        MMOSkillTreePlugin.getInstance().getEventRegistry()
                .registerGlobal(StationSessionCompletedEvent.class,
                        StationBridgeListeners::onSessionCompleted);
        // Broken tools are subscribed to but not handled.
        MMOSkillTreePlugin.getInstance().getEventRegistry()
                .registerGlobal(StationToolBrokeEvent.class, event -> { });
        // XP for what a station gathered while unattended.
        MMOSkillTreePlugin.getInstance().getEventRegistry()
                .registerGlobal(StationUnattendedGatheredEvent.class,
                        StationBridgeListeners::onUnattendedGathered);
    }

    private static void onCycleCompleted(@Nonnull StationCycleCompletedEvent event) {
        try {
            PlayerRef playerRef = event.playerRef();
            // A cycle can complete after the player disconnects; the reference is then null or
            // invalid.
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref == null || !ref.isValid()) {
                return; // player left the world — nothing to credit
            }
            Store<EntityStore> store = event.store();
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) {
                return;
            }
            SkillComponent skills = MMOSkillTreePlugin.getInstance().players()
                    .getOrCreateComponent(store, event.commandBuffer(), ref);
            // Keyed by session so awards from every cycle of one session add up; cleared in
            // onSessionCompleted.
            StationXpAccumulator acc = StationXpAccumulators.getOrCreate(event.sessionId());

            boolean idle = event.idle();
            for (StationContribution c : event.contributions()) {
                String skillId = skillIdOf(c, event.stationId());
                // Channel mismatch and missing permission both skip only this contribution; the
                // rest still award.
                if (skillId == null || !PermissionUtil.canGainSkillXpByName(player, skillId)) {
                    continue;
                }
                // Scale is recorded before the award so the accumulator has it even for idle
                // cycles.
                acc.recordScale(skillId, event.contributionScale());

                double askedAmount = c.amount();
                if (idle) {
                    // Idle cycle: plain award, no factor breakdown recorded.
                    long granted = SkillService.awardXpByName(
                            store, ref, skills, skillId, askedAmount);
                    // Asked amount and granted amount are both booked, so their difference shows
                    // how much the award pipeline changed the request.
                    acc.addCycle(skillId, c.amount(), granted);
                } else {
                    XpAwardBreakdown breakdown = SkillService.awardXpBreakdownByName(
                            store, ref, skills, skillId, askedAmount);
                    acc.addCycle(skillId, c.amount(), breakdown.getGranted());
                    acc.addRealCycleFactors(skillId, breakdown);
                }
            }
            // One-shot contributions: plain award, booked with no asked amount and no scale.
            for (StationContribution c : event.oneShotContributions()) {
                String skillId = skillIdOf(c, event.stationId());
                if (skillId == null || !PermissionUtil.canGainSkillXpByName(player, skillId)) {
                    continue;
                }
                long granted = SkillService.awardXpByName(
                        store, ref, skills, skillId, c.amount());
                // Asked 0.0 keeps one-shot XP out of the asked totals while its granted XP still
                // counts.
                acc.addCycle(skillId, 0.0, granted);
            }
        } catch (Throwable t) {
            SafeLog.warn("[StationBridgeListeners] onCycleCompleted failed: " + t.getMessage());
        }
    }

    static void onUnattendedGathered(@Nonnull StationUnattendedGatheredEvent event) {
        try {
            Ref<EntityStore> ref = event.gatherer();
            if (ref == null || !ref.isValid()) {
                return; // gatherer no longer in the world
            }
            Store<EntityStore> store = event.store();
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) {
                return;
            }
            SkillComponent skills = MMOSkillTreePlugin.getInstance().players()
                    .getOrCreateComponent(store, null, ref);
            for (StationContribution c : event.contributions()) {
                String skillId = skillIdOf(c, event.stationId());
                if (skillId == null || !PermissionUtil.canGainSkillXpByName(player, skillId)) {
                    continue;
                }
                // The breakdown is computed but not booked; unattended gathers have no session
                // accumulator.
                SkillService.awardXpBreakdownByName(store, ref, skills, skillId, c.amount());
            }
        } catch (Throwable t) {
            SafeLog.warn("[StationBridgeListeners] onUnattendedGathered failed: " + t.getMessage());
        }
    }

    /**
     * Pull the target skill id from a {@code mmoskilltree:skill_xp} contribution (its
     * {@code Param}). Returns null for any other channel, or, with a fine-level note,
     * for a post without a Param.
     */
    @Nullable
    static String skillIdOf(@Nonnull StationContribution c, @Nonnull String stationId) {
        // Channel compare ignores case, matching how the id is declared.
        if (!MmoStationChannels.SKILL_XP.equalsIgnoreCase(c.channel())) {
            return null;
        }
        String skillId = c.param();
        // Blank params are treated the same as missing ones.
        if (skillId == null || skillId.isBlank()) {
            SafeLog.fine("[StationBridgeListeners] station '" + stationId
                    + "' posts " + MmoStationChannels.SKILL_XP
                    + " with no Param (skill id) - nothing to award.");
            return null;
        }
        return skillId;
    }

    /** Track the player as working the moment a session starts. */
    static void onSessionStarted(@Nonnull StationSessionStartedEvent event) {
        // A new session overwrites any earlier one for the same player; the latest session owns
        // the entry.
        WORKING.put(event.playerId(), event.sessionId());
    }

    /** Clear the session's accumulator and drop the player only if THIS session still
     *  owns their entry. */
    static void onSessionCompleted(@Nonnull StationSessionCompletedEvent event) {
        // Accumulator is cleared unconditionally, even when a newer session has replaced this one
        // in WORKING.
        StationXpAccumulators.clear(event.sessionId());
        // Two-argument remove only deletes when the stored session id equals this one.
        WORKING.remove(event.playerId(), event.sessionId());
    }

    /** True while the player has a live RpgStations session. */
    static boolean isWorking(@Nonnull UUID playerId) {
        return WORKING.containsKey(playerId);
    }
}
