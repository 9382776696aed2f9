package com.eltavan.mmoskilltree.boost;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.util.MessageUtil;
import com.eltavan.common.command.CommandRunner;
import com.eltavan.common.effect.buff.TimedBuffs;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.asset.type.BoostRuleAsset;
import com.eltavan.mmoskilltree.config.BoostTemplateConfig;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.content.gate.MmoGates;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.license.EntitlementGate;
import com.eltavan.mmoskilltree.pages.render.DurationText;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.util.MmoPlaceholders;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Service managing XP boost activation, storage, and lookups.
 *
 * <h3>Two Boost Types</h3>
 * <ul>
 *   <li><b>Global Boosts</b> - Server-wide boosts that affect ALL players,
 *       stored in the central boost file</li>
 *   <li><b>Personal Boosts</b> - Player-specific boosts stored in their
 *       SkillComponent, persisted with player data</li>
 * </ul>
 *
 * <h3>Stacking Behavior</h3>
 * Bonuses add together (e.g., 150% + 50% = 200%), or only the highest bonus
 * per source (global, personal) applies if "highest" mode is configured.
 * Live server boost rules (see {@link BoostRuleConfig}) count as global bonuses.
 * The combined result is capped at the configured maximum multiplier.
 */
public class XpBoostService {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static XpBoostService instance;

    private Path configPath;

    /**
     * Active global boosts.
     * Key = boost ID
     */
    private final ConcurrentHashMap<String, ActiveBoost> globalBoosts = new ConcurrentHashMap<>();

    // Boost permission templates, loaded from BoostTemplateConfig
    private final List<BoostPermission> availableTemplates = new ArrayList<>();

    private volatile boolean dirty = false;

    // Throttle for global-boost expiry cleanup on the hot read path
    private static final long CLEANUP_INTERVAL_MS = 5_000L;
    private volatile long lastGlobalCleanupMs = 0L;

    /**
     * Single offline-token queue, keyed by the resolved player UUID string (with the
     * legacy lowercased username as a fallback key stamped by pre-UUID saves).
     */
    private final ConcurrentHashMap<String, List<String>> pendingTokens = new ConcurrentHashMap<>();

    private XpBoostService() {
    }

    public static XpBoostService getInstance() {
        // This lazy init is not synchronized, so two threads calling it first at the same time
        // could each create an instance.
        if (instance == null) {
            instance = new XpBoostService();
        }
        return instance;
    }

    public void setConfigPath(@Nonnull Path path) {
        this.configPath = path;
    }

    /**
     * Initializes boost templates from BoostTemplateConfig.
     * Must be called after BoostTemplateConfig has been initialized.
     */
    public void initTemplates() {
        // Clearing first makes repeated calls replace the list instead of adding to it. Disabled
        // definitions, and definitions that convert to null, are left out.
        availableTemplates.clear();
        BoostTemplateConfig config = BoostTemplateConfig.getInstance();

        for (BoostTemplateDefinition def : config.getAllDefinitions().values()) {
            if (!def.isDisabled()) {
                BoostPermission permission = def.toBoostPermission();
                if (permission != null) {
                    availableTemplates.add(permission);
                }
            }
        }

        SafeLog.info("XpBoostService: Initialized " + availableTemplates.size() + " boost permission templates (from config)");
    }

    // ==================== Active Boost Management ====================

    /**
     * Gets the count of active (non-expired) global boosts.
     * Cleans up expired boosts as a side effect.
     */
    public int getActiveGlobalBoostCount() {
        cleanupExpiredGlobalBoosts();
        return globalBoosts.size();
    }

    /**
     * Gets the count of active (non-expired) personal boosts for a player.
     * Cleans up expired boosts as a side effect.
     */
    public int getActivePersonalBoostCount(@Nonnull SkillComponent skills) {
        // Reading the count also prunes expired or unreadable personal entries from the component.
        Map<String, String> personalBoosts = skills.getPersonalBoosts();
        if (personalBoosts.isEmpty()) return 0;

        int count = 0;
        Iterator<Map.Entry<String, String>> it = personalBoosts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            ActiveBoost boost = ActiveBoost.deserialize(entry.getValue());
            if (boost != null && !boost.isExpired()) {
                count++;
            } else {
                it.remove();
            }
        }
        return count;
    }

    /**
     * Checks if global boost limit has been reached.
     */
    public boolean isGlobalBoostLimitReached() {
        // A configured maximum of 0 or less means the limit is always reached.
        return getActiveGlobalBoostCount() >= SkillConfig.getInstance().getMaxGlobalBoosts();
    }

    /**
     * Checks if personal boost limit has been reached for a player.
     */
    public boolean isPersonalBoostLimitReached(@Nonnull SkillComponent skills) {
        return getActivePersonalBoostCount(skills) >= SkillConfig.getInstance().getMaxPersonalBoosts();
    }

    /**
     * Activates a boost for a player if allowed.
     *
     * @param player   The player activating the boost
     * @param skills   The player's SkillComponent
     * @param permission The boost permission to activate
     * @return null on success, a {@link Message} naming the reason
     *         (not enabled / cooldown / no permission / limit reached) for the caller to surface.
     */
    @Nullable
    public Message activateBoost(@Nonnull Player player, @Nonnull SkillComponent skills,
                              @Nonnull BoostPermission permission) {
        if (!EntitlementGate.isPermissionBoostsEnabled()) {
            return Msg.tr("ui.boosts.not_enabled");
        }

        // playerRef may be null, in which case username is null. The hasPermission call below
        // assumes it is not null.
        PlayerRef playerRef = PermissionUtil.playerRefOf(player);
        String username = playerRef == null ? null : playerRef.getUsername();

        // The cooldown is checked before the permission, so a player who is on cooldown gets the
        // cooldown message even without the node.
        if (isOnCooldown(skills, permission)) {
            long remainingMs = getCooldownRemainingMs(skills, permission);
            return Msg.tr("ui.boosts.cooldown_remaining", DurationText.remaining(remainingMs));
        }

        // Check permission
        if (!playerRef.hasPermission(permission.getPermissionNode())) {
            return Msg.tr("boost.refused.no_permission");
        }

        Message limitHit = limitReached(skills, permission.getScope());
        if (limitHit != null) return limitHit;

        ActiveBoost boost = ActiveBoost.fromPermission(permission, username);

        if (permission.getScope() == BoostScope.ALL_PLAYERS) {
            // A global boost lives in the service map and is saved to the boost file. A personal
            // boost is saved with the player data, which is marked dirty below.
            globalBoosts.put(boost.getBoostId(), boost);
            broadcastGlobalBoostActivated(username, boost);
            dirty = true;
        } else {
            addPersonalBoost(skills, boost);
        }

        refreshBuffBar(); // a fresh boost shows in everyone's buff bar immediately

        // The cooldown is recorded only after the boost has been added successfully. A refused
        // activation does not start a cooldown.
        if (permission.hasCooldown()) {
            setCooldown(skills, permission);
        }

        // Mark skills as dirty so the change gets saved
        MMOSkillTreePlugin.getInstance().players().markDirty(playerRef, PlayerDataDomain.SKILLS);

        // Execute any configured activation command
        executeBoostActivationCommand(username, boost);

        return null;
    }

    /**
     * Activates an admin boost (bypasses permission checks).
     *
     * @param scope           The boost scope (SELF or ALL_PLAYERS)
     * @param target          Which skills this boost affects
     * @param multiplier      The boost multiplier
     * @param durationMinutes Duration in minutes
     * @param activatorName   Who activated the boost
     * @param targetSkills    The target player's skills (required for SELF scope, null for ALL_PLAYERS)
     * @return The created boost, or null if limit reached
     */
    @Nullable
    public ActiveBoost activateAdminBoost(@Nonnull BoostScope scope, @Nonnull BoostTarget target,
                                          double multiplier, int durationMinutes,
                                          @Nonnull String activatorName,
                                          @Nullable SkillComponent targetSkills) {
        SkillConfig config = SkillConfig.getInstance();

        // Check limits
        if (scope == BoostScope.ALL_PLAYERS) {
            if (getActiveGlobalBoostCount() >= config.getMaxGlobalBoosts()) {
                return null;
            }
        } else if (scope == BoostScope.SELF && targetSkills != null) {
            if (getActivePersonalBoostCount(targetSkills) >= config.getMaxPersonalBoosts()) {
                return null;
            }
        }

        ActiveBoost boost = ActiveBoost.adminBoost(scope, target, multiplier, durationMinutes, activatorName);

        if (scope == BoostScope.ALL_PLAYERS) {
            globalBoosts.put(boost.getBoostId(), boost);
            broadcastGlobalBoostActivated(activatorName, boost);
            dirty = true;
        } else if (targetSkills != null) {
            addPersonalBoost(targetSkills, boost);
        }

        refreshBuffBar(); // a fresh boost shows in everyone's buff bar immediately

        // Execute any configured activation command
        executeBoostActivationCommand(activatorName, boost);

        return boost;
    }

    /**
     * Broadcast the global boost notification to the server chat.
     * Uses a plain say command, not the configurable boostActivationCommand,
     * so both options don't fire simultaneously and double-broadcast.
     */
    private void broadcastGlobalBoostActivated(@Nonnull String activatorName, @Nonnull ActiveBoost boost) {
        SkillConfig config = SkillConfig.getInstance();
        // If the configured boost activation command already handles broadcasting
        // (scope=global or scope=all), skip the default say to avoid double-announce.
        if (config.isBoostActivationCommandEnabled()) {
            String scopeFilter = config.getBoostActivationCommandScope();
            // When the activation command already runs for global boosts, the default "say" is
            // skipped so the announcement is not posted twice.
            if ("all".equals(scopeFilter) || "global".equals(scopeFilter)) {
                return;
            }
        }
        String lang = config.getDefaultLanguage();
        String targetName = MessageUtil.formatMessageToPlainString(
                Messages.boostTargetNameMsg(boost.getTarget()).getFormattedMessage());
        String msg = Messages.getForLang(lang, "notify.boost_activated_global",
                activatorName,
                SkillDisplayUtil.formatMultiplier(boost.getMultiplier()),
                targetName);
        CommandRunner.run("say " + msg, null, SafeLog::warn);
    }

    /**
     * Executes the configured boost activation command if enabled and scope matches.
     */
    private void executeBoostActivationCommand(@Nonnull String activatorName, @Nonnull ActiveBoost boost) {
        SkillConfig config = SkillConfig.getInstance();

        if (!config.isBoostActivationCommandEnabled()) {
            return;
        }

        // Check scope filter
        String scopeFilter = config.getBoostActivationCommandScope();
        boolean isGlobal = boost.getScope() == BoostScope.ALL_PLAYERS;
        // A scope filter of "global" runs only for ALL_PLAYERS boosts, and "personal" runs only
        // for the others. "all" or any other value runs for both.
        if ("global".equals(scopeFilter) && !isGlobal) {
            return;
        }
        if ("personal".equals(scopeFilter) && isGlobal) {
            return;
        }

        // Replace placeholders in command
        String targetName = MessageUtil.formatMessageToPlainString(
                Messages.boostTargetNameMsg(boost.getTarget()).getFormattedMessage());
        String scopeName = isGlobal ? "Global" : "Personal";
        // The duration is rounded down to whole minutes. For example, 90,000 ms becomes 1.
        int durationMinutes = (int) (boost.getDurationMs() / 60_000L);

        String command = MmoPlaceholders.boostCommand(
                config.getBoostActivationCommand(),
                activatorName, boost.getMultiplier(), targetName, durationMinutes, scopeName);

        CommandRunner.run(command, null, SafeLog::warn);
    }

    // ==================== Token Management ====================

    /**
     * Awards a boost token to a player. Overload without an effect.
     */
    @Nullable
    public BoostToken awardToken(@Nullable SkillComponent skills, @Nullable PlayerRef targetRef, @Nonnull String username, @Nonnull BoostTarget target,
                                 @Nonnull BoostScope scope, double multiplier, int durationMinutes,
                                 @Nonnull String grantedBy) {
        return awardToken(skills, targetRef, username, target, scope, multiplier, durationMinutes, grantedBy, null);
    }

    /**
     * Awards a boost token to a player — either online (immediate) or offline (queued).
     *
     * @param skills       The online player's SkillComponent, or null if player is offline
     * @param targetRef    The online player's PlayerRef, or null if offline (used to mark dirty)
     * @param username     The player's name (used to resolve the UUID when offline)
     * @param target       Which skills the boost affects
     * @param scope        SELF or ALL_PLAYERS
     * @param multiplier   Boost multiplier (1.5 = 150% XP)
     * @param durationMinutes Duration in minutes
     * @param grantedBy    Who granted the token
     * @return The created token, or null if the offline player could not be resolved
     */
    @Nullable
    public BoostToken awardToken(@Nullable SkillComponent skills, @Nullable PlayerRef targetRef, @Nonnull String username, @Nonnull BoostTarget target,
                                 @Nonnull BoostScope scope, double multiplier, int durationMinutes,
                                 @Nonnull String grantedBy, @Nullable String effect) {
        BoostToken token = BoostToken.create(target, scope, multiplier, durationMinutes, grantedBy, effect);

        // An online award writes straight into the component. Without a targetRef, the token is
        // added but nothing marks it for saving.
        if (skills != null) {
            // Player is online - add token directly
            skills.getBoostTokens().put(token.getTokenId(), token.serialize());
            // Mark skills as dirty so the token gets saved
            if (targetRef != null) {
                MMOSkillTreePlugin.getInstance().players().markDirty(targetRef, PlayerDataDomain.SKILLS);
            }
        } else {
            // Offline: queue the token under the player's UUID. Prefer an
            // explicit ref; fall back to a lookup by name.
            java.util.UUID uuid = (targetRef != null) ? targetRef.getUuid() : null;
            if (uuid == null) {
                // A name that cannot be resolved to a UUID makes the award fail and return null.
                // Nothing is queued under the name.
                uuid = MMOSkillTreePlugin.getInstance().players().resolveUuid(username).orElse(null);
            }
            if (uuid == null) {
                return null; // unknown player
            }
            // The queue is created when it is absent, and many tokens can be stacked for one
            // player. Setting dirty makes the next save() persist it.
            pendingTokens.computeIfAbsent(uuid.toString(), k -> new ArrayList<>()).add(token.serialize());
            dirty = true;
        }

        return token;
    }

    /**
     * Delivers all pending offline tokens to a player when they join.
     * Matches by UUID; also drains any legacy lowercased-username queue.
     *
     * @param skills       The player's SkillComponent
     * @param playerUuid   The joined player's UUID, or null if unresolved
     * @param username     The player's username (legacy-queue fallback key)
     * @return Number of tokens delivered
     */
    public int deliverPendingTokens(@Nonnull SkillComponent skills, @Nullable java.util.UUID playerUuid,
                                    @Nonnull String username) {
        List<String> pending = new ArrayList<>();
        if (playerUuid != null) {
            // The queue is removed before delivery, so tokens are handed out only once, even if
            // this is called again. Tokens that cannot be deserialized are still dropped from the
            // queue.
            List<String> byUuid = pendingTokens.remove(playerUuid.toString());
            if (byUuid != null) {
                pending.addAll(byUuid);
            }
        }
        // Legacy queue keyed by lowercased username.
        List<String> byLegacyName = pendingTokens.remove(username.toLowerCase(java.util.Locale.ROOT));
        if (byLegacyName != null) {
            pending.addAll(byLegacyName);
        }

        if (pending.isEmpty()) {
            return 0;
        }

        // The pending map changed, so the boost file has to be saved again.
        dirty = true;
        int delivered = 0;

        for (String serialized : pending) {
            BoostToken token = BoostToken.deserialize(serialized);
            if (token != null) {
                // Use token ID as key
                skills.getBoostTokens().put(token.getTokenId(), serialized);
                delivered++;
            }
        }

        return delivered;
    }

    /**
     * Activates a boost token from a player's inventory.
     *
     * @param skills  The player's SkillComponent
     * @param tokenId The token ID (UUID string)
     * @param username The player's username
     * @return null on success, a {@link Message} naming the refusal otherwise
     */
    @Nullable
    public Message activateToken(@Nonnull SkillComponent skills, @Nonnull String tokenId, @Nonnull String username) {
        String serialized = skills.getBoostTokens().get(tokenId);
        if (serialized == null) return Msg.tr("boost.refused.token_missing");

        BoostToken token = BoostToken.deserialize(serialized);
        // A token that cannot be read is removed so it does not stay in the inventory for good.
        if (token == null) {
            skills.getBoostTokens().remove(tokenId);
            return Msg.tr("boost.refused.token_invalid");
        }

        // If the limit is reached, the token is kept and can be used later.
        Message limitHit = limitReached(skills, token.getScope());
        if (limitHit != null) return limitHit;

        ActiveBoost boost = token.activate(username);

        if (token.getScope() == BoostScope.ALL_PLAYERS) {
            globalBoosts.put(boost.getBoostId(), boost);
            broadcastGlobalBoostActivated(username, boost);
            dirty = true;
        } else {
            addPersonalBoost(skills, boost);
        }

        refreshBuffBar();

        // Remove the token
        skills.getBoostTokens().remove(tokenId);

        // Execute activation command
        executeBoostActivationCommand(username, boost);

        return null;
    }

    /**
     * Checks whether a token is a global boost token.
     */
    public boolean isGlobalToken(@Nonnull SkillComponent skills, @Nonnull String tokenId) {
        String serialized = skills.getBoostTokens().get(tokenId);
        if (serialized == null) return false;
        BoostToken token = BoostToken.deserialize(serialized);
        // Tokens that are missing or cannot be read count as not global.
        return token != null && token.getScope() == BoostScope.ALL_PLAYERS;
    }

    /**
     * Gets all boost tokens in a player's inventory.
     */
    @Nonnull
    public List<BoostToken> getTokens(@Nonnull SkillComponent skills) {
        List<BoostToken> tokens = new ArrayList<>();
        for (String serialized : skills.getBoostTokens().values()) {
            BoostToken token = BoostToken.deserialize(serialized);
            if (token != null) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    /**
     * Clears all boost tokens from a player's inventory.
     */
    public void clearTokens(@Nonnull SkillComponent skills) {
        skills.getBoostTokens().clear();
    }

    // ==================== Boost Multiplier Calculations ====================

    /**
     * Gets the total boost multiplier for a player by username.
     *
     * <p>Stack modes:</p>
     * <ul>
     *   <li><b>"add"</b> (default): All bonuses are added. 150% + 50% = 200%.</li>
     *   <li><b>"highest"</b>: Only the highest bonus applies per source.
     *       max(global) + max(personal) gives 150% + 50% = 200% maximum.</li>
     * </ul>
     *
     * <p>The result is capped at {@code maxBoostMultiplier}.</p>
     *
     * @param skills   The player's SkillComponent (null for offline/no personal boosts)
     * @param username The player's username
     * @param skillId  The skill ID
     * @return Combined multiplier (e.g., 2.0 = 200% XP)
     */
    public double getTotalMultiplierByName(@Nullable SkillComponent skills, @Nonnull String username,
                                           @Nonnull String skillId) {
        BoostRuleConfig rules = BoostRuleConfig.getInstance();

        boolean hasPersonal = skills != null && !skills.getPersonalBoosts().isEmpty();

        // Fast path: no active boosts and no boost rules
        if (globalBoosts.isEmpty() && !hasPersonal && rules.isEmpty()) {
            return 1.0;
        }

        SkillConfig config = SkillConfig.getInstance();
        boolean highestMode = "highest".equals(config.getBoostStackMode());

        // Track sum (for "add" mode) and max (for "highest" mode) per source
        double globalBonus = 0.0;
        double personalBonus = 0.0;
        // The maxima start at zero, so in "highest" mode a source whose boosts are all below 1.0x
        // adds nothing. In "add" mode those negative bonuses do lower the total.
        double maxGlobalBonus = 0.0;
        double maxPersonalBonus = 0.0;

        // Global boosts - track bonus and max
        throttledCleanupGlobalBoosts();
        for (ActiveBoost boost : globalBoosts.values()) {
            if (!boost.isExpired() && boost.appliesToByName(skillId)) {
                // A multiplier of 1.5 gives a bonus of 0.5. Work in bonuses so that several boosts
                // add up without multiplying into each other.
                double bonus = boost.getMultiplier() - 1.0;
                globalBonus += bonus;
                maxGlobalBonus = Math.max(maxGlobalBonus, bonus);
            }
        }

        // Live boost rules count as global bonuses
        for (BoostRuleAsset rule : rules.liveFor(skillId, spec -> MmoGates.passes(spec, skills))) {
            double bonus = rule.multiplier() - 1.0;
            globalBonus += bonus;
            maxGlobalBonus = Math.max(maxGlobalBonus, bonus);
        }

        // Personal boosts - track bonus and max
        if (hasPersonal) {
            Map<String, String> personalMap = skills.getPersonalBoosts();
            Iterator<Map.Entry<String, String>> it = personalMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                ActiveBoost boost = ActiveBoost.deserialize(entry.getValue());
                if (boost != null && !boost.isExpired()) {
                    if (boost.appliesToByName(skillId)) {
                        double bonus = boost.getMultiplier() - 1.0;
                        personalBonus += bonus;
                        maxPersonalBonus = Math.max(maxPersonalBonus, bonus);
                    }
                } else {
                    // Personal entries that have expired or cannot be read are removed during the
                    // calculation. This mutates the player's component, and nothing here marks it
                    // dirty.
                    it.remove();
                }
            }
        }

        // Calculate total bonus based on stack mode
        double totalBonus;
        if (highestMode) {
            // Only the highest from each source applies
            totalBonus = maxGlobalBonus + maxPersonalBonus;
        } else {
            // All boosts from all sources are added together (default)
            totalBonus = globalBonus + personalBonus;
        }

        // Apply max multiplier cap
        double maxCap = config.getMaxBoostMultiplier();
        // A cap of zero or less becomes 1.0, which clamps every positive bonus to nothing and
        // returns 1.0.
        if (maxCap <= 0) maxCap = 1.0;
        // A bonus is the multiplier minus 1, so the cap on the summed bonus is maxCap - 1. With
        // the cap at 3.0, bonuses of 1.5 + 1.0 = 2.5 are cut to 2.0 and the result is 3.0. A
        // summed bonus below zero is not raised, so the result can fall under 1.0.
        double cappedBonus = Math.min(totalBonus, maxCap - 1.0);

        return 1.0 + cappedBonus;
    }

    /**
     * Gets all active boosts that apply to a specific player.
     */
    @Nonnull
    public List<ActiveBoost> getActiveBoostsForPlayer(@Nullable SkillComponent skills, @Nonnull String username) {
        return getActiveBoosts(skills);
    }

    /**
     * Gets all active boosts: global boosts and personal boosts from SkillComponent.
     * Cleans up expired boosts as a side effect.
     */
    @Nonnull
    public List<ActiveBoost> getActiveBoosts(@Nullable SkillComponent skills) {
        List<ActiveBoost> active = new ArrayList<>();

        // Add global boosts
        cleanupExpiredGlobalBoosts();
        for (ActiveBoost boost : globalBoosts.values()) {
            if (!boost.isExpired()) {
                active.add(boost);
            }
        }

        // Add personal boosts from SkillComponent
        if (skills != null) {
            Map<String, String> personalMap = skills.getPersonalBoosts();
            if (!personalMap.isEmpty()) {
                Iterator<Map.Entry<String, String>> it = personalMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    ActiveBoost boost = ActiveBoost.deserialize(entry.getValue());
                    if (boost != null && !boost.isExpired()) {
                        active.add(boost);
                    } else {
                        it.remove();
                    }
                }
            }
        }

        return active;
    }

    /**
     * Gets the boost rules currently live for a player.
     */
    @Nonnull
    public List<BoostRuleAsset> getLiveRules(@Nullable SkillComponent skills) {
        return BoostRuleConfig.getInstance().live(spec -> MmoGates.passes(spec, skills));
    }

    /**
     * Gets active global boosts.
     */
    @Nonnull
    public List<ActiveBoost> getActiveGlobalBoosts() {
        cleanupExpiredGlobalBoosts();
        // This returns a snapshot. Later activations and expiries do not change it.
        return new ArrayList<>(globalBoosts.values());
    }

    // ==================== Permission-Based Boosts ====================

    /**
     * Gets all boost permissions a player currently has.
     * Checks the player's permissions against all known boost templates.
     *
     * @param player The player to check
     * @return List of boost permissions the player has
     */
    @Nonnull
    public List<BoostPermission> getAvailableBoostsForPlayer(@Nonnull Player player) {
        // Inert unless permission boosts are enabled.
        if (!EntitlementGate.isPermissionBoostsEnabled()) return new ArrayList<>();
        List<BoostPermission> available = new ArrayList<>();
        PlayerRef pRef = PermissionUtil.playerRefOf(player);

        for (BoostPermission template : availableTemplates) {
            // With a null ref, no template matches and the list is empty.
            if (pRef != null && pRef.hasPermission(template.getPermissionNode())) {
                available.add(template);
            }
        }

        return available;
    }

    /**
     * Gets all known boost permission templates.
     */
    @Nonnull
    public List<BoostPermission> getAllTemplates() {
        // This returns a copy, so callers cannot change the template list.
        return new ArrayList<>(availableTemplates);
    }

    // ==================== Cooldown Management ====================

    /**
     * Checks if a cooldown-enabled boost is on cooldown for a player.
     */
    public boolean isOnCooldown(@Nonnull SkillComponent skills, @Nonnull BoostPermission permission) {
        if (!permission.hasCooldown()) {
            return false;
        }

        return getCooldownRemainingMs(skills, permission) > 0;
    }

    /**
     * Gets remaining cooldown time in milliseconds.
     * Returns 0 if not on cooldown or if boost has no cooldown.
     */
    public long getCooldownRemainingMs(@Nonnull SkillComponent skills, @Nonnull BoostPermission permission) {
        if (!permission.hasCooldown()) {
            return 0;
        }

        Map<String, Long> cooldowns = skills.getBoostCooldowns();
        String key = permission.getCooldownKey();
        Long lastActivation = cooldowns.get(key);

        if (lastActivation == null) {
            return 0;
        }

        // If the clock goes backwards, elapsed is negative and the remaining time is longer than
        // the full cooldown.
        long elapsed = System.currentTimeMillis() - lastActivation;
        long remaining = permission.getCooldownMs() - elapsed;

        // Clamped so that a cooldown which has passed reports 0 rather than a negative value.
        return Math.max(0, remaining);
    }

    /**
     * Sets the cooldown for a boost after activation.
     */
    private void setCooldown(@Nonnull SkillComponent skills, @Nonnull BoostPermission permission) {
        skills.getBoostCooldowns().put(permission.getCooldownKey(), System.currentTimeMillis());
    }

    // ==================== Personal Boost Management (SkillComponent) ====================

    /**
     * Adds a personal boost to a player's SkillComponent.
     */
    private void addPersonalBoost(@Nonnull SkillComponent skills, @Nonnull ActiveBoost boost) {
        skills.getPersonalBoosts().put(boost.getBoostId(), boost.serialize());
        // Persistence handled by caller
    }

    /**
     * Gets all active personal boosts for a player from their SkillComponent.
     */
    @Nonnull
    private List<ActiveBoost> getPersonalBoosts(@Nonnull SkillComponent skills) {
        List<ActiveBoost> boosts = new ArrayList<>();
        for (String serialized : skills.getPersonalBoosts().values()) {
            ActiveBoost boost = ActiveBoost.deserialize(serialized);
            if (boost != null && !boost.isExpired()) {
                boosts.add(boost);
            }
        }
        return boosts;
    }

    /**
     * Cleans up expired personal boosts from a player's SkillComponent.
     */
    private void cleanupExpiredPersonalBoosts(@Nonnull SkillComponent skills) {
        Map<String, String> personalBoosts = skills.getPersonalBoosts();
        Iterator<Map.Entry<String, String>> it = personalBoosts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            ActiveBoost boost = ActiveBoost.deserialize(entry.getValue());
            if (boost == null || boost.isExpired()) {
                it.remove();
            }
        }
    }

    /**
     * Throttled global-boost expiry cleanup for the hot read path.
     * Runs at most once per CLEANUP_INTERVAL_MS.
     */
    private void throttledCleanupGlobalBoosts() {
        long now = System.currentTimeMillis();
        // If lastGlobalCleanupMs is zero, the first call always runs the cleanup. The timestamp is
        // written after the cleanup, so two threads racing here may both run it, which does no
        // harm.
        if (now - lastGlobalCleanupMs >= CLEANUP_INTERVAL_MS) {
            cleanupExpiredGlobalBoosts();
            lastGlobalCleanupMs = now;
        }
    }

    /**
     * Cleans up expired global boosts.
     */
    private void cleanupExpiredGlobalBoosts() {
        // Set dirty only when something was actually removed, so that reads alone do not force a
        // save.
        boolean removed = globalBoosts.entrySet().removeIf(entry -> entry.getValue().isExpired());
        if (removed) {
            dirty = true;
        }
    }

    /**
     * Clears all active global boosts (admin action).
     */
    public void clearGlobalBoosts() {
        globalBoosts.clear();
        dirty = true;
        refreshBuffBar();
    }

    /**
     * Clears all personal boosts for a player.
     */
    public void clearPersonalBoosts(@Nonnull SkillComponent skills) {
        skills.getPersonalBoosts().clear();
        refreshBuffBar();
    }

    /**
     * Refreshes every online player's buff bar after boosts change.
     */
    private static void refreshBuffBar() {
        TimedBuffs.refreshAllOnline();
    }

    // ==================== Persistence ====================

    /**
     * Loads active global boosts and pending tokens from disk.
     */
    public void load() {
        if (configPath == null) {
            SafeLog.warn("XpBoostService: No config path set");
            return;
        }

        if (!Files.exists(configPath)) {
            SafeLog.info("XpBoostService: No existing boost file, starting fresh");
            return;
        }

        try (Reader reader = new FileReader(configPath.toFile())) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

            // Load global boosts
            if (root.has("globalBoosts")) {
                JsonArray boostsArray = root.getAsJsonArray("globalBoosts");
                // The map is cleared only when the key is present. A file without "globalBoosts"
                // leaves the in-memory boosts as they are.
                globalBoosts.clear();
                for (int i = 0; i < boostsArray.size(); i++) {
                    String serialized = boostsArray.get(i).getAsString();
                    ActiveBoost boost = ActiveBoost.deserialize(serialized);
                    // Boosts that expired while the server was down are dropped at load time.
                    if (boost != null && !boost.isExpired()) {
                        globalBoosts.put(boost.getBoostId(), boost);
                    }
                }
            }

            // Load pending tokens
            if (root.has("pendingTokens")) {
                JsonObject pendingObj = root.getAsJsonObject("pendingTokens");
                pendingTokens.clear();
                for (String queueKey : pendingObj.keySet()) {
                    JsonArray tokenArray = pendingObj.getAsJsonArray(queueKey);
                    List<String> tokens = new ArrayList<>();
                    for (int i = 0; i < tokenArray.size(); i++) {
                        tokens.add(tokenArray.get(i).getAsString());
                    }
                    // Empty queues are not restored, so deliverPendingTokens never finds a key
                    // that has an empty list.
                    if (!tokens.isEmpty()) {
                        pendingTokens.put(queueKey, tokens);
                    }
                }
            }

            SafeLog.info("XpBoostService: Loaded " + globalBoosts.size() + " active global boosts, "
                    + pendingTokens.size() + " pending token sets");
            // The data just loaded matches the disk. This does not apply if an IOException skips
            // this line.
            dirty = false;

        } catch (IOException e) {
            SafeLog.warn("XpBoostService: Failed to load: " + e.getMessage());
        }
    }

    /**
     * Saves active global boosts and pending tokens to disk.
     */
    public void save() {
        if (configPath == null) {
            SafeLog.warn("XpBoostService: No config path set");
            return;
        }

        // Skip the write when nothing has changed, unless the file is missing. In that case, write
        // one even if it ends up empty.
        if (!dirty && Files.exists(configPath)) {
            return;
        }

        try {
            Files.createDirectories(configPath.getParent());

            JsonObject root = new JsonObject();

            // Save global boosts
            JsonArray boostsArray = new JsonArray();
            // Expired boosts are pruned before writing so they are not persisted.
            cleanupExpiredGlobalBoosts();
            for (ActiveBoost boost : globalBoosts.values()) {
                boostsArray.add(boost.serialize());
            }
            root.add("globalBoosts", boostsArray);

            // Save pending tokens
            JsonObject pendingObj = new JsonObject();
            for (Map.Entry<String, List<String>> entry : pendingTokens.entrySet()) {
                JsonArray tokenArray = new JsonArray();
                for (String token : entry.getValue()) {
                    tokenArray.add(token);
                }
                pendingObj.add(entry.getKey(), tokenArray);
            }
            root.add("pendingTokens", pendingObj);

            try (Writer writer = new FileWriter(configPath.toFile())) {
                GSON.toJson(root, writer);
                // Dirty is cleared only after toJson returns without throwing. If the write fails,
                // the next save tries again.
                dirty = false;
                SafeLog.fine("XpBoostService: Saved " + globalBoosts.size() + " global boosts, "
                        + pendingTokens.size() + " pending token sets");
            }

        } catch (IOException e) {
            SafeLog.warn("XpBoostService: Failed to save: " + e.getMessage());
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    // ==================== Feedback Helpers ====================

    /**
     * Computes the activation-blocking localized reason (if any) for a boost scope.
     * Shared by the permission and token activation paths. Returns null when under the limit.
     */
    @Nullable
    private Message limitReached(@Nonnull SkillComponent skills, @Nonnull BoostScope scope) {
        SkillConfig config = SkillConfig.getInstance();
        if (scope == BoostScope.ALL_PLAYERS) {
            int active = getActiveGlobalBoostCount();
            // The reason message carries both the active count and the configured maximum.
            return active >= config.getMaxGlobalBoosts()
                    ? Msg.tr("boost.limit.global_full", active, config.getMaxGlobalBoosts())
                    : null;
        }
        int active = getActivePersonalBoostCount(skills);
        return active >= config.getMaxPersonalBoosts()
                ? Msg.tr("boost.limit.personal_full", active, config.getMaxPersonalBoosts())
                : null;
    }

    // ==================== Helpers ====================

    /**
     * Formats milliseconds to a human-readable time remaining string.
     * <ul>
     *   <li>"2d 14h" for 2 days 14 hours remaining</li>
     *   <li>"14h 30m" for 14 hours 30 minutes remaining</li>
     *   <li>"5:30" for 5 minutes 30 seconds remaining (under 1 hour)</li>
     * </ul>
     *
     * @param ms Milliseconds remaining (0 or negative = expired)
     * @return Human-readable string
     */
    public static String formatTimeRemaining(long ms) {
        // Zero and negative values both print as "0:00".
        if (ms <= 0) return "0:00";

        // The value is cut down to whole seconds. For example, 90,061,000 ms is 1 day, 1 hour, 1
        // minute and 1 second, and prints as "1d 1h". Any time under an hour prints as m:ss, such
        // as "5:30".
        long totalSeconds = ms / 1000;
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        if (days > 0) {
            return String.format(Locale.ROOT, "%dd %dh", days, hours);
        } else if (hours > 0) {
            return String.format(Locale.ROOT, "%dh %dm", hours, minutes);
        } else {
            return String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
        }
    }
}
