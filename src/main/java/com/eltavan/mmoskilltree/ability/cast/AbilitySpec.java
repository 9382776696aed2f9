package com.eltavan.mmoskilltree.ability.cast;

import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.asset.type.Presentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolved activation view over an {@link AbilityAsset} — the runtime shape the cast path
 * consults per activation (id, passive, body, cooldown, cost, XP routing, casting/identity/
 * trigger, presentation), with the id lower-cased and the cost stat and skill names
 * upper-cased.
 *
 * <p>Immutable. Built via {@link #fromAsset(AbilityAsset)}.
 */
public final class AbilitySpec {

    @Nonnull private final String id;
    private final boolean passive;
    @Nullable private final String body;
    private final long cooldownMs;
    @Nullable private final String costStat;
    private final int costAmount;
    /** Upper-cased XP-skill names; the {@code $HELD} token is kept as is. */
    @Nonnull private final List<String> xpSkills;
    /**
     * Upper-cased skill names XP routing skips.
     */
    @Nonnull private final List<String> heldExclude;
    @Nullable private final AbilityAsset.Casting casting;
    @Nullable private final AbilityAsset.Identity identity;
    @Nullable private final AbilityAsset.PassiveTrigger passiveTrigger;
    /** Cast-start presentation. */
    @Nullable private final Presentation presentation;

    AbilitySpec(@Nonnull String id,
                boolean passive,
                @Nullable String body,
                long cooldownMs,
                @Nullable String costStat,
                int costAmount,
                @Nonnull List<String> xpSkills,
                @Nonnull List<String> heldExclude,
                @Nullable AbilityAsset.Casting casting,
                @Nullable AbilityAsset.Identity identity,
                @Nullable AbilityAsset.PassiveTrigger passiveTrigger,
                @Nullable Presentation presentation) {
        this.id = id;
        this.passive = passive;
        this.body = body;
        // Negative cooldowns and costs clamp to 0 here, so withFold results are clamped too; -200
        // ms becomes 0.
        this.cooldownMs = Math.max(0L, cooldownMs);
        this.costStat = costStat;
        this.costAmount = Math.max(0, costAmount);
        // The lists are stored by reference; fromAsset passes unmodifiable ones, but package
        // callers of this constructor are not wrapped.
        this.xpSkills = xpSkills;
        this.heldExclude = heldExclude;
        this.casting = casting;
        this.identity = identity;
        this.passiveTrigger = passiveTrigger;
        this.presentation = presentation;
    }

    /**
     * Builds a spec from an asset as authored.
     */
    @Nonnull
    public static AbilitySpec fromAsset(@Nonnull AbilityAsset asset) {
        // The id is lower-cased only when passed to the constructor, so spec.id() differs from
        // asset.getId() in case, e.g. "Fireball" becomes "fireball".
        String id = asset.getId();
        AbilityAsset.Identity identity = asset.getIdentity();

        boolean passive = asset.isPassive();
        long cdMs = 0L;
        // A missing Cooldown block or missing ms both mean no cooldown.
        if (asset.getCooldown() != null && asset.getCooldown().getMs() != null) {
            cdMs = asset.getCooldown().getMs().longValue();
        }
        AbilityAsset.CastCost cost = asset.getCost();
        String costStat = cost != null ? cost.getStat() : null;
        // An empty stat name counts as no cost, so hasCost() is false whatever the amount.
        if (costStat != null && costStat.isEmpty()) costStat = null;
        // Upper-cased once here so activation-time deduction skips case-fold.
        if (costStat != null) costStat = costStat.toUpperCase(Locale.ROOT);
        // Amount is truncated by intValue(), so an authored 2.9 becomes 2.
        int costAmount = cost != null && cost.getAmount() != null ? cost.getAmount().intValue() : 0;

        AbilityAsset.XpRouting xp = asset.getXpRouting();
        List<String> xpSkills = normalizeSkills(xp != null ? xp.getSkills() : null, true);
        // The exclude list never keeps $HELD in canonical form; it is upper-cased like any other
        // name.
        List<String> heldExclude = normalizeSkills(xp != null ? xp.getExcludeSkills() : null, false);

        return new AbilitySpec(
                id.toLowerCase(Locale.ROOT),
                passive,
                asset.getBody(),
                cdMs,
                costStat,
                costAmount,
                xpSkills,
                heldExclude,
                asset.getCasting(),
                identity,
                asset.getPassiveTrigger(),
                asset.getPresentation()
        );
    }

    /**
     * Returns a copy with the cooldown/cost fields replaced; every other field carries over
     * verbatim.
     */
    @Nonnull
    AbilitySpec withFold(long newCooldownMs, int newCostAmount) {
        // Cast-path overrides go through here, which passes through the clamping constructor, so
        // folded values below 0 become 0.
        return new AbilitySpec(
                this.id, this.passive, this.body,
                newCooldownMs, this.costStat, newCostAmount,
                this.xpSkills, this.heldExclude,
                this.casting, this.identity, this.passiveTrigger, this.presentation);
    }

    // ── Accessors ────────────────────────────────────────────────────────────

    @Nonnull public String id() { return id; }
    public boolean passive() { return passive; }
    @Nullable public String body() { return body; }
    public long cooldownMs() { return cooldownMs; }
    @Nullable public String costStat() { return costStat; }
    public int costAmount() { return costAmount; }
    /** {@code costStat != null && costAmount > 0} — false for free / misconfigured casts. */
    public boolean hasCost() { return costStat != null && costAmount > 0; }
    @Nonnull public List<String> xpSkills() { return xpSkills; }
    /** Upper-cased skill names XP routing skips; empty when unset. */
    @Nonnull public List<String> heldExclude() { return heldExclude; }
    @Nullable public AbilityAsset.Casting casting() { return casting; }
    @Nullable public AbilityAsset.Identity identity() { return identity; }
    @Nullable public AbilityAsset.PassiveTrigger passiveTrigger() { return passiveTrigger; }
    /** Cast-start presentation, or null when the asset authored none. */
    @Nullable public Presentation presentation() { return presentation; }

    @Nonnull
    private static List<String> normalizeSkills(@Nullable String[] raw, boolean allowHeldToken) {
        // Null, empty and all-blank inputs end as empty lists, never null.
        if (raw == null || raw.length == 0) return Collections.emptyList();
        List<String> out = new ArrayList<>(raw.length);
        for (String s : raw) {
            if (s == null) continue;
            String trimmed = s.trim();
            if (trimmed.isEmpty()) continue;
            // When allowed, the $HELD token is kept in its canonical form instead of upper-cased.
            if (allowHeldToken && "$HELD".equalsIgnoreCase(trimmed)) {
                out.add("$HELD");
            } else {
                out.add(trimmed.toUpperCase(Locale.ROOT));
            }
        }
        return Collections.unmodifiableList(out);
    }
}
