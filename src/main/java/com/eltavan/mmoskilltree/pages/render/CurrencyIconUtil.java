package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.util.MessageUtil;
import com.eltavan.common.commerce.page.CurrencyText;
import com.eltavan.common.currency.CurrencyDef;
import com.eltavan.mmoskilltree.data.SkillComponent;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves a {@link CurrencyDef} to its {@code ItemGridSlot} icon + hover name.
 */
public final class CurrencyIconUtil {

    private CurrencyIconUtil() {}

    /**
     * Show the currency's icon ({@link CurrencyText#iconOf(CurrencyDef)}) on the
     * icon grid, or hide the grid when it has none. Uses {@code "en"} as the
     * language; {@code skills} is not consulted.
     */
    public static void applyCurrencyIcon(@Nonnull UICommandBuilder cmd,
                                         @Nonnull String iconGridSelector,
                                         @Nonnull CurrencyDef def,
                                         @Nullable SkillComponent skills) {
        // This overload ignores skills and always uses "en"; the lang parameter is itself unused
        // by the overload below.
        applyCurrencyIcon(cmd, iconGridSelector, def, "en");
    }

    public static void applyCurrencyIcon(@Nonnull UICommandBuilder cmd,
                                         @Nonnull String iconGridSelector,
                                         @Nonnull CurrencyDef def,
                                         @Nonnull String lang) {
        String iconId = CurrencyText.iconOf(def);
        // A currency with no icon, or an empty icon id, hides the whole grid.
        if (iconId == null || iconId.isEmpty()) {
            cmd.set(iconGridSelector + ".Visible", false);
            return;
        }
        ItemGridSlot slot = new ItemGridSlot(new ItemStack(iconId, 1));
        // The hover name comes from currencyNameMsg, so an unregistered id shows its prettified
        // id.
        String name = MessageUtil.formatMessageToPlainString(
            CostRenderer.currencyNameMsg(def.id()).getFormattedMessage());
        // A null plain string becomes empty so the slot name is never null.
        slot.setName(name != null ? name : "");
        cmd.set(iconGridSelector + ".Slots", List.of(slot));
    }
}
