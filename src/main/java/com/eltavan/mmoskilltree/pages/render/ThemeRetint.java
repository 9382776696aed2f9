package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.eltavan.common.ui.theme.Palette;
import com.eltavan.mmoskilltree.config.UIThemeConfig;
import com.eltavan.mmoskilltree.config.WhiteLabelConfig;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Re-tints a page's chrome to the active menu theme after its template is appended. The
 * templates ship in the stock colours; this sets the frame, header, body and accent colours from
 * {@link UIThemeConfig#getEffectivePalette()} and, while white-labeling is on, the server's
 * accent tint from {@link WhiteLabelConfig}.
 *
 * <p>Every themed template has the same chrome: {@code #PageFrame} (outer border),
 * {@code #PageHeader} (title strip), {@code #PageBody} (content) and {@code #PageAccent} (accent
 * rule). A {@link Frame} adds the page's own panels (rails, side panels, banners); each of those
 * carries a {@code #PanelHeader} strip and a {@code #PanelAccent} rule.
 */
public final class ThemeRetint {

    /** The selectors of a page's extra themed panels. */
    public static final class Frame {
        private final List<String> selectors;
        /** Parallel to selectors: whether the panel's content background is tinted too. */
        private final List<Boolean> content;

        private Frame(@Nonnull List<String> selectors, @Nonnull List<Boolean> content) {
            // Copied, so the factories' lists cannot change a built Frame.
            this.selectors = List.copyOf(selectors);
            this.content = List.copyOf(content);
        }
    }

    private static final String PAGE_FRAME = "#PageFrame";
    private static final String PAGE_HEADER = "#PageHeader";
    private static final String PAGE_BODY = "#PageBody";
    private static final String PAGE_ACCENT = "#PageAccent";
    /**
     * The leading space makes a descendant selector: sel + PANEL_HEADER reads "#Rail
     * #PanelHeader", with "#Rail" an example.
     */
    private static final String PANEL_HEADER = " #PanelHeader";
    private static final String PANEL_ACCENT = " #PanelAccent";

    /** Matches a six-digit hex colour, with or without the leading '#'. */
    private static final String HEX6 = "^#?[0-9A-Fa-f]{6}$";

    private ThemeRetint() {}

    /** A frame whose panels are tinted whole: border strip, accent and content background. */
    @Nonnull
    public static Frame frame(@Nonnull String... selectors) {
        List<String> sel = new ArrayList<>(selectors.length);
        List<Boolean> content = new ArrayList<>(selectors.length);
        for (String s : selectors) {
            // Null or blank selectors are skipped rather than painted as "null.Background".
            if (s == null || s.isBlank()) continue;
            sel.add(s);
            content.add(Boolean.TRUE);
        }
        return new Frame(sel, content);
    }

    /** A frame whose one panel keeps its own content background (e.g. a picture banner). */
    @Nonnull
    public static Frame frameNoContent(@Nonnull String selector) {
        // Unlike frame, this does not skip a blank selector.
        return new Frame(List.of(selector), List.of(Boolean.FALSE));
    }

    /** Appends the template, then tints it; the tint targets selectors the template creates. */
    public static void appendThemed(@Nonnull UICommandBuilder cmd, @Nonnull String templatePath,
                                    @Nonnull Frame frame) {
        cmd.append(templatePath);
        applyTheme(cmd, frame);
    }

    /**
     * Tints the page chrome and the frame's panels. Must run after the template is appended. A
     * failure to read the theme leaves the stock colours.
     */
    public static void applyTheme(@Nonnull UICommandBuilder cmd, @Nonnull Frame frame) {
        Palette palette = menuPalette();
        // Without a palette nothing is set, not even the white-label tint; the template keeps its
        // stock colours.
        if (palette == null) return;
        String tint = whiteLabelTint();
        // The white-label tint, when on, replaces the theme's frame and accent colours; the body
        // keeps the theme's background so text contrast is unchanged.
        String frameColor = tint != null ? tint : palette.frameColor();
        String headerColor = tint != null ? tint : palette.headerColor();
        String accent = tint != null ? tint : palette.accent;
        String body = palette.background;

        setIf(cmd, PAGE_FRAME + ".Background", frameColor);
        setIf(cmd, PAGE_HEADER + ".Background", headerColor);
        setIf(cmd, PAGE_BODY + ".Background", body);
        setIf(cmd, PAGE_ACCENT + ".Background", accent);
        for (int i = 0; i < frame.selectors.size(); i++) {
            String sel = frame.selectors.get(i);
            // A panel built by frameNoContent skips this, so its own background stays.
            if (frame.content.get(i)) setIf(cmd, sel + ".Background", body);
            setIf(cmd, sel + PANEL_HEADER + ".Background", headerColor);
            setIf(cmd, sel + PANEL_ACCENT + ".Background", accent);
        }
    }

    /**
     * Tints a panel another mod painted (e.g. the station summary) under {@code rootSelector}:
     * its background, header strip and accent rule.
     */
    public static void retintExternalPanel(@Nonnull UICommandBuilder cmd, @Nonnull String rootSelector) {
        Palette palette = menuPalette();
        if (palette == null) return;
        String tint = whiteLabelTint();
        // The background always takes the palette's; only the header strip and accent take the
        // tint.
        setIf(cmd, rootSelector + ".Background", palette.background);
        setIf(cmd, rootSelector + PANEL_HEADER + ".Background", tint != null ? tint : palette.headerColor());
        setIf(cmd, rootSelector + PANEL_ACCENT + ".Background", tint != null ? tint : palette.accent);
    }

    /**
     * The palette the menu renders: the active theme's while it is applied, else the built-in
     * default. {@code null} only when the theme config cannot be read.
     */
    @Nullable
    public static Palette menuPalette() {
        try {
            return UIThemeConfig.getInstance().getEffectivePalette();
        } catch (RuntimeException e) {
            SafeLog.fine("ThemeRetint: theme palette unavailable: " + e.getMessage());
            return null;
        }
    }

    /**
     * The white-label accent tint as {@code #rrggbb}: the configured accent lightened toward
     * white by the configured strength, as the white-label page previews it. {@code null} unless
     * white-labeling is enabled (which requires the WHITE_LABEL entitlement) and the accent is a
     * valid six-digit hex colour.
     */
    @Nullable
    public static String whiteLabelTint() {
        WhiteLabelConfig wl = WhiteLabelConfig.getInstance();
        // isEnabled() checks the entitlement first, so a config file alone never tints.
        if (!wl.isEnabled()) return null;
        String accent = wl.getAccentColor();
        // Trimmed before matching, so "  #A1B2C3 " is accepted.
        if (accent == null || !accent.trim().matches(HEX6)) return null;
        return lerpHexToWhite(accent.trim(), wl.getAccentTintStrength());
    }

    /**
     * Moves a six-digit hex colour toward white by {@code t} (clamped to 0..1): 0 keeps it, 1 gives
     * white. For example {@code #204060} at 0.5 gives {@code #90a0b0}. The input may omit the
     * '#'; the output always has it. A malformed colour is returned unchanged.
     */
    @Nonnull
    public static String lerpHexToWhite(@Nonnull String hex6, double t) {
        String s = hex6.trim();
        // A malformed input is returned exactly as given, untrimmed.
        if (!s.matches(HEX6)) return hex6;
        if (s.startsWith("#")) s = s.substring(1);
        // NaN counts as 0, so a bad strength leaves the colour as it is.
        double k = Double.isNaN(t) ? 0.0 : Math.max(0.0, Math.min(1.0, t));
        // Six hex digits fit in an int: 0xFFFFFF is 16777215.
        int rgb = Integer.parseInt(s, 16);
        int r = lerpChannel((rgb >> 16) & 0xff, k);
        int g = lerpChannel((rgb >> 8) & 0xff, k);
        int b = lerpChannel(rgb & 0xff, k);
        // Always lower-case hex with a leading '#', whatever the input's case.
        return String.format(Locale.ROOT, "#%02x%02x%02x", r, g, b);
    }

    private static int lerpChannel(int c, double k) {
        // Rounds half up. For c = 32 at k = 0.5: 32 + 223 * 0.5 = 143.5, giving 144 (0x90). For c
        // in 0..255 and k in 0..1 the result stays in 0..255.
        return (int) Math.round(c + (255 - c) * k);
    }

    /** Sets a colour only when there is one, so an unset palette slot keeps the template's colour. */
    private static void setIf(@Nonnull UICommandBuilder cmd, @Nonnull String property, @Nullable String color) {
        // An empty string counts as unset, like null.
        if (color != null && !color.isEmpty()) cmd.set(property, color);
    }
}
