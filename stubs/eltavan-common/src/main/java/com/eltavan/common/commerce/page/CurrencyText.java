// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.page;

import com.eltavan.common.currency.CurrencyDef;
import com.eltavan.common.i18n.Msg;
import com.hypixel.hytale.server.core.Message;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Currency display text: names, amounts and icons. */
public final class CurrencyText {

    /** The host's display name of a currency, or null to use the default. */
    @FunctionalInterface
    public interface Source {
        @Nullable
        Message nameOf(@Nonnull CurrencyDef def);
    }

    private CurrencyText() {}

    /** The name: the source's, else the currency's name key, else its id prettified ({@code gold_coin} -> Gold Coin). */
    @Nonnull
    public static Message nameOf(@Nonnull CurrencyDef def, @Nullable Source names) {
        Message m = names == null ? null : names.nameOf(def);
        if (m != null) return m;
        if (def.nameKey() != null) return Msg.key(def.nameKey());
        return Msg.raw(prettify(def.id()));
    }

    /** "{amount} {name}", tinted with the currency's color when it has one. */
    @Nonnull
    public static Message amountOf(@Nonnull CurrencyDef def, long amount, @Nullable Source names) {
        Message m = Msg.join(Msg.num(amount), Msg.raw(" "), nameOf(def, names));
        return def.color() == null ? m : m.color(def.color());
    }

    /** The item drawn as the currency's icon, or null. */
    @Nullable
    public static String iconOf(@Nonnull CurrencyDef def) {
        return def.iconItemId();
    }

    @Nonnull
    static String prettify(@Nonnull String id) {
        StringBuilder out = new StringBuilder();
        for (String part : id.split("[_\\s]+")) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }
}
