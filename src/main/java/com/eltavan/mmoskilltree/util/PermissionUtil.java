package com.eltavan.mmoskilltree.util;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.i18n.Msg;

import java.awt.Color;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Permission checks for skill XP, commands, admin, level caps and feature bypasses. Each node is
 * also accepted under the "eltavan." prefix.
 */
public class PermissionUtil {

    public static final String SKILL_PERMISSION_PREFIX = "mmoskilltree.skill.";

    public static final String COMMAND_PERMISSION_PREFIX = "mmoskilltree.command.";

    public static final String LEVEL_CAP_PERMISSION_PREFIX = "mmoskilltree.levelcap.";

    public static final String ADMIN_PERMISSION = "mmoskilltree.admin";

    /** Per-feature bypass prefix. Domains extend this with their own suffix (see {@link #hasQuestsBypass(Player)}).
     *  Missing → normal gating applies (no bypass). */
    public static final String BYPASS_PERMISSION_PREFIX = "mmoskilltree.bypass.";

    /** Player permission that exempts their break/place from the placed-block guard. */
    public static final String PLACED_BLOCK_EXEMPT_PERMISSION = "mmoskilltree.placedblocks.exempt";

    public static final String BYPASS_QUESTS_PERMISSION = BYPASS_PERMISSION_PREFIX + "quests";

    public static final String BYPASS_ACHIEVEMENTS_PERMISSION = BYPASS_PERMISSION_PREFIX + "achievements";

    public static final String BYPASS_ABILITIES_PERMISSION = BYPASS_PERMISSION_PREFIX + "abilities";

    private static final String ALTERNATE_PREFIX = "eltavan.";

    /**
     * Level caps cached per username, then per "lowercased skill key@default cap" or
     * "LEVEL_CAP_ALL_KEY@default cap". Entries
     * stay until clearLevelCapCache or clearAllLevelCapCache runs, so permission changes need a
     * clear to take effect.
     */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>> levelCapCache =
        new ConcurrentHashMap<>();

    /**
     * Cache key for the "all." scan; the asterisks keep it from colliding with any skill id.
     */
    private static final String LEVEL_CAP_ALL_KEY = "*all*";

    // Returned by scanForCap when no matching level-cap node is found.
    private static final int NO_CAP_SENTINEL = Integer.MAX_VALUE;

    /**
     * Either the plain node or "eltavan." plus the node grants, e.g. "mmoskilltree.admin" or
     * "eltavan.mmoskilltree.admin".
     */
    private static boolean checkPermission(@Nonnull PlayerRef ref, @Nonnull String permission) {
        return ref.hasPermission(permission)
            || ref.hasPermission(ALTERNATE_PREFIX + permission);
    }

    /**
     * An unresolvable player holds no permission.
     */
    private static boolean checkPermission(Player player, String permission) {
        PlayerRef ref = playerRefOf(player);
        return ref != null && checkPermission(ref, permission);
    }

    /** True when the player may gain XP in the given skill; a null player is allowed. */
    public static boolean canGainSkillXpByName(Player player, String skillId) {
        // With skill permissions disabled everyone may gain XP, even before the null check.
        if (!SkillConfig.getInstance().isSkillPermissionsEnabled()) return true;
        if (player == null) return true;
        // The wildcard node grants every skill; otherwise the node uses the lowercased skill id,
        // e.g. "Farming" checks mmoskilltree.skill.farming.
        if (checkPermission(player, SKILL_PERMISSION_PREFIX + "*")) return true;
        return checkPermission(player, SKILL_PERMISSION_PREFIX + skillId.toLowerCase(Locale.ROOT));
    }

    /** {@code @Nullable PlayerRef} overload of {@link #canGainSkillXpByName(Player, String)} for handlers that only hold a
     * {@link PlayerRef}. */
    public static boolean canGainSkillXpByName(@Nullable PlayerRef ref, @Nonnull String skillId) {
        if (!SkillConfig.getInstance().isSkillPermissionsEnabled() || ref == null) return true;
        return checkPermission(ref, SKILL_PERMISSION_PREFIX + "*")
            || checkPermission(ref, SKILL_PERMISSION_PREFIX + skillId.toLowerCase(Locale.ROOT));
    }

    public static boolean hasCommandPermission(Player player, String command) {
        // Unlike the skill check, a null player is denied here once command permissions are
        // enabled.
        if (!SkillConfig.getInstance().isCommandPermissionsEnabled()) return true;
        if (player == null) return false;
        if (checkPermission(player, COMMAND_PERMISSION_PREFIX + "*")) return true;
        return checkPermission(player, COMMAND_PERMISSION_PREFIX + command);
    }

    /**
     * Sends the red no-permission message to the command context when denied, so callers only need
     * to return.
     */
    public static boolean requireCommandPermission(@Nonnull CommandContext ctx, @Nullable Player player,
                                                   @Nonnull String command) {
        if (hasCommandPermission(player, command)) return true;
        ctx.sendMessage(Msg.tr("cmd.no_permission").color(Color.RED));
        return false;
    }

    public static boolean hasAdminPermission(Player player) {
        if (player == null) return false;
        PlayerRef pRef = playerRefOf(player);
        // OP or "*" grant admin even when skill permissions are disabled; the admin node itself
        // only counts while they are enabled.
        if (pRef != null && (pRef.hasPermission("OP") || pRef.hasPermission("*"))) return true;
        if (!SkillConfig.getInstance().isSkillPermissionsEnabled()) return false;
        return checkPermission(player, ADMIN_PERMISSION);
    }

    /** Admin check when only a {@link PlayerRef} is in hand (no {@link Player} resolved). */
    public static boolean hasAdminPermission(@Nullable PlayerRef ref) {
        if (ref == null) return false;
        if (ref.hasPermission("OP") || ref.hasPermission("*")) return true;
        if (!SkillConfig.getInstance().isSkillPermissionsEnabled()) return false;
        return checkPermission(ref, ADMIN_PERMISSION);
    }

    /** True when the actor's break/place should bypass the placed-block guard (operators, or
     *  {@code mmoskilltree.placedblocks.exempt}). Same OP shortcuts as {@link #hasAdminPermission}. */
    public static boolean isPlacedBlockGuardExempt(@Nullable PlayerRef ref) {
        if (ref == null) return false;
        if (ref.hasPermission("OP") || ref.hasPermission("*")) return true;
        if (!SkillConfig.getInstance().isSkillPermissionsEnabled()) return false;
        return checkPermission(ref, PLACED_BLOCK_EXEMPT_PERMISSION);
    }

    /** True when the player holds the OP permission. */
    public static boolean isOp(Player player) {
        PlayerRef pRef = playerRefOf(player);
        return pRef != null && pRef.hasPermission("OP");
    }

    /**
     * Returns defaultCap when nothing narrows it. A per-skill node wins over an "all." node even
     * if the all cap is lower. The result is never above defaultCap.
     */
    public static int getEffectiveLevelCap(@Nullable Player player, @Nullable String username,
                                           @Nonnull String skillId, int defaultCap) {
        if (player == null) return defaultCap;
        if (!SkillConfig.getInstance().isSkillPermissionsEnabled()) return defaultCap;

        String skillKey = skillId.toLowerCase(Locale.ROOT);

        // Without a username nothing is cached and both scans run on every call.
        if (username == null) {
            int perSkill = scanForCap(player, LEVEL_CAP_PERMISSION_PREFIX + skillKey + ".", defaultCap);
            if (perSkill != NO_CAP_SENTINEL) return Math.min(perSkill, defaultCap);
            int allCap = scanForCap(player, LEVEL_CAP_PERMISSION_PREFIX + "all.", defaultCap);
            return allCap != NO_CAP_SENTINEL ? Math.min(allCap, defaultCap) : defaultCap;
        }

        ConcurrentHashMap<String, Integer> perPlayer =
            levelCapCache.computeIfAbsent(username, k -> new ConcurrentHashMap<>());

        // Each value is cached with the defaultCap it was scanned up to, so a larger default scans again.
        int perSkill = perPlayer.computeIfAbsent(skillKey + "@" + defaultCap,
            k -> scanForCap(player, LEVEL_CAP_PERMISSION_PREFIX + skillKey + ".", defaultCap));
        // NO_CAP_SENTINEL is cached too, so a miss is not rescanned.
        if (perSkill != NO_CAP_SENTINEL) return Math.min(perSkill, defaultCap);

        int allCap = perPlayer.computeIfAbsent(LEVEL_CAP_ALL_KEY + "@" + defaultCap,
            k -> scanForCap(player, LEVEL_CAP_PERMISSION_PREFIX + "all.", defaultCap));
        return allCap != NO_CAP_SENTINEL ? Math.min(allCap, defaultCap) : defaultCap;
    }

    /** Descending scan for an explicit node {@code nodePrefix + level} (e.g. {@code ...levelcap.farming.42}). The first
     *  match from {@code upperBound} down is the cap; no match → {@link #NO_CAP_SENTINEL}. */
    private static int scanForCap(Player player, String nodePrefix, int upperBound) {
        // Costs up to upperBound permission checks per scan, each doubled by the alternate prefix.
        // For a default of 100 with no node, that is 200 checks. A bound of 0 or below returns the
        // sentinel at once.
        for (int level = upperBound; level >= 1; level--) {
            if (checkPermission(player, nodePrefix + level)) return level;
        }
        return NO_CAP_SENTINEL;
    }

    /** Scoped to one player: pass their username. {@code null} does nothing. */
    public static void clearLevelCapCache(@Nullable String username) {
        if (username != null) levelCapCache.remove(username);
    }

    public static void clearAllLevelCapCache() {
        levelCapCache.clear();
    }

    /**
     * Per-feature, per-player bypass checks. Missing node = normal gating applies. Not cached.
     */
    public static boolean hasQuestsBypass(@Nullable Player player) {
        return hasFeatureBypass(player, BYPASS_QUESTS_PERMISSION);
    }

    public static boolean hasAchievementsBypass(@Nullable Player player) {
        return hasFeatureBypass(player, BYPASS_ACHIEVEMENTS_PERMISSION);
    }

    public static boolean hasAbilitiesBypass(@Nullable Player player) {
        return hasFeatureBypass(player, BYPASS_ABILITIES_PERMISSION);
    }

    /** Returns false when the player is unresolved, so normal gates apply. */
    private static boolean hasFeatureBypass(@Nullable Player player, @Nonnull String node) {
        if (player == null) return false;
        return checkPermission(player, node);
    }

    // ── Player-resolution delegators to PlayerAccess. ──────────────────────────────

    @Nullable
    public static Player resolvePlayer(@Nullable PlayerRef playerRef) {
        return PlayerAccess.player(playerRef);
    }

    @Nullable
    public static PlayerRef playerRefOf(@Nullable Player player) {
        return player == null ? null : PlayerAccess.playerRef(player);
    }
}
