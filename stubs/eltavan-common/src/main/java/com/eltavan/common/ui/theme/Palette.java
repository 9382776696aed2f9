// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.theme;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The colours of a menu theme. The three base colours are always meant to be set; every other
 * slot is optional, and a {@code null} slot means "derive it from the base colours".
 * Colours are {@code #rrggbb} or {@code #rrggbbaa} hex strings.
 */
public final class Palette {

    /** Texture folder used when a theme names none. */
    public static final String DEFAULT_TEXTURE_DIR = "UI/Custom/Pages/Frame";

    @Nullable public String primary;
    @Nullable public String accent;
    @Nullable public String background;

    @Nullable public String frame;
    @Nullable public String header;
    @Nullable public String divider;
    @Nullable public String buttonNeutral;
    @Nullable public String buttonPositive;
    @Nullable public String buttonClaim;
    @Nullable public String buttonDestructive;
    @Nullable public String textPrimary;
    @Nullable public String textMuted;
    /** Folder of the frame textures; a path, not a colour. */
    @Nonnull public String textureDir = DEFAULT_TEXTURE_DIR;
    /** Outer frame border width in pixels. */
    public int frameBorder = 2;
    /** Inner panel border width in pixels. */
    public int panelBorder = 1;

    public Palette(@Nullable String primary, @Nullable String accent, @Nullable String background) {
        this.primary = primary;
        this.accent = accent;
        this.background = background;
    }

    /** A field-by-field copy, so the copy can be changed without touching this palette. */
    @Nonnull
    public Palette copy() {
        Palette p = new Palette(primary, accent, background);
        p.frame = frame;
        p.header = header;
        p.divider = divider;
        p.buttonNeutral = buttonNeutral;
        p.buttonPositive = buttonPositive;
        p.buttonClaim = buttonClaim;
        p.buttonDestructive = buttonDestructive;
        p.textPrimary = textPrimary;
        p.textMuted = textMuted;
        p.textureDir = textureDir;
        p.frameBorder = frameBorder;
        p.panelBorder = panelBorder;
        return p;
    }

    /** The frame colour: {@link #frame}, else {@link #primary}. */
    @Nullable
    public String frameColor() {
        return frame != null ? frame : primary;
    }

    /** The header colour: {@link #header}, else {@link #primary}. */
    @Nullable
    public String headerColor() {
        return header != null ? header : primary;
    }

    @Override
    public String toString() {
        return "Palette[primary=" + primary + ", accent=" + accent + ", background=" + background + "]";
    }
}
