// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.reward;

import com.eltavan.common.subject.Subject;
import com.eltavan.common.validation.Finding;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A pass-only reward kind: it pays nothing itself but collects what it is handed (for a caller that reads the
 * collected specs back). Such kinds only work at the sites that read them.
 */
public final class CollectingRewardKind implements RewardHandler {

    public static final String PASS_ONLY = "REWARD_KIND_PASS_ONLY";

    private final String kind;
    private final List<RewardSpec> collected = new ArrayList<>();

    public CollectingRewardKind(@Nonnull String kind) {
        this.kind = kind;
    }

    @Nonnull public String kind() { return kind; }

    @Override
    public synchronized boolean grant(@Nonnull RewardSpec spec, @Nonnull Subject subject, @Nonnull String sourceId) {
        collected.add(spec);
        return true;
    }

    /** The specs collected since the last drain, which is cleared. */
    @Nonnull
    public synchronized List<RewardSpec> drain() {
        List<RewardSpec> out = new ArrayList<>(collected);
        collected.clear();
        return out;
    }

    /** The collector registered under {@code kind}, or null when the kind is unknown or pays normally. */
    @Nullable
    public static CollectingRewardKind collectorOf(@Nullable RewardKindRegistry kinds, @Nullable String kind) {
        if (kinds == null || kind == null) return null;
        return kinds.handler(kind) instanceof CollectingRewardKind c ? c : null;
    }

    /** A warning for a pass-only kind authored at a site that pays rewards, else null. */
    @Nullable
    public static Finding siteWarning(@Nonnull String domain, @Nullable RewardKindRegistry kinds, @Nonnull String kind,
                                      @Nonnull String site, @Nullable String sourceId) {
        if (collectorOf(kinds, kind) == null) return null;
        return Finding.warning(domain, PASS_ONLY, site + " has a '" + kind
                + "' reward, which is only read where it is collected and pays nothing here",
                sourceId == null ? "" : sourceId);
    }
}
