package com.eltavan.mmoskilltree.ability.cast;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Result of an ability activation. Carries an enum status plus the accompanying data
 * (remaining cooldown, error detail, required/current resource amounts).
 */
public final class AbilityResult {

    /**
     * Each non-SUCCESS status maps to a specific rejection cause.
     */
    public enum Status {
        /** Cast resolved. */
        SUCCESS,
        /** ID doesn't match any registered ability. */
        UNKNOWN_ABILITY,
        /** Player hasn't unlocked this ability. */
        NOT_UNLOCKED,
        /** Cooldown still in flight. {@link #getRemainingCooldownMs()} > 0. */
        ON_COOLDOWN,
        /** Player resource reports insufficient remaining units. */
        INSUFFICIENT_RESOURCE,
        /** Ability requires a target but none was found. */
        NO_TARGET,
        /** Free-form condition rejection; detail in {@link #getErrorDetail()}. */
        CONDITION_FAILED,
        /** Ability subsystem disabled. */
        DISABLED,
        /** Ability is marked passive. */
        PASSIVE,
        /** Runtime failure unrelated to the above. */
        ERROR
    }

    private final Status status;
    /** Remaining cooldown ms when {@code ON_COOLDOWN}; 0 otherwise. */
    private final long remainingCooldownMs;
    /** Free-text error detail. */
    @Nullable private final String errorDetail;
    /**
     * Cost-stat the {@code INSUFFICIENT_RESOURCE} status checked. Null otherwise.
     */
    @Nullable private final String requiredCostStat;
    /** Required cost amount when {@code INSUFFICIENT_RESOURCE}; 0 otherwise. */
    private final int requiredAmount;
    /** Current remaining units observed when {@code INSUFFICIENT_RESOURCE}; 0 otherwise. */
    private final float currentAmount;

    /**
     * Every instance comes from a factory below, which zeroes or nulls the fields that do not
     * belong to its status.
     */
    private AbilityResult(@Nonnull Status status, long remainingCooldownMs,
                          @Nullable String errorDetail,
                          @Nullable String requiredCostStat,
                          int requiredAmount, float currentAmount) {
        // Values are stored as given; onCooldown does not check that remainingMs is positive, so 0
        // or a negative value passes through.
        this.status = status;
        this.remainingCooldownMs = remainingCooldownMs;
        this.errorDetail = errorDetail;
        this.requiredCostStat = requiredCostStat;
        this.requiredAmount = requiredAmount;
        this.currentAmount = currentAmount;
    }

    @Nonnull public Status getStatus() { return status; }

    /** Remaining cooldown ms when {@code ON_COOLDOWN}, else 0. */
    public long getRemainingCooldownMs() { return remainingCooldownMs; }

    @Nullable public String getErrorDetail() { return errorDetail; }

    @Nullable public String getRequiredCostStat() { return requiredCostStat; }
    public int getRequiredAmount() { return requiredAmount; }
    public float getCurrentAmount() { return currentAmount; }

    /**
     * Only SUCCESS counts; PASSIVE and DISABLED are failures to callers of this check.
     */
    public boolean isSuccess() { return status == Status.SUCCESS; }

    /**
     * None of the factories caches an instance; each call allocates a new result.
     */
    public static AbilityResult success() {
        return new AbilityResult(Status.SUCCESS, 0L, null, null, 0, 0f);
    }

    public static AbilityResult unknownAbility() {
        return new AbilityResult(Status.UNKNOWN_ABILITY, 0L, null, null, 0, 0f);
    }

    public static AbilityResult notUnlocked() {
        return new AbilityResult(Status.NOT_UNLOCKED, 0L, null, null, 0, 0f);
    }

    public static AbilityResult onCooldown(long remainingMs) {
        return new AbilityResult(Status.ON_COOLDOWN, remainingMs, null, null, 0, 0f);
    }

    public static AbilityResult noTarget() {
        return new AbilityResult(Status.NO_TARGET, 0L, null, null, 0, 0f);
    }

    /**
     * Callers key on this detail string; AbilityBodyFire passes "ability.cast.body_unresolved" for
     * both of its failures.
     */
    public static AbilityResult conditionFailed(@Nonnull String detail) {
        return new AbilityResult(Status.CONDITION_FAILED, 0L, detail, null, 0, 0f);
    }

    public static AbilityResult disabled() {
        return new AbilityResult(Status.DISABLED, 0L, null, null, 0, 0f);
    }

    public static AbilityResult passive() {
        return new AbilityResult(Status.PASSIVE, 0L, null, null, 0, 0f);
    }

    /**
     * ERROR and CONDITION_FAILED are the only statuses that carry an error detail.
     */
    public static AbilityResult error(@Nonnull String detail) {
        return new AbilityResult(Status.ERROR, 0L, detail, null, 0, 0f);
    }

    /**
     * This is the only factory that sets the cost fields; for other statuses getRequiredCostStat
     * is null and the amounts are 0.
     */
    public static AbilityResult insufficientResource(@Nonnull String costStat,
                                                      int required, float current) {
        // Current is a float while required is an int, so callers comparing them, e.g. 4.5 against
        // 5, must keep the fraction.
        return new AbilityResult(Status.INSUFFICIENT_RESOURCE, 0L, null,
                costStat, required, current);
    }
}
