package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.commerce.fold.CommerceDefaults;
import com.eltavan.common.commerce.page.CommerceChips;
import com.eltavan.common.commerce.page.CurrencyText;
import com.eltavan.common.cost.Cost;
import com.eltavan.common.cost.ItemCost;
import com.eltavan.common.currency.CurrencyDef;
import com.eltavan.mmoskilltree.content.objective.TargetNameResolver;
import com.eltavan.mmoskilltree.i18n.LocalizedText;
import com.eltavan.mmoskilltree.i18n.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Price presentation. Resolves this module's localized currency display
 * names ({@code currency.<id>.name}) through the SDK's
 * {@link CurrencyText.Source} seam.
 */
public final class CostRenderer {

    /** The seam wiring {@code currency.<id>.name} into commerce display. */
    private static final CurrencyText.Source MMO_NAMES =
        def -> LocalizedText.resolveMsg(def.nameKey(),
            "currency." + def.id() + ".name", null);

    private CostRenderer() {}

    /** The MMO display-name source. */
    @Nonnull
    public static CurrencyText.Source currencyNames() {
        return MMO_NAMES;
    }

    /**
     * One-line price summary: currency amounts, then items as count + name,
     * joined by {@code /} for any-of costs and {@code +} otherwise.
     */
    @Nonnull
    public static Message summaryMsg(@Nonnull Cost cost) {
        // A free cost returns one label rather than an empty join.
        if (cost.isFree()) {
            return Msg.tr("ui.shop.cost_free");
        }
        List<Message> parts = new ArrayList<>();
        // Currencies always come before items, in the map's iteration order.
        for (Map.Entry<String, Long> e : cost.currencies().entrySet()) {
            parts.add(currencyAmountMsg(e.getKey(), e.getValue()));
        }
        for (ItemCost ic : cost.items()) {
            parts.add(Msg.join(Msg.num(ic.count()), Msg.raw(" "),
                TargetNameResolver.itemNameMsg(ic.item())));
        }
        String joiner;
        if (cost.combine() == Cost.Combine.ANY) {
            // Any-of costs use " / " and all-of costs use " + ", both padded with two spaces per
            // side.
            joiner = "  /  ";
        } else {
            joiner = "  +  ";
        }
        // Separators go only between parts: three parts give part, joiner, part, joiner, part.
        List<Message> joined = new ArrayList<>(parts.size() * 2);
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) joined.add(Msg.raw(joiner));
            joined.add(parts.get(i));
        }
        return Msg.join(joined.toArray(new Message[0]));
    }

    /** Resolve a registered currency definition; null when the id isn't registered. */
    @Nullable
    public static CurrencyDef currency(@Nonnull String currencyId) {
        return CommerceDefaults.currencyEngine().definition(currencyId);
    }

    /**
     * Currency display name via {@link CurrencyText#nameOf}; the prettified id
     * when the currency isn't registered.
     */
    @Nonnull
    public static Message currencyNameMsg(@Nonnull String currencyId) {
        CurrencyDef def = currency(currencyId);
        // An unregistered id shows the prettified id instead of failing.
        if (def == null) {
            return Msg.raw(TargetNameResolver.prettify(currencyId));
        }
        return CurrencyText.nameOf(def, MMO_NAMES);
    }

    /**
     * An amount of a currency via {@link CurrencyText#amountOf}; an
     * unregistered id falls back to {@link CommerceChips#priceAmount}.
     */
    @Nonnull
    public static Message currencyAmountMsg(@Nonnull String currencyId, long amount) {
        CurrencyDef def = currency(currencyId);
        if (def == null) {
            // Without a definition there is no currency formatting, so the amount is paired with
            // the prettified name instead.
            return CommerceChips.priceAmount(amount, currencyNameMsg(currencyId));
        }
        return CurrencyText.amountOf(def, amount, MMO_NAMES);
    }
}
