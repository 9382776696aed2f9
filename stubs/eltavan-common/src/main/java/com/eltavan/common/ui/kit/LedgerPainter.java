// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Paints a {@link LedgerModel} into a list container: one folding section per model section,
 * its rows up to the section cap, then a "show more" row.
 */
public final class LedgerPainter {

    static final String SECTION_TEMPLATE = "Common/Kit/LedgerSection.ui";
    static final String MORE_TEMPLATE = "Common/Kit/LedgerMore.ui";
    static final String ROW_BACKGROUND = "#00000000";
    static final String SELECTED_BACKGROUND = "#1f3347";

    private LedgerPainter() {
    }

    /**
     * Paints the model into {@code root}, replacing what was there.
     *
     * @param toggled  ids of sections the viewer folded or unfolded against their default
     * @param selected id of the highlighted row, or null
     * @return where each row landed
     */
    @Nonnull
    public static LedgerIndex paint(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                                    @Nonnull String root, @Nonnull LedgerModel model, @Nonnull Set<String> toggled,
                                    @Nullable String selected, @Nonnull LedgerBindings bindings,
                                    @Nonnull RowSize size, @Nonnull PlayerRef viewer) {
        cmd.clear(root);
        LedgerIndex index = new LedgerIndex();
        int si = 0;
        for (LedgerSection section : model.sections()) {
            cmd.append(root, SECTION_TEMPLATE);
            String sec = root + "[" + si++ + "]";
            boolean open = section.openByDefault() != toggled.contains(section.id());
            cmd.set(sec + " #SectionLabel.TextSpans", section.label());
            cmd.set(sec + " #SectionCount.TextSpans", Message.raw(String.valueOf(section.rows().size())));
            cmd.set(sec + " #SectionChevron.Text", open ? "\u25be" : "\u25b8");
            KitPaint.bind(events, sec + " #SectionHeader", bindings.section(section));
            String rows = sec + " #Rows";
            cmd.set(rows + ".Visible", open);
            if (!open) continue;
            int shown = Math.min(section.rows().size(), section.cap());
            for (int i = 0; i < shown; i++) {
                LedgerRow row = section.rows().get(i);
                cmd.append(rows, size.template());
                String rowSel = rows + "[" + i + "]";
                paintRow(cmd, rowSel, row, row.id().equals(selected));
                KitPaint.bind(events, rowSel, bindings.row(section, row));
                index.put(row.id(), rowSel);
            }
            int hidden = section.hiddenCount();
            if (hidden > 0) {
                cmd.append(rows, MORE_TEMPLATE);
                String more = rows + "[" + shown + "]";
                cmd.set(more + " #MoreText.TextSpans", Message.raw("+" + hidden));
                KitPaint.bind(events, more, bindings.showMore(section));
            }
        }
        return index;
    }

    /** Moves the highlight from one painted row to another; unknown ids are skipped. */
    public static void select(@Nonnull UICommandBuilder cmd, @Nonnull LedgerIndex index, @Nullable String previous,
                              @Nullable String next, @Nonnull PlayerRef viewer) {
        String old = index.rowSelector(previous);
        if (old != null) cmd.set(old + ".Background", ROW_BACKGROUND);
        String now = index.rowSelector(next);
        if (now != null) cmd.set(now + ".Background", SELECTED_BACKGROUND);
    }

    private static void paintRow(@Nonnull UICommandBuilder cmd, @Nonnull String sel, @Nonnull LedgerRow row,
                                 boolean selected) {
        cmd.set(sel + ".Background", selected ? SELECTED_BACKGROUND : ROW_BACKGROUND);
        KitPaint.picture(cmd, sel + " #Picture", row.picture());
        cmd.set(sel + " #ToneDot.Background", row.tone().color());
        cmd.set(sel + " #Title.TextSpans", row.title());
        cmd.set(sel + " #Title.Style.TextColor", row.dimmed() ? KitPaint.MUTED : KitPaint.TEXT);
        KitPaint.text(cmd, sel + " #Meta", row.meta());
        KitPaint.text(cmd, sel + " #State", row.state());
        if (row.state() != null) cmd.set(sel + " #State.Style.TextColor", row.tone().color());
        KitPaint.text(cmd, sel + " #Count", row.count());
        KitPaint.progress(cmd, sel + " #Progress", row.progress());
        String glyph = row.mark().glyph();
        cmd.set(sel + " #Mark.Visible", glyph != null);
        if (glyph != null) cmd.set(sel + " #Mark.Text", glyph);
    }
}
