package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.eltavan.mmoskilltree.i18n.Msg;

import javax.annotation.Nonnull;

/**
 * The shared help button that opens a tutorial.
 */
public final class HelpButtonUtil {

    /** Fragment path for the help-button UI. */
    public static final String FRAGMENT = "Pages/HelpButton.ui";

    /** Action id the clicked button carries back to the page. */
    public static final String ACTION = "openTutorial";

    private HelpButtonUtil() {}

    /**
     * Append the help button into {@code slot}, set its label and bind its
     * click to {@link #ACTION}.
     *
     * @param cmd the page build's command builder
     * @param ev the page build's event builder
     * @param slot selector the fragment is appended into
     * @param lang the player's language tag (not consulted)
     */
    public static void install(@Nonnull UICommandBuilder cmd,
                               @Nonnull UIEventBuilder ev,
                               @Nonnull String slot,
                               @Nonnull String lang) {
        cmd.append(slot, FRAGMENT);
        // The label is set through a fixed #GuideButton selector rather than one under slot, so
        // two help buttons on one page would both match it.
        cmd.set("#GuideButton.Text", Msg.tr("ui.hub.help_button"));
        // The click sends ACTION back to the page, which must handle openTutorial.
        UIUtil.bindButton(ev, "#GuideButton", ACTION);
    }

    /**
     * Append the help button with NO event binding. Identical to
     * {@link #install} minus the click binding.
     */
    public static void preview(@Nonnull UICommandBuilder cmd,
                               @Nonnull String slot,
                               @Nonnull String lang) {
        // Preview shows the same button without a handler, so clicks do nothing.
        cmd.append(slot, FRAGMENT);
        cmd.set("#GuideButton.Text", Msg.tr("ui.hub.help_button"));
    }
}
