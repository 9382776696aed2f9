/*
 * Awards skill XP for player actions and announces the results in chat. processTrigger ensures the
 * entity has a SkillComponent, finds the first skill that has the given trigger type and a
 * configured XP key contained in the identifier, and passes that amount to addXp. addXp adds the
 * XP, compares the level before and after to detect a level-up, sends coloured chat messages, and
 * stores the component in the plugin's shared skillsCache.
 */
package com.eltavan.mmoskilltree.service;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.data.SkillType;
import com.eltavan.mmoskilltree.util.SkillDisplayUtils;

import java.awt.Color;
import java.util.Map;

public class SkillService {

    public static void processTrigger(Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref, PlayerRef playerRef, String identifier, SkillType.TriggerType triggerType) {
        SkillComponent skills = store.getComponent(ref, SkillComponent.TYPE);
        // If the entity has no SkillComponent yet, a new one is queued onto it through the command
        // buffer, and this call credits XP to that same instance.
        if (skills == null) {
            skills = new SkillComponent();
            commandBuffer.addComponent(ref, SkillComponent.TYPE, skills);
        }

        SkillConfig config = SkillConfig.getInstance();

        for (SkillType skill : SkillType.values()) {
            if (skill.hasTrigger(triggerType)) {
                Map<String, Long> xpMap = config.getXpMap(skill);
                for (Map.Entry<String, Long> entry : xpMap.entrySet()) {
                    // Matching is by substring containment, not equality, so an identifier can
                    // match more than one key; the map's iteration order decides which key wins.
                    if (identifier.contains(entry.getKey())) {
                        addXp(playerRef, skills, skill, entry.getValue());
                        // Returning on the first match means one trigger awards XP to at most one
                        // skill, picked by SkillType declaration order.
                        return;
                    }
                }
            }
        }
    }

    public static void addXp(PlayerRef playerRef, SkillComponent skills, SkillType skillType, long amount) {
        // Levels are read before and after the add to detect a level-up; a gain that spans several
        // levels produces a single announcement of the final level.
        int levelBefore = skills.getLevel(skillType);
        skills.add(skillType, amount);
        int levelAfter = skills.getLevel(skillType);

        // Show XP gain notification
        if (skills.shouldShowXpGain(amount)) {
            String message = SkillDisplayUtils.formatXpGain(skillType, amount, skills);
            playerRef.sendMessage(Message.raw(message).color(Color.GREEN));
        }

        if (levelAfter > levelBefore) {
            notifyLevelUp(playerRef, skillType, levelAfter);
        }

        // The cache key is the PlayerRef's hash code.
        MMOSkillTreePlugin.skillsCache.put(playerRef.hashCode(), skills);
    }

    public static void notifyLevelUp(PlayerRef playerRef, SkillType skillType, int newLevel) {
        String levelUpMsg = SkillDisplayUtils.formatLevelUp(skillType, newLevel);
        playerRef.sendMessage(Message.raw(levelUpMsg).color(Color.YELLOW));

        // The command tip appears only on reaching level 2 or 3, not on later level-ups.
        if (newLevel == 2 || newLevel == 3) {
            playerRef.sendMessage(Message.raw("Tip: Type /mmoxp to see your skill progress!").color(Color.GRAY));
        }
    }
}
