package com.eltavan.mmoskilltree.pages;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.eltavan.common.commerce.page.CommercePageDeps;
import com.eltavan.common.commerce.page.CommercePages;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.pages.render.CostRenderer;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.skill.SkillRegistry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * mmoskilltree's {@link CommercePageDeps}, built once and shared, keeping the MMO-specific pieces in
 * this one file: the theme retint, skill-name title args, and currency names.
 */
public final class MmoCommerceDeps {

    // built once at class load
    private static final CommercePageDeps DEPS = build();

    private MmoCommerceDeps() {
    }

    /** Registers these deps with the commerce pages. */
    public static void install() {
        CommercePages.deps(MmoCommerceDeps::deps);
    }

    @Nonnull
    public static CommercePageDeps deps() {
        return DEPS;
    }

    @Nonnull
    private static CommercePageDeps build() {
        return CommercePageDeps.builder()
                .theme(MmoCommerceDeps::appendThemed)
                .currencyNames(CostRenderer.currencyNames())
                .titleArgs(MmoCommerceDeps::resolveArg)
                .build();
    }

    /**
     * Appends a template with the theme retint applied to the frame at the given selector.
     */
    private static void appendThemed(@Nonnull UICommandBuilder cmd, @Nonnull String template, @Nonnull String frameSelector) {
        ThemeRetint.appendThemed(cmd, template, ThemeRetint.frame(frameSelector));
    }

    /** Resolves a known skill id to its skill-name message; anything else, or a blank value, to null. */
    @Nullable
    private static Object resolveArg(@Nonnull String authored) {
        // Trimmed before lookup, so " mining " resolves the same as "mining".
        String value = authored.trim();
        if (value.isEmpty()) return null;
        // Unknown ids yield null rather than the raw text, so the commerce page decides how an
        // unresolved argument is shown.
        return SkillRegistry.getInstance().isKnownSkill(value) ? Messages.skillNameMsg(value) : null;
    }
}
