package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.ui.icon.IconRenderer;
import com.eltavan.common.ui.toast.RewardToastLines;
import com.eltavan.common.ui.toast.ToastLine;
import com.eltavan.mmoskilltree.commandreward.CommandRewardEntry;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.util.GiveCommandParser;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renders reward rows into a UI container using the shared {@code Pages/ZigDetailLine.ui} row
 * (a {@code LineIconSlot} item icon + a {@code LineText} label), and builds the matching toast
 * lines. {@link #render} appends rows and shows a section header; {@link #appendRow} appends a
 * single row.
 */
public final class RewardListRenderer {

    /** The shared reward-row template: an item-icon slot plus a text line. */
    public static final String ROW_TEMPLATE = "Pages/ZigDetailLine.ui";

    /** Text size used for compact rows. */
    private static final int COMPACT_FONT_SIZE = 14;

    private RewardListRenderer() {}

    /**
     * As {@link #render(UICommandBuilder, SkillComponent, List, String, String, Message, String, boolean)},
     * keeping the existing header text and the default text size.
     */
    public static void render(
        @Nonnull UICommandBuilder cmd,
        @Nullable SkillComponent skills,
        @Nonnull List<RewardSpec> rewards,
        @Nonnull String headerSel,
        @Nonnull String listSel,
        @Nullable String fallbackIconItemId
    ) {
        render(cmd, skills, rewards, headerSel, listSel, null, fallbackIconItemId, false);
    }

    /**
     * As {@link #render(UICommandBuilder, SkillComponent, List, String, String, Message, String, boolean)},
     * with the default text size.
     */
    public static void render(
        @Nonnull UICommandBuilder cmd,
        @Nullable SkillComponent skills,
        @Nonnull List<RewardSpec> rewards,
        @Nonnull String headerSel,
        @Nonnull String listSel,
        @Nullable Message headerText,
        @Nullable String fallbackIconItemId
    ) {
        render(cmd, skills, rewards, headerSel, listSel, headerText, fallbackIconItemId, false);
    }

    /**
     * Renders {@code rewards} as icon + text rows under {@code listSel}. Rewards that produce neither
     * an icon nor text are skipped. If no row was rendered but {@code fallbackIconItemId} is
     * non-empty, a single icon-only row is appended. When at least one row exists, {@code headerSel}
     * is made visible and, if {@code headerText} is non-null, its text replaced.
     *
     * @param compact whether rows use the compact text size ({@link #COMPACT_FONT_SIZE})
     */
    public static void render(
        @Nonnull UICommandBuilder cmd,
        @Nullable SkillComponent skills,
        @Nonnull List<RewardSpec> rewards,
        @Nonnull String headerSel,
        @Nonnull String listSel,
        @Nullable Message headerText,
        @Nullable String fallbackIconItemId,
        boolean compact
    ) {
        // Count rows as they are appended, so indices stay contiguous when rewards are skipped.
        int rendered = 0;
        // Each reward is previewed with the same builder arguments as toastRow, so the page list
        // and toast show the same rewards.
        for (RewardSpec r : rewards) {
            RewardPreview preview = RewardPreviewBuilder.from(r, null, true, skills);
            // This test mirrors toastRow, so a reward that renders no row also produces no toast
            // line.
            if (preview.hasIcon() || lineOf(preview) != null) {
                appendRow(cmd, listSel, rendered++, preview, compact);
            }
        }
        if (rendered == 0 && fallbackIconItemId != null && !fallbackIconItemId.isEmpty()) {
            cmd.append(listSel, ROW_TEMPLATE);
            // Index 0 is correct here only because nothing was appended to the list above.
            String row = listSel + "[0]";
            // The fallback row is icon-only; its text span is never set.
            cmd.set(row + " #LineIconSlot.Visible", IconRenderer.applyIcon(cmd, row, fallbackIconItemId, null));
            rendered = 1;
        }
        // The header is only made visible, never hidden, so a header shown by an earlier render
        // stays visible on an empty list.
        if (rendered > 0) {
            cmd.set(headerSel + ".Visible", true);
            if (headerText != null) {
                cmd.set(headerSel + ".TextSpans", headerText);
            }
        }
    }

    /**
     * Appends one reward row (icon + text) at {@code listSel[index]} from a pre-built
     * {@link RewardPreview}. Returns the appended row's selector ({@code listSel + "[index]"}).
     */
    @Nonnull
    public static String appendRow(
        @Nonnull UICommandBuilder cmd,
        @Nonnull String listSel,
        int index,
        @Nonnull RewardPreview preview,
        boolean compact
    ) {
        cmd.append(listSel, ROW_TEMPLATE);
        // The caller's index must match how many rows are already in the list, or the selector
        // points at the wrong row.
        String row = listSel + "[" + index + "]";
        // Without an icon, a null slot is passed so the icon renderer can report the slot as
        // hidden.
        cmd.set(row + " #LineIconSlot.Visible", IconRenderer.applyItemSlot(cmd, row,
                preview.hasIcon() ? RewardPreviewBuilder.toGridSlot(preview) : null));
        cmd.set(row + " #LineText.TextSpans", textLine(preview));
        if (compact) cmd.set(row + " #LineText.Style.FontSize", COMPACT_FONT_SIZE);
        return row;
    }

    /**
     * The row's label: the display name for an item-bearing preview, else the prebuilt line text;
     * an empty message when neither is present.
     */
    @Nonnull
    public static Message textLine(@Nonnull RewardPreview preview) {
        // Rows with an icon show only the display name, so their fallbackText is never shown here.
        if (preview.hasIcon()) {
            Message name = preview.displayName();
            return name != null ? name : empty();
        }
        Message line = lineOf(preview);
        return line != null ? line : empty();
    }

    /** Builds the toast line for one pre-built {@link RewardPreview}, using {@link #textLine}. */
    @Nonnull
    public static ToastLine toastLine(@Nonnull RewardPreview preview) {
        // Quantity is clamped to at least one so a zero or negative stack still shows a single
        // item.
        return new ToastLine(preview.itemId(), Math.max(1, preview.quantity()), textLine(preview));
    }

    /**
     * Builds the toast line for one pre-built {@link RewardPreview} of a command reward. For a give
     * command with an icon and quantity above one, the text is prefixed with {@code "xN "}.
     */
    @Nonnull
    public static ToastLine toastLine(@Nullable CommandRewardEntry entry, @Nonnull RewardPreview preview) {
        int quantity = Math.max(1, preview.quantity());
        Message text = textLine(preview);
        String cmd = entry != null ? entry.getCommand() : null;
        // The "xN " prefix is added only for give commands; other command rewards keep the plain
        // text even with a quantity.
        if (quantity > 1 && preview.hasIcon() && cmd != null && GiveCommandParser.isGiveCommand(cmd)) {
            text = Msg.join(Msg.raw("x"), Msg.num(quantity), Msg.raw(" "), text);
        }
        return new ToastLine(preview.itemId(), quantity, text);
    }

    /**
     * The reward toast lines, built through {@link RewardPreviewBuilder#from} like {@link #render}.
     * Capping and the overflow line are handled by {@link RewardToastLines#linesBy}; a reward that
     * renders to nothing is dropped.
     */
    @Nonnull
    public static List<ToastLine> toastLines(
        @Nullable SkillComponent skills,
        @Nonnull List<RewardSpec> rewards
    ) {
        // The overflow callback receives how many rewards were left out and builds the "+N more"
        // line.
        return RewardToastLines.linesBy(rewards, r -> toastRow(skills, r), RewardListRenderer::moreRewards);
    }

    /** The "+N more rewards" overflow line. */
    @Nonnull
    public static Message moreRewards(int more) {
        return Msg.tr("ui.toast.more_rewards", more);
    }

    /** One reward's toast row, or null when the reward renders nothing. */
    @Nullable
    private static ToastLine toastRow(@Nullable SkillComponent skills, @Nonnull RewardSpec r) {
        RewardPreview preview = RewardPreviewBuilder.from(r, null, true, skills);
        // Returning null marks the reward as empty so the toast line builder can drop it.
        return preview.hasIcon() || lineOf(preview) != null ? toastLine(preview) : null;
    }

    /**
     * The preview's prebuilt line text: {@link RewardPreview#fallbackText()} when present, else the
     * display name.
     */
    @Nullable
    private static Message lineOf(@Nonnull RewardPreview preview) {
        Message fb = preview.fallbackText();
        // Fallback text wins over the display name here, the reverse of textLine for icon rows.
        return fb != null ? fb : preview.displayName();
    }

    @Nonnull
    private static Message empty() {
        // An empty raw message is used instead of null so text spans and toast lines always get a
        // value.
        return Msg.raw("");
    }
}
