package com.eltavan.mmoskilltree.boost;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;
import com.eltavan.mmoskilltree.skill.SkillCategory;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents an active XP boost in the system.
 * Can be created from admin commands or player permissions.
 * Handles serialization for persistence across server restarts.
 */
public class ActiveBoost {

    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Combines target, scope and, for permission boosts, the activator with the creation millis.
     * Two boosts of the same kind made in the same millisecond would share an id.
     */
    private final String boostId;        // Unique identifier
    private final BoostScope scope;
    private final BoostTarget target;
    private final double multiplier;
    /**
     * The boost ends at startTime + durationMs; expiry, remaining time and the buff end all derive
     * from that sum.
     */
    private final long startTime;        // Epoch millis
    private final long durationMs;       // Duration in milliseconds
    private final String activatorUsername;
    // The authored effect overlay id for this boost, or null (blank collapses to null) for the default tile.
    @Nullable
    private final String effect;

    public ActiveBoost(@Nonnull String boostId, @Nonnull BoostScope scope,
                       @Nonnull BoostTarget target, double multiplier,
                       long startTime, long durationMs, @Nonnull String activatorUsername) {
        this(boostId, scope, target, multiplier, startTime, durationMs, activatorUsername, null);
    }

    public ActiveBoost(@Nonnull String boostId, @Nonnull BoostScope scope,
                       @Nonnull BoostTarget target, double multiplier,
                       long startTime, long durationMs, @Nonnull String activatorUsername,
                       @Nullable String effect) {
        this.boostId = boostId;
        this.scope = scope;
        this.target = target;
        this.multiplier = multiplier;
        this.startTime = startTime;
        this.durationMs = durationMs;
        this.activatorUsername = activatorUsername;
        // Stored trimmed, and blank collapses to null, so " fire " is kept as "fire" and "  "
        // matches an absent effect.
        this.effect = blankToNull(effect);
    }

    /**
     * Creates an ActiveBoost from a permission.
     */
    public static ActiveBoost fromPermission(@Nonnull BoostPermission permission,
                                              @Nonnull String activatorUsername) {
        String boostId = generateBoostId(permission, activatorUsername);
        return new ActiveBoost(
            boostId,
            permission.getScope(),
            permission.getTarget(),
            permission.getMultiplier(),
            System.currentTimeMillis(),
            permission.getDurationMinutes() * 60L * 1000L,
            activatorUsername);
    }

    /**
     * Creates an ActiveBoost from admin command parameters.
     */
    public static ActiveBoost adminBoost(@Nonnull BoostScope scope,
                                          @Nonnull BoostTarget target,
                                          double multiplier,
                                          int durationMinutes,
                                          @Nonnull String activatorUsername) {
        return adminBoost(scope, target, multiplier, durationMinutes, activatorUsername, null);
    }

    /**
     * Creates an ActiveBoost from admin command parameters, carrying an optional authored
     * {@code effect} overlay.
     */
    public static ActiveBoost adminBoost(@Nonnull BoostScope scope,
                                          @Nonnull BoostTarget target,
                                          double multiplier,
                                          int durationMinutes,
                                          @Nonnull String activatorUsername,
                                          @Nullable String effect) {
        // Admin ids carry no activator name, only the target, the scope and the creation millis.
        String boostId = "admin_" + target.toPermissionValue() + "_" + scope.getPermissionValue()
                       + "_" + System.currentTimeMillis();
        return new ActiveBoost(
            boostId,
            scope,
            target,
            multiplier,
            System.currentTimeMillis(),
            durationMinutes * 60L * 1000L,
            activatorUsername,
            effect);
    }

    /**
     * Generates a unique boost ID.
     */
    private static String generateBoostId(BoostPermission permission, String activator) {
        return permission.getTarget().toPermissionValue() + "_"
             + permission.getScope().getPermissionValue() + "_"
             + activator + "_"
             + System.currentTimeMillis();
    }

    /**
     * Checks if this boost has expired.
     */
    public boolean isExpired() {
        // At exactly the end millisecond the boost already counts as expired.
        return System.currentTimeMillis() >= (startTime + durationMs);
    }

    /**
     * Gets the remaining time in milliseconds.
     */
    public long getRemainingMs() {
        long endTime = startTime + durationMs;
        long remaining = endTime - System.currentTimeMillis();
        // Clamped so an expired boost reports 0, never a negative remaining time.
        return Math.max(0, remaining);
    }

    /**
     * Checks if this boost applies to the given skill id by name.
     */
    public boolean appliesToByName(@Nonnull String skillId) {
        return target.appliesByName(skillId);
    }

    // Getters

    public String getBoostId() { return boostId; }
    public BoostScope getScope() { return scope; }
    public BoostTarget getTarget() { return target; }
    public double getMultiplier() { return multiplier; }
    public long getStartTime() { return startTime; }
    public long getDurationMs() { return durationMs; }
    public String getActivatorUsername() { return activatorUsername; }
    /** The boost's authored {@code effect} overlay id, or {@code null} for the default tile. */
    @Nullable
    public String getEffect() { return effect; }

    /**
     * Returns a display-friendly description, e.g. "2x Mining XP". The multiplier goes through
     * {@link SkillDisplayUtil#formatMultiplier}.
     */
    public String getDisplayDescription() {
        return String.format(Locale.ROOT, "%sx %s XP",
            SkillDisplayUtil.formatMultiplier(multiplier),
            target.getDisplayName());
    }

    // Serialization for persistence

    /**
     * Serializes this boost to JSON.
     */
    public String serialize() {
        JsonObject json = new JsonObject();
        json.addProperty("boostId", boostId);
        json.addProperty("scope", scope.name());
        // The target type decides on read which of targetSkill or targetCategory is required; the
        // other may be absent.
        json.addProperty("targetType", target.getType().name());

        // Serialize target based on type
        if (target.getSkillId() != null) {
            json.addProperty("targetSkill", target.getSkillId());
        }
        if (target.getCategory() != null) {
            json.addProperty("targetCategory", target.getCategory().name());
        }

        json.addProperty("multiplier", multiplier);
        json.addProperty("startTime", startTime);
        json.addProperty("durationMs", durationMs);
        json.addProperty("activatorUsername", activatorUsername);
        // Omitted when null, which deserialize reads back as no effect.
        if (effect != null) {
            json.addProperty("effect", effect);
        }

        return GSON.toJson(json);
    }

    /**
     * Deserializes an ActiveBoost from JSON.
     * Returns null if deserialization fails.
     */
    @Nullable
    public static ActiveBoost deserialize(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }

        try {
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();

            // A missing required field makes get() return null and then throws, which the catch
            // turns into a null result.
            String boostId = obj.get("boostId").getAsString();
            BoostScope scope = BoostScope.valueOf(obj.get("scope").getAsString());

            // Deserialize target
            BoostTarget.TargetType targetType = BoostTarget.TargetType.valueOf(
                obj.get("targetType").getAsString());
            BoostTarget target;

            switch (targetType) {
                case SKILL:
                    String skillId = obj.get("targetSkill").getAsString();
                    target = BoostTarget.skillByName(skillId);
                    break;
                case CATEGORY:
                    SkillCategory category = SkillCategory.valueOf(
                        obj.get("targetCategory").getAsString());
                    target = BoostTarget.category(category);
                    break;
                // Any type other than SKILL or CATEGORY restores as an all-skills target.
                default:
                    target = BoostTarget.allSkills();
                    break;
            }

            double multiplier = obj.get("multiplier").getAsDouble();
            long startTime = obj.get("startTime").getAsLong();
            long durationMs = obj.get("durationMs").getAsLong();
            String activatorUsername = obj.get("activatorUsername").getAsString();

            // The stored startTime is kept, so a restored boost keeps its original expiry across
            // restarts.
            return new ActiveBoost(boostId, scope, target, multiplier,
                                   startTime, durationMs, activatorUsername,
                                   effectOf(obj));

        } catch (Exception e) {
            // Malformed JSON - return null to indicate failure
            return null;
        }
    }

    /**
     * The serialized {@code effect}, or {@code null} when absent or a JSON null.
     */
    @Nullable
    static String effectOf(@Nonnull JsonObject obj) {
        if (!obj.has("effect") || obj.get("effect").isJsonNull()) {
            return null;
        }
        // A non-string effect value such as an object throws here, and deserialize then drops the
        // whole boost.
        return obj.get("effect").getAsString();
    }

    /**
     * Blank "" / whitespace-only collapses to {@code null} so an absent effect and a blank one
     * are identical downstream.
     */
    @Nullable
    static String blankToNull(@Nullable String value) {
        return (value == null || value.isBlank()) ? null : value.trim();
    }

    @Override
    public String toString() {
        // Remaining time is shown in whole seconds, truncated; 1999 ms prints as 1s.
        return "ActiveBoost{" + boostId + ", " + multiplier + "x, "
             + target.getDisplayName() + ", remaining=" + (getRemainingMs() / 1000) + "s}";
    }
}
