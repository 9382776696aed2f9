/*
 * Groups the rewards a player may pick from at a level milestone: a tier, a required level, how
 * many picks are needed and the ordered list of choices. The list is copied on construction and
 * handed out read-only, so the node's contents cannot change after it is built. Lookups by index
 * or by reward id return null instead of throwing.
 */
package com.eltavan.mmoskilltree.skilltree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a node in the skill tree (e.g., a level milestone choice).
 */
public class SkillTreeNode {

    private final int tier;
    private final int levelRequired;
    private final int choicesRequired;
    private final List<SkillReward> choices;

    public SkillTreeNode(int tier, int levelRequired, List<SkillReward> choices) {
        this(tier, levelRequired, 1, choices);
    }

    public SkillTreeNode(int tier, int levelRequired, int choicesRequired, List<SkillReward> choices) {
        this.tier = tier;
        this.levelRequired = levelRequired;
        // A required count below one is raised to 1, so 0 and -3 both become 1.
        this.choicesRequired = Math.max(1, choicesRequired);
        // Copied so that later changes to the caller's list do not reach the node; a null list
        // gives a node with no choices.
        this.choices = choices != null ? new ArrayList<>(choices) : new ArrayList<>();
    }

    public int getTier() {
        return tier;
    }

    public int getLevelRequired() {
        return levelRequired;
    }

    public List<SkillReward> getChoices() {
        return Collections.unmodifiableList(choices);
    }

    public int getChoicesRequired() {
        return choicesRequired;
    }

    public int getChoiceCount() {
        return choices.size();
    }

    public SkillReward getChoice(int index) {
        if (index >= 0 && index < choices.size()) {
            return choices.get(index);
        }
        return null;
    }

    public SkillReward getChoiceById(String rewardId) {
        for (SkillReward choice : choices) {
            // Exact, case-sensitive id match where the first hit wins; a null rewardId finds
            // nothing.
            if (choice.getId().equals(rewardId)) {
                return choice;
            }
        }
        return null;
    }

    public boolean isUnlocked(int playerLevel) {
        // Inclusive: a node that requires level 10 unlocks at level 10.
        return playerLevel >= levelRequired;
    }

    @Override
    public String toString() {
        return "SkillTreeNode{" +
                "tier=" + tier +
                ", levelRequired=" + levelRequired +
                ", choicesRequired=" + choicesRequired +
                ", choices=" + choices.size() +
                '}';
    }
}
