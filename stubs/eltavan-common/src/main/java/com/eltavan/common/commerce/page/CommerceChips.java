// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.page;

import com.eltavan.common.currency.CurrencyDef;
import com.eltavan.common.currency.CurrencyEngine;
import com.eltavan.common.i18n.Msg;
import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Balance chips: one per currency, icon + amount + name. */
public final class CommerceChips {

    static final String CHIP_TEMPLATE = "Common/Commerce/BalanceChip.ui";

    /** One balance chip. */
    public record Chip(@Nullable String iconItemId, @Nonnull Message text, @Nullable String color) {}

    private CommerceChips() {}

    /** The subject's balance in each known currency (unknown ids are skipped). */
    @Nonnull
    public static List<Chip> balances(@Nonnull CurrencyEngine engine, @Nonnull Subject subject,
                                      @Nonnull List<String> currencyIds, @Nullable CurrencyText.Source names) {
        List<Chip> out = new ArrayList<>();
        for (String id : currencyIds) {
            CurrencyDef def = engine.definition(id);
            if (def == null) continue;
            out.add(new Chip(CurrencyText.iconOf(def), CurrencyText.amountOf(def, engine.balance(subject, id), names),
                    def.color()));
        }
        return out;
    }

    /** Paints up to {@code max} chips into {@code selector}; no chips hides it. */
    public static void render(@Nonnull UICommandBuilder cmd, @Nonnull String selector, @Nonnull List<Chip> chips,
                              int max) {
        cmd.clear(selector);
        int n = Math.min(max, chips.size());
        cmd.set(selector + ".Visible", n > 0);
        for (int i = 0; i < n; i++) {
            Chip chip = chips.get(i);
            cmd.append(selector, CHIP_TEMPLATE);
            String sel = selector + "[" + i + "]";
            cmd.set(sel + " #ChipIcon.ItemId", chip.iconItemId() == null ? "" : chip.iconItemId());
            cmd.set(sel + " #ChipIcon.Visible", chip.iconItemId() != null);
            cmd.set(sel + " #ChipText.TextSpans", chip.text());
        }
    }

    /** "{amount} {name}" for a price whose currency has no definition. */
    @Nonnull
    public static Message priceAmount(long amount, @Nonnull Message name) {
        return Msg.join(Msg.num(amount), Msg.raw(" "), name);
    }
}
