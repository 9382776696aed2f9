package com.eltavan.mmoskilltree.lamp;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Item-instance metadata for a Skill Lamp, stored under {@code Metadata["MmoSkillLamp"]}: {@code Amount} (the point
 * count), {@code Picks} (how many skills the grant spans) and {@code Skills} (the pool: an id CSV, a category name or
 * the {@code ALL} sentinel; absent = ALL), decoded through {@link SkillLampPool}.
 */
public final class SkillLampMeta {

    /** The item id this meta rides on. */
    public static final String ITEM_ID = "Mmo_SkillLamp";
    /** The metadata key. */
    public static final String KEY = "MmoSkillLamp";
    /**
     * The lower bound on picks accepted by isValid().
     */
    public static final int MIN_PICKS = 1;
    /** Upper bound on picks accepted by {@link #isValid()}. */
    public static final int MAX_PICKS = 10;

    public static final BuilderCodec<SkillLampMeta> CODEC = BuilderCodec
            .builder(SkillLampMeta.class, SkillLampMeta::new)
            .append(new KeyedCodec<>("Amount", Codec.LONG),
                    (m, v) -> m.amount = v == null ? 0L : v, m -> m.amount).add()
            .append(new KeyedCodec<>("Picks", Codec.INTEGER),
                    (m, v) -> m.picks = v == null ? 0 : v, m -> m.picks).add()
            .append(new KeyedCodec<>("Skills", Codec.STRING),
                    (m, v) -> m.skills = v, m -> m.skills).add()
            .build();

    public static final KeyedCodec<SkillLampMeta> KEYED_CODEC = new KeyedCodec<>(KEY, CODEC);

    private long amount;
    private int picks;
    /** The pool CSV / sentinel; {@code null} or blank = ALL. */
    @Nullable private String skills;

    public SkillLampMeta() {}

    /** A lamp of {@code amount} points with a {@code picks}-skill span over the {@code skills} pool, stored
     *  canonicalized through {@link SkillLampPool#canonical()}. */
    public SkillLampMeta(long amount, int picks, @Nullable String skills) {
        this.amount = amount;
        this.picks = picks;
        // The pool is stored in canonical form, e.g. " mining, fishing" becomes "MINING,FISHING",
        // so stored lamps compare equal by string.
        this.skills = SkillLampPool.parse(skills).canonical();
    }

    public long getAmount() {
        return amount;
    }

    public int getPicks() {
        return picks;
    }

    /** The stored pool string, or {@code ALL} when absent or blank. */
    @Nonnull
    public String getSkills() {
        return skills == null || skills.isBlank() ? SkillLampPool.ALL : skills;
    }

    /** The parsed pool. */
    @Nonnull
    public SkillLampPool pool() {
        return SkillLampPool.parse(skills);
    }

    /** A legal lamp: ≥1 point, picks within {@link #MIN_PICKS}..{@link #MAX_PICKS}, and a pool that
     *  {@link SkillLampPool#refusal} accepts for that many picks. */
    public boolean isValid() {
        // Amount and the pick range are checked before the pool, so refusal() only runs with picks
        // inside 1..10.
        return amount >= 1 && picks >= MIN_PICKS && picks <= MAX_PICKS && pool().refusal(picks) == null;
    }

    /** The lamp meta off a stack — {@code null} for non-lamps / unreadable bytes. */
    @Nullable
    public static SkillLampMeta of(@Nullable ItemStack stack) {
        // Only the lamp item id is read, so the same key on another item is ignored.
        if (ItemStack.isEmpty(stack) || !ITEM_ID.equals(stack.getItemId())) {
            return null;
        }
        try {
            return stack.getFromMetadataOrNull(KEYED_CODEC);
        } catch (Throwable unreadable) {
            return null;
        }
    }

    /** {@code true} when {@code other} is a lamp with the same amount, picks and pool. */
    public boolean sameNumbers(@Nullable SkillLampMeta other) {
        // getSkills() maps null and blank to ALL, so those two storage forms count as equal.
        return other != null && amount == other.amount && picks == other.picks && getSkills().equals(other.getSkills());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SkillLampMeta that && sameNumbers(that);
    }

    @Override
    public int hashCode() {
        // This hashes the same fields that equals compares, keeping the two consistent.
        return Objects.hash(amount, picks, getSkills());
    }

    @Override
    public String toString() {
        return "SkillLamp{amount=" + amount + ", picks=" + picks + ", skills=" + getSkills() + "}";
    }
}
