package com.eltavan.mmoskilltree.skilltree;

import com.eltavan.mmoskilltree.config.SkillTreeConfig;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Combo State Service - Singleton for managing combo state for all players
 * Tracks hit counts against the same target within time window
 */
public class ComboStateService {
    
    private static final ComboStateService INSTANCE = new ComboStateService();
    private final ConcurrentHashMap<UUID, ComboState> playerComboMap = new ConcurrentHashMap<>();
    
    
    private ComboStateService() {}
    
    public static ComboStateService getInstance() {
        return INSTANCE;
    }
    
    /**
     * Record a hit against the current target, checking for combo finisher.
     * Resets count if target changed or combo window exceeded.
     * Increments count if target matched and within time window.
     * 
     * @return true if this hit is the combo finisher (every Nth hit)
     */
    public boolean recordHitAndCheckFinisher(UUID playerId, UUID targetId,
            @Nullable String skillId) {
        // One state object per player for the life of the service, until clearPlayer removes it;
        // its fields are changed without a lock, so hits for the same player are assumed to arrive
        // one at a time.
        ComboState state = playerComboMap.computeIfAbsent(playerId, k -> new ComboState());
        long now = System.currentTimeMillis();
        long comboWindowMs = SkillTreeConfig.getInstance().getComboWindowMsForSkill(skillId);
        int comboFinisherHitCount =
                SkillTreeConfig.getInstance().getComboFinisherHitCountForSkill(skillId);

        // A first hit always lands here because the state starts with a null target; the window
        // test uses the per-skill window.
        if (!targetId.equals(state.targetId) || (now - state.lastHitEpochMs) > comboWindowMs) {
            // Target changed or combo window expired — reset
            state.targetId = targetId;
            state.hitCount = 1;
            state.lastHitEpochMs = now;
            return false;
        }

        // Same target, within combo window — increment
        state.hitCount++;
        state.lastHitEpochMs = now;

        // The count goes back to 0 on a finisher, so with N = 3 the finishers are hits 3, 6, 9 of
        // an unbroken chain. A finisher count of 0 would throw ArithmeticException here.
        boolean isFinisher = (state.hitCount % comboFinisherHitCount) == 0;
        if (isFinisher) {
            state.hitCount = 0; // Reset for next combo cycle
        }
        return isFinisher;
    }
    
    public void clearPlayer(UUID playerId) {
        playerComboMap.remove(playerId);
    }
    
    /**
     * Peeks the current active combo hit count for a player without incrementing.
     */
    public int peekActiveHitCount(UUID playerId) {
        if (playerId == null) return 0;
        ComboState state = playerComboMap.get(playerId);
        if (state == null || state.targetId == null) return 0;
        long now = System.currentTimeMillis();
        // No skill context here, so the unscoped base window is used.
        long windowMs = SkillTreeConfig.getInstance().getComboWindowMsForSkill(null);
        // If the combo has expired, treat as reset
        if ((now - state.lastHitEpochMs) > windowMs) return 0;
        // This can be 0 straight after a finisher even while the chain is still live.
        return state.hitCount;
    }
    
    /**
     * State for a single player's combo
     */
    private static class ComboState {
        UUID targetId;
        int hitCount = 0;
        long lastHitEpochMs = 0;
    }
}
