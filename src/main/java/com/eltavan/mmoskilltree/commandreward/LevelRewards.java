package com.eltavan.mmoskilltree.commandreward;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;

/**
 * Runtime container for rewards at a specific level.
 * Contains the list of CommandRewardEntry for each level within a skill or global scope.
 *
 * <h3>Behavior</h3>
 * <ul>
 *   <li>Empty list = explicitly disabled (don't use parent's rewards)</li>
 *   <li>Non-empty list = override parent's rewards</li>
 *   <li>No entry in map = can inherit from parent (if applicable)</li>
 * </ul>
 */
public class LevelRewards {

    /** Map of level → list of command rewards at that level */
    private final Map<Integer, List<CommandRewardEntry>> rewardsByLevel;

    /**
     * Levels are kept in ascending order, which getLevels and getAllRewards rely on.
     */
    public LevelRewards() {
        this.rewardsByLevel = new TreeMap<>(); // TreeMap maintains sorted order
    }

    public LevelRewards(Map<Integer, List<CommandRewardEntry>> rewardsByLevel) {
        // Copies into a TreeMap so later changes to the caller's map do not show up here and order
        // stays sorted. The inner lists are not copied.
        this.rewardsByLevel = new TreeMap<>(rewardsByLevel);
    }

    // === Query Methods ===

    /**
     * Gets rewards at a specific level.
     * Returns empty list if level has explicit empty disable or no entry.
     */
    @Nonnull
    public List<CommandRewardEntry> getRewardsForLevel(int level) {
        // Cannot tell a disabled level from a missing one; use hasLevel or isLevelDisabled for
        // that.
        return rewardsByLevel.getOrDefault(level, Collections.emptyList());
    }

    /**
     * Gets all reward entries across all levels as a flat list with level info.
     */
    @Nonnull
    public List<LevelRewardPair> getAllRewards() {
        List<LevelRewardPair> result = new ArrayList<>();
        for (Map.Entry<Integer, List<CommandRewardEntry>> entry : rewardsByLevel.entrySet()) {
            int level = entry.getKey();
            for (CommandRewardEntry reward : entry.getValue()) {
                result.add(new LevelRewardPair(level, reward));
            }
        }
        return result;
    }

    /**
     * Gets all levels that have entries (including explicitly disabled with empty lists).
     */
    @Nonnull
    public List<Integer> getLevels() {
        // Includes disabled levels, so callers iterating this can get empty reward lists.
        return new ArrayList<>(rewardsByLevel.keySet());
    }

    /**
     * Checks if a level has any entry (even empty).
     */
    public boolean hasLevel(int level) {
        return rewardsByLevel.containsKey(level);
    }

    /**
     * Checks if a level is explicitly disabled (empty list override).
     * This is different from no entry - disabled means "don't inherit parent".
     */
    public boolean isLevelDisabled(int level) {
        List<CommandRewardEntry> rewards = rewardsByLevel.get(level);
        return rewards != null && rewards.isEmpty();
    }

    // === Mutation Methods ===

    /**
     * Sets rewards for a level. Pass empty list to disable (no parent inheritance).
     */
    public void setRewards(int level, List<CommandRewardEntry> rewards) {
        // Copied so the stored list can be appended to by addReward without touching the caller's
        // list.
        rewardsByLevel.put(level, new ArrayList<>(rewards));
    }

    /**
     * Adds a reward to a level (appends to existing list).
     */
    public void addReward(int level, CommandRewardEntry reward) {
        // Appending to a level set by disableLevel throws, because that list is immutable.
        rewardsByLevel.computeIfAbsent(level, k -> new ArrayList<>()).add(reward);
    }

    /**
     * Removes all rewards for a level.
     */
    public void removeLevel(int level) {
        rewardsByLevel.remove(level);
    }

    /**
     * Explicitly disables a level (empty list, no parent inheritance).
     */
    public void disableLevel(int level) {
        rewardsByLevel.put(level, Collections.emptyList());
    }

    /**
     * Clears all rewards and levels.
     */
    public void clear() {
        rewardsByLevel.clear();
    }

    /**
     * Returns true if no rewards are defined.
     */
    public boolean isEmpty() {
        // True only with no level entries at all; a container holding only disabled levels is not
        // empty.
        return rewardsByLevel.isEmpty();
    }

    /**
     * Returns the underlying map (read-only view).
     */
    public Map<Integer, List<CommandRewardEntry>> asMap() {
        // Only the map is read-only; the inner lists can still be changed through it.
        return Collections.unmodifiableMap(rewardsByLevel);
    }

    /**
     * Returns total count of reward entries across all levels.
     */
    public int getTotalRewardCount() {
        int count = 0;
        for (List<CommandRewardEntry> rewards : rewardsByLevel.values()) {
            count += rewards.size();
        }
        return count;
    }

    /**
     * Helper class for returning level + reward pairs.
     */
    public record LevelRewardPair(int level, CommandRewardEntry reward) {}
}
