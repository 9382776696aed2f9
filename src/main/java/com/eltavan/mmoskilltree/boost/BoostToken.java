/*
 * An XP boost that has been granted but not yet used. It holds target, scope, multiplier,
 * duration, who granted it and when, plus an optional effect, and activate turns it into an
 * ActiveBoost. The create overloads supply a generated ID and the current time. serialize writes a
 * flat JSON object that deserialize reads back. All fields are final, so a token is never changed
 * after construction.
 */
package com.eltavan.mmoskilltree.boost;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;
import com.eltavan.mmoskilltree.skill.SkillCategory;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a consumable XP boost token.
 */
public class BoostToken {

    /**
     * One shared Gson without options is used by every serialize call, so output is compact JSON.
     */
    private static final Gson GSON = new GsonBuilder().create();

    private final String tokenId;
    private final BoostTarget target;
    private final BoostScope scope;
    private final double multiplier;
    private final int durationMinutes;
    private final String grantedBy;  // System source or admin name
    private final long grantedAt;
    @Nullable
    private final String effect;

    public BoostToken(
            @Nonnull String tokenId,
            @Nonnull BoostTarget target,
            @Nonnull BoostScope scope,
            double multiplier,
            int durationMinutes,
            @Nonnull String grantedBy,
            long grantedAt) {
        // The shorter constructor passes a null effect to the full one.
        this(tokenId, target, scope, multiplier, durationMinutes, grantedBy, grantedAt, null);
    }

    public BoostToken(
            @Nonnull String tokenId,
            @Nonnull BoostTarget target,
            @Nonnull BoostScope scope,
            double multiplier,
            int durationMinutes,
            @Nonnull String grantedBy,
            long grantedAt,
            @Nullable String effect) {
        this.tokenId = tokenId;
        this.target = target;
        this.scope = scope;
        this.multiplier = multiplier;
        this.durationMinutes = durationMinutes;
        this.grantedBy = grantedBy;
        this.grantedAt = grantedAt;
        // The effect is passed through ActiveBoost.blankToNull before it is stored, and serialize
        // writes the effect key only when the stored value is non-null.
        this.effect = ActiveBoost.blankToNull(effect);
    }

    /**
     * Creates a new self-only token with a generated ID.
     */
    public static BoostToken create(
            @Nonnull BoostTarget target,
            double multiplier,
            int durationMinutes,
            @Nonnull String grantedBy) {
        // This overload fixes the scope to SELF.
        return create(target, BoostScope.SELF, multiplier, durationMinutes, grantedBy);
    }

    /**
     * Creates a new token with a generated ID.
     */
    public static BoostToken create(
            @Nonnull BoostTarget target,
            @Nonnull BoostScope scope,
            double multiplier,
            int durationMinutes,
            @Nonnull String grantedBy) {
        // This overload creates a token with no effect.
        return create(target, scope, multiplier, durationMinutes, grantedBy, null);
    }

    /**
     * Creates a new token with a generated ID and effect.
     */
    public static BoostToken create(
            @Nonnull BoostTarget target,
            @Nonnull BoostScope scope,
            double multiplier,
            int durationMinutes,
            @Nonnull String grantedBy,
            @Nullable String effect) {
        // The ID joins the target's permission value with the first 8 characters of a random UUID,
        // which are hex digits before its first hyphen; a MINING target gives "token_mining_"
        // followed by those 8 characters, and an all-skills target gives "token_all_" followed by
        // them.
        String tokenId = "token_" + target.toPermissionValue() + "_" + UUID.randomUUID().toString().substring(0, 8);
        // grantedAt is the wall-clock time in milliseconds when create runs.
        return new BoostToken(tokenId, target, scope, multiplier, durationMinutes, grantedBy, System.currentTimeMillis(), effect);
    }

    /**
     * Activates this token to create an ActiveBoost.
     */
    public ActiveBoost activate(@Nonnull String activatorUsername) {
        // The resulting boost is credited to the activating user, not to grantedBy, and is built
        // by ActiveBoost.adminBoost with this token's scope, target, multiplier, duration and
        // effect.
        return ActiveBoost.adminBoost(
                scope,
                target,
                multiplier,
                durationMinutes,
                activatorUsername,
                effect);
    }

    // ==================== GETTERS ====================

    public String getTokenId() {
        return tokenId;
    }

    public BoostTarget getTarget() {
        return target;
    }

    public BoostScope getScope() {
        return scope;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public String getGrantedBy() {
        return grantedBy;
    }

    public long getGrantedAt() {
        return grantedAt;
    }

    @Nullable
    public String getEffect() {
        return effect;
    }

    /**
     * Gets a display-friendly description.
     */
    public String getDisplayDescription() {
        // Only ALL_PLAYERS tokens get the Global tag; SELF and any other scope get none.
        String scopeTag = scope == BoostScope.ALL_PLAYERS ? " [Global]" : "";
        // Locale.ROOT keeps the format independent of the server's locale, giving text such as the
        // formatted multiplier, then "x All Skills XP (30m) [Global]".
        return String.format(Locale.ROOT, "%sx %s XP (%dm)%s",
                SkillDisplayUtil.formatMultiplier(multiplier),
                target.getDisplayName(),
                durationMinutes,
                scopeTag);
    }

    // ==================== SERIALIZATION ====================

    /**
     * Serializes this token to JSON.
     */
    public String serialize() {
        JsonObject json = new JsonObject();
        json.addProperty("tokenId", tokenId);
        json.addProperty("targetType", target.getType().name());
        // The BoostTarget factories set at most one of skill ID and category, so at most one of
        // these keys is written, and an all-skills target writes neither.
        if (target.getSkillId() != null) {
            json.addProperty("targetSkill", target.getSkillId());
        }
        if (target.getCategory() != null) {
            json.addProperty("targetCategory", target.getCategory().name());
        }
        json.addProperty("scope", scope.name());
        json.addProperty("multiplier", multiplier);
        json.addProperty("durationMinutes", durationMinutes);
        json.addProperty("grantedBy", grantedBy);
        json.addProperty("grantedAt", grantedAt);
        if (effect != null) {
            json.addProperty("effect", effect);
        }
        return GSON.toJson(json);
    }

    /**
     * Deserializes a token from JSON.
     */
    @Nullable
    public static BoostToken deserialize(String json) {
        // Null or empty input returns null before parsing is attempted.
        if (json == null || json.isEmpty()) {
            return null;
        }

        // Malformed JSON, a non-object root, a missing required key (get returns null) or an
        // unknown enum name all throw inside this block and are turned into a null result.
        try {
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();

            String tokenId = obj.get("tokenId").getAsString();
            BoostTarget.TargetType targetType = BoostTarget.TargetType.valueOf(
                    obj.get("targetType").getAsString());

            BoostTarget target;
            switch (targetType) {
                case SKILL -> {
                    String skillId = obj.get("targetSkill").getAsString();
                    // skillByName uppercases the stored ID again and does not check it against the
                    // skill registry.
                    target = BoostTarget.skillByName(skillId);
                }
                case CATEGORY -> {
                    SkillCategory category = SkillCategory.valueOf(obj.get("targetCategory").getAsString());
                    target = BoostTarget.category(category);
                }
                // ALL_SKILLS and any other type map to an all-skills target, and the skill and
                // category keys are ignored.
                default -> target = BoostTarget.allSkills();
            }

            // Default to SELF when no scope is stored
            BoostScope scope = BoostScope.SELF;
            if (obj.has("scope")) {
                // A stored scope name that is not a BoostScope constant throws, so the whole token
                // is discarded.
                scope = BoostScope.valueOf(obj.get("scope").getAsString());
            }

            // Multiplier, duration, grantedBy and grantedAt have no defaults; if any of them is
            // missing, the token is rejected.
            double multiplier = obj.get("multiplier").getAsDouble();
            int durationMinutes = obj.get("durationMinutes").getAsInt();
            String grantedBy = obj.get("grantedBy").getAsString();
            long grantedAt = obj.get("grantedAt").getAsLong();

            // The effect is read from the parsed object by ActiveBoost.effectOf and then passes
            // through the same blank-to-null step as in the constructor.
            return new BoostToken(tokenId, target, scope, multiplier, durationMinutes, grantedBy, grantedAt,
                    ActiveBoost.effectOf(obj));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Reuses getDisplayDescription, so the text depends on the skill registry's display names
        // for skill targets.
        return "BoostToken{" + tokenId + ", " + getDisplayDescription() + ", from " + grantedBy + "}";
    }
}
