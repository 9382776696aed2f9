/*
 * Grants console or player commands as rewards for reaching skill levels, per-skill totals and
 * summed total levels. Rewards are claimed automatically on level-up or one at a time by index.
 * Each grant runs the command and then records a claimed id on the SkillComponent. The validate
 * methods remove claimed ids whose level is above the player's current level. A GiveBatch shared
 * across a claim flow makes each /give reward's inventory check count the stacks admitted before
 * it.
 */
package com.eltavan.mmoskilltree.commandreward;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.common.currency.asset.CurrencyConfig;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.config.CommandRewardsConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.feedback.RewardSoundUtil;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.GiveCommandParser;
import com.eltavan.mmoskilltree.util.MmoPlaceholders;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages command-based rewards for skill levels.
 * Supports auto-claimed and manually claimed rewards.
 */
public class CommandRewardService {

    /**
     * True when the reward has no currency requirement or its required currency is
     * spendable. A reward requiring an unspendable currency is hidden from display and
     * skipped on claim.
     */
    public static boolean isRewardCurrencyAvailable(@Nonnull CommandRewardEntry reward) {
        String currencyId = reward.getRequiresCurrencyId();
        // A null or empty currency id means the reward has no currency gate, so it is always
        // available.
        if (currencyId == null || currencyId.isEmpty()) {
            return true;  // no currency gate
        }
        return CurrencyConfig.getInstance().isSpendable(currencyId);
    }

    /** True when the reward's currency is available and it has display info or is a {@code /give} command. */
    public static boolean isRewardDisplayable(@Nonnull CommandRewardEntry reward) {
        // A reward gated on an unspendable currency is not shown to players at all.
        if (!isRewardCurrencyAvailable(reward)) return false;
        if (reward.hasDisplayInfo()) return true;
        String command = reward.getCommand();
        // The match ignores case and needs the slash and a trailing space: "/GIVE {player} x"
        // matches, while "give x" and a bare "/give" do not.
        return command != null && command.toLowerCase(Locale.ROOT).contains("/give ");
    }

    /**
     * Runs three passes, each taking auto-claim rewards only: this skill's rewards at newLevel,
     * the global per-skill rewards at newLevel, and every summed-total threshold the player has
     * reached. One GiveBatch spans all three passes, so their room checks add up.
     */
    public static void checkAutoClaimRewardsByName(
            Store<EntityStore> store,
            Ref<EntityStore> ref,
            SkillComponent skills,
            String skillId,
            int newLevel
    ) {
        CommandRewardsConfig config = CommandRewardsConfig.getInstance();
        if (!config.isEnabled()) return;

        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        String username = playerRef == null ? null : playerRef.getUsername();
        if (username == null) return;

        Player player = store.getComponent(ref, Player.getComponentType());
        // The batch is built once, above every loop. A null Player gives an ungated batch that
        // admits every reward.
        GiveBatch gives = GiveBatch.of(player);
        // The summed total is read once, before any claim. It feeds both the total-threshold
        // checks and the command placeholders.
        int totalLevel = skills.getSummedTotalLevel();
        boolean anyClaimed = false;

        List<CommandRewardEntry> rewards = config.getRewardsForLevelByName(skillId, newLevel);
        for (int i = 0; i < rewards.size(); i++) {
            CommandRewardEntry reward = rewards.get(i);
            if (!reward.isAutoClaim()) continue;
            // The claimed id includes the reward's list index, so the same config order must be
            // kept for ids to keep matching their rewards.
            if (isRewardClaimed(skills, skillId, newLevel, i)) continue;
            if (!isRewardCurrencyAvailable(reward)) continue;
            // The room check comes after the other gates, because admit adds the stack to the
            // batch. A reward skipped for another reason must not use up space.
            if (!roomFor(gives, reward, username)) continue;
            
            executeSingleReward(playerRef, skills, reward, skillId, newLevel, username, totalLevel);
            String rewardId = CommandRewardsConfig.getRewardId(skillId, newLevel, i);
            skills.claimCommandReward(rewardId);
            anyClaimed = true;
        }

        LevelRewards globalRewards = config.getGlobalSkillRewardsContainer();
        if (globalRewards.hasLevel(newLevel)) {
            List<CommandRewardEntry> globalRewardList = globalRewards.getRewardsForLevel(newLevel);
            // The claimed id for a global reward is keyed by skill, so each skill claims the
            // shared global list separately.
            String globalKey = "GLOBAL_SKILL_" + skillId;
            for (int i = 0; i < globalRewardList.size(); i++) {
                CommandRewardEntry reward = globalRewardList.get(i);
                if (!reward.isAutoClaim()) continue;
                if (isRewardClaimed(skills, globalKey, newLevel, i)) continue;
                if (!isRewardCurrencyAvailable(reward)) continue;
                if (!roomFor(gives, reward, username)) continue;

                // Placeholders get the plain skillId here rather than globalKey.
                executeSingleReward(playerRef, skills, reward, skillId, newLevel, username, totalLevel);
                String rewardId = CommandRewardsConfig.getRewardId(globalKey, newLevel, i);
                skills.claimCommandReward(rewardId);
                anyClaimed = true;
            }
        }

        LevelRewards totalRewardsContainer = config.getTotalLevelRewardsContainer();
        // Every threshold at or below the current total is checked, not only the newest one. With
        // a total of 57 and thresholds 25, 50 and 100, the rewards at 25 and 50 are both
        // considered.
        for (int level : totalRewardsContainer.getLevels()) {
            if (totalLevel < level) continue;
            List<CommandRewardEntry> totalRewardList = totalRewardsContainer.getRewardsForLevel(level);
            for (int i = 0; i < totalRewardList.size(); i++) {
                CommandRewardEntry reward = totalRewardList.get(i);
                if (!reward.isAutoClaim()) continue;
                if (isRewardClaimed(skills, "TOTAL", level, i)) continue;
                if (!isRewardCurrencyAvailable(reward)) continue;
                if (!roomFor(gives, reward, username)) continue;

                executeSingleReward(playerRef, skills, reward, "TOTAL", level, username, totalLevel);
                String rewardId = CommandRewardsConfig.getRewardId("TOTAL", level, i);
                skills.claimCommandReward(rewardId);
                anyClaimed = true;
            }
        }

        // Marks the data dirty only once, and only if at least one reward was granted.
        if (anyClaimed) MMOSkillTreePlugin.getInstance().players().markDirty(playerRef, PlayerDataDomain.SKILLS);
    }
    /**
     * Returns 0 when the reward is granted, 2 when the batch has no room, and 1 in every other
     * case: no username, already claimed, missing index, or unspendable currency. It does not
     * check autoClaim or whether the level has been reached. The caller owns the batch so that
     * several claims can share it.
     */
    public static int claimSingleReward(
            Store<EntityStore> store,
            Ref<EntityStore> ref,
            SkillComponent skills,
            String skillKey,
            int level,
            int rewardIndex,
            @Nonnull GiveBatch gives
    ) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        String username = playerRef == null ? null : playerRef.getUsername();
        if (username == null) return 1;

        if (isRewardClaimed(skills, skillKey, level, rewardIndex)) {
            return 1;
        }

        CommandRewardsConfig config = CommandRewardsConfig.getInstance();
        // The skill key decides which list is read: "TOTAL", any "GLOBAL_SKILL_" key, or a skill
        // name.
        List<CommandRewardEntry> rewards = getRewardsForSkillKey(config, skillKey, level);
        if (rewards.isEmpty() || rewardIndex < 0 || rewardIndex >= rewards.size()) {
            return 1;
        }

        CommandRewardEntry reward = rewards.get(rewardIndex);

        // A reward gated on an unspendable currency cannot be claimed.
        if (!isRewardCurrencyAvailable(reward)) {
            return 1;
        }

        if (!roomFor(gives, reward, username)) {
            return 2;
        }

        int totalLevel = skills.getSummedTotalLevel();
        String placeholderSkillKey = skillKey;
        // Strips the prefix so placeholders see the skill name, as the auto-claim path does:
        // "GLOBAL_SKILL_MINING" becomes "MINING".
        if (skillKey.startsWith("GLOBAL_SKILL_")) {
            placeholderSkillKey = skillKey.substring("GLOBAL_SKILL_".length());
        }

        executeSingleReward(playerRef, skills, reward, placeholderSkillKey, level, username, totalLevel);
        // The claimed id keeps the full key, prefix included, matching the id written by the
        // auto-claim global pass.
        String rewardId = CommandRewardsConfig.getRewardId(skillKey, level, rewardIndex);
        skills.claimCommandReward(rewardId);

        // Unlike the auto-claim path, this saves at once with markDirtyAndFlush.
        MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(playerRef, PlayerDataDomain.SKILLS);
        
        SafeLog.info("Claimed reward " + rewardIndex + " for " + skillKey + " level " + level + " for player " + username);
        return 0;
    }

    private static void executeSingleReward(
            @Nonnull PlayerRef playerRef,
            SkillComponent skills,
            CommandRewardEntry reward,
            String skillKey,
            int level,
            String username,
            int totalLevel
    ) {
        // Placeholders are filled first, then one leading slash is removed: "/give Bob x" runs as
        // "give Bob x".
        String processed = MmoPlaceholders.skillCommand(reward.getCommand(), username, level, skillKey, totalLevel);
        String cmd = processed.startsWith("/") ? processed.substring(1) : processed;

        SafeLog.info("Executing command reward (" + reward.getRunAs() + "): " + cmd);

        switch (reward.getRunAs()) {
            case CONSOLE:
                // The console path passes a one-element deque to handleCommands.
                CommandManager.get().handleCommands(
                        ConsoleSender.INSTANCE,
                        new ArrayDeque<String>(List.of(cmd))
                );
                break;
            case PLAYER:
                CommandManager.get().handleCommand(playerRef, cmd);
                break;
            // Any other runAs value runs no command, yet the sound and notification below still
            // follow.
            default:
                break;
        }
        
        RewardSoundUtil.playToPlayer(playerRef, "SFX_Coins_Land", "COMMAND_REWARD");
        
        Message notification = Msg.tr("notify.command_reward_received",skillKey, level).color(Color.GREEN);
        NotificationUtil.sendNotification(playerRef.getPacketHandler(), notification);
    }

    public static boolean isRewardClaimed(@Nonnull SkillComponent skills, @Nonnull String skillKey, int level, int index) {
        // A reward counts as claimed if either its per-index id or the index-free id from
        // getLevelRewardId is present. With the index-free id, every index at that level counts as
        // claimed.
        String perRewardId = CommandRewardsConfig.getRewardId(skillKey, level, index);
        if (skills.hasClaimedCommandReward(perRewardId)) return true;

        String legacyId = CommandRewardsConfig.getLevelRewardId(skillKey, level);
        return skills.hasClaimedCommandReward(legacyId);
    }

    public static List<CommandRewardEntry> getRewardsForSkillKey(CommandRewardsConfig config, String skillKey, int level) {
        if ("TOTAL".equals(skillKey)) {
            return config.getTotalLevelRewardsForLevel(level);
        } else if (skillKey.startsWith("GLOBAL_SKILL_")) {
            return config.getGlobalSkillRewardsForLevel(level);
        } else {
            return config.getRewardsForLevelByName(skillKey, level);
        }
    }

    /**
     * The stack a {@code /give} reward would create — null for rewards the parser does not
     * resolve to a single give, which the batch admits unconditionally.
     */
    @Nullable
    private static ItemStack parseGiveItemStack(@Nonnull CommandRewardEntry reward, @Nonnull String username) {
        String command = reward.getCommand();
        // A null command yields a null stack, which admit accepts with no room check.
        if (command == null) return null;
        return GiveCommandParser.parseGiveCommand(command);
    }

    /** Gates one reward against the claim's {@link GiveBatch}. Call only after the other
     *  gates pass, so only rewards that are actually given join the batch. */
    private static boolean roomFor(@Nonnull GiveBatch gives, @Nonnull CommandRewardEntry reward, @Nonnull String username) {
        // On success admit also keeps the stack, so later rewards in the same batch are checked
        // against it.
        return gives.admit(parseGiveItemStack(reward, username));
    }

    /**
     * One-off room check for a single reward.
     * A flow that claims several at once must use one {@link GiveBatch} across them instead,
     * or the room check ignores the earlier gives.
     *
     * @return true if the reward can be given without dropping onto the ground
     */
    public static boolean hasInventorySpace(@Nonnull Player player, @Nonnull CommandRewardEntry reward, @Nonnull String username) {
        // Uses a fresh batch, so no earlier gives are counted.
        return roomFor(GiveBatch.of(player), reward, username);
    }

    /**
     * Removes this skill's claimed ids, plain or global, whose level is above the player's current
     * skill level, so those rewards can be claimed again after re-leveling. Returns the number
     * removed. At skill level 9, an id such as MINING_10_0 parses to 10 and is removed.
     */
    public static int validateCommandRewardsByName(@Nonnull SkillComponent skills, @Nonnull String skillId) {
        int invalidated = 0;
        int playerLevel = skills.getLevelByName(skillId);
        
        List<String> claimedIds = skills.getClaimedCommandRewardIds();
        if (claimedIds.isEmpty()) return 0;

        // Prefixes are built from the uppercased skill id, so "mining" checks "MINING_" and
        // "GLOBAL_SKILL_MINING_".
        String skillKey = skillId.toUpperCase(Locale.ROOT);
        String skillPrefix = skillKey + "_";
        String globalPrefix = "GLOBAL_SKILL_" + skillKey + "_";

        // Loops over a copy so that removals inside the loop cannot disturb iteration.
        for (String rewardId : new ArrayList<>(claimedIds)) {
            boolean shouldRemove = false;
            
            if (rewardId.startsWith(globalPrefix)) {
                int level = parseLevelFromRewardId(rewardId, globalPrefix);
                // Only a parsed level above zero can cause removal. An unparseable level returns
                // -1, so that id is kept.
                if (level > 0 && playerLevel < level) shouldRemove = true;
            } else if (rewardId.startsWith(skillPrefix)) { 
                int level = parseLevelFromRewardId(rewardId, skillPrefix);
                if (level > 0 && playerLevel < level) shouldRemove = true;
            }
            
            if (shouldRemove) {
                skills.removeCommandReward(rewardId);
                invalidated++;
            }
        }
        return invalidated;
    }

    /**
     * Applies the same revoke rule to every claimed id. TOTAL_ ids are compared with the summed
     * total, GLOBAL_SKILL_ ids with the level of the skill named after the prefix, and other ids
     * with the first registry skill whose prefix matches. An id that fits none of these is kept.
     */
    public static int validateAllCommandRewards(@Nonnull SkillComponent skills) {
        int invalidated = 0;
        int totalLevel = skills.getSummedTotalLevel();
        
        List<String> claimedIds = skills.getClaimedCommandRewardIds();
        if (claimedIds.isEmpty()) return 0;

        for (String rewardId : new ArrayList<>(claimedIds)) {
            boolean shouldRemove = false;
            
            if (rewardId.startsWith("TOTAL_")) {
                int level = parseLevelFromRewardId(rewardId, "TOTAL_");
                if (level > 0 && totalLevel < level) shouldRemove = true;
            } else if (rewardId.startsWith("GLOBAL_SKILL_")) {
                String remainder = rewardId.substring("GLOBAL_SKILL_".length());
                int level = extractLevelFromRemainder(remainder);
                String skillName = extractSkillNameFromRemainder(remainder);
                // If no registry skill matches the remainder, skillName is null and the id is
                // kept.
                if (level > 0 && skillName != null && skills.getLevelByName(skillName) < level) shouldRemove = true;
            } else {
                // The loop stops at the first registry skill whose uppercased id plus an
                // underscore starts the reward id. Registry order decides the match when one skill
                // id is a prefix of another.
                for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
                    String prefix = skillId.toUpperCase(Locale.ROOT) + "_";
                    if (rewardId.startsWith(prefix)) {
                        int level = parseLevelFromRewardId(rewardId, prefix);
                        if (level > 0 && skills.getLevelByName(skillId) < level) shouldRemove = true;
                        break;
                    }
                }
            }
            
            if (shouldRemove) {
                skills.removeCommandReward(rewardId);
                invalidated++;
            }
        }
        return invalidated;
    }

    /**
     * Reads the text after the prefix up to the first underscore: "10_0" and "10" both give 10. A
     * non-number, or a remainder that begins with an underscore such as "_3", gives -1.
     */
    private static int parseLevelFromRewardId(String rewardId, String prefix) {
        String remainder = rewardId.substring(prefix.length());
        int underscoreIdx = remainder.indexOf('_');
        String levelStr = underscoreIdx > 0 ? remainder.substring(0, underscoreIdx) : remainder;
        try {
            return Integer.parseInt(levelStr);
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            return -1;
        }
    }
    
    /**
     * The same parse as above, after skipping the first registry skill key that starts the
     * remainder: "MINING_10_0" gives 10. If no skill matches, it returns -1.
     */
    private static int extractLevelFromRemainder(String remainder) {
        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            String skillKey = skillId.toUpperCase(Locale.ROOT);
            if (remainder.startsWith(skillKey + "_")) {
                String afterSkill = remainder.substring(skillKey.length() + 1);
                int underscoreIdx = afterSkill.indexOf('_');
                String levelStr = underscoreIdx > 0 ? afterSkill.substring(0, underscoreIdx) : afterSkill;
                try {
                    return Integer.parseInt(levelStr);
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
    
    /**
     * Returns the registry's own skill id, not the uppercased key, because that id is what
     * getLevelByName is called with.
     */
    private static String extractSkillNameFromRemainder(String remainder) {
        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            if (remainder.startsWith(skillId.toUpperCase(Locale.ROOT) + "_")) {
                return skillId;
            }
        }
        return null;
    }
}
