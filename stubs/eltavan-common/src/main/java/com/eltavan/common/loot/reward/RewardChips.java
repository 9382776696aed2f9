// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.reward;

import com.eltavan.common.commerce.fold.CommerceDefaults;
import com.eltavan.common.currency.CurrencyDef;
import com.eltavan.common.i18n.Msg;
import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads rewards into chips. Mods contribute readers for their own kinds; the shared reading ({@link #plan}) covers
 * items, currency and commands from the spec's params.
 */
public final class RewardChips {

    /** Reads one reward into a chip, or null for a kind it does not read. */
    @FunctionalInterface
    public interface Source {
        @Nullable
        RewardChip chipFor(@Nonnull RewardSpec spec);
    }

    private static final List<Source> CONTRIBUTED = new CopyOnWriteArrayList<>();

    private RewardChips() {}

    /** Adds a reader consulted before the shared reading. */
    public static void contribute(@Nonnull Source source) {
        CONTRIBUTED.add(source);
    }

    /** The chip of one reward: the first contributed reader that reads it, else the shared reading. */
    @Nullable
    public static RewardChip chipFor(@Nonnull RewardSpec spec) {
        for (Source s : CONTRIBUTED) {
            RewardChip chip = s.chipFor(spec);
            if (chip != null) return chip;
        }
        return plan(spec);
    }

    /** The chips of a list; {@code source} (when given) is asked first for each reward. Unreadable rewards drop. */
    @Nonnull
    public static List<RewardChip> chipsFor(@Nonnull List<RewardSpec> rewards, @Nullable Source source) {
        List<RewardChip> out = new ArrayList<>(rewards.size());
        for (RewardSpec spec : rewards) {
            if (spec == null) continue;
            RewardChip chip = source == null ? null : source.chipFor(spec);
            if (chip == null) chip = chipFor(spec);
            if (chip != null) out.add(chip);
        }
        return out;
    }

    /**
     * The shared reading of a reward from its params: the icon is the {@code icon} param, else the granted item, else
     * the currency's icon; the label is the authored display name or title key, else a line built from the kind.
     */
    @Nonnull
    public static RewardChip plan(@Nonnull RewardSpec spec) {
        String kind = spec.kind().toLowerCase(Locale.ROOT);
        String icon = blank(spec.param("icon"));
        String item = blank(spec.param("item")) != null ? blank(spec.param("item")) : blank(spec.param("id"));
        long count = spec.longParam("count", spec.longParam("quantity", 1L));
        CurrencyDef currency = null;
        if (kind.equals("currency")) {
            String cid = blank(spec.param("currency")) != null ? blank(spec.param("currency")) : blank(spec.param("currencyid"));
            currency = cid == null ? null : CommerceDefaults.currencyEngine().definition(cid);
            if (icon == null && currency != null) icon = currency.iconItemId();
        } else if (icon == null && (kind.equals("item") || kind.equals("stamped_item"))) {
            icon = item;
        }
        return RewardChip.of(icon, label(spec, kind, item, count, currency));
    }

    @Nonnull
    private static Message label(@Nonnull RewardSpec spec, @Nonnull String kind, @Nullable String item, long count,
                                 @Nullable CurrencyDef currency) {
        String name = blank(spec.param("displayname"));
        if (name != null) return Msg.raw(name);
        String key = blank(spec.param("titlekey"));
        if (key != null) return Msg.key(key);
        switch (kind) {
            case "item", "stamped_item":
                return Msg.raw(count + "x " + (item == null ? "?" : item));
            case "currency":
                long amount = spec.longParam("amount", 0L);
                String cname = currency == null ? spec.paramOr("currency", "?") : currency.id();
                return Msg.raw(amount + " " + cname);
            default:
                return Msg.raw(spec.kind());
        }
    }

    @Nullable
    private static String blank(@Nullable String v) {
        return v == null || v.isBlank() ? null : v;
    }
}
