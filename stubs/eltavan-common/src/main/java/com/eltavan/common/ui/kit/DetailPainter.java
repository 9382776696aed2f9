// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Paints a {@link DetailView} into a detail page root. The footer action buttons are fixed slots:
 * their events are bound once per build by {@link #bindActionsOnce}, while each paint sets what
 * they show.
 */
public final class DetailPainter {

    static final String PILL_TEMPLATE = "Common/Kit/Pill.ui";
    static final String BLOCK_TEMPLATE = "Common/Kit/DetailBlock.ui";
    static final String LINE_TEMPLATE = "Common/Kit/DetailLine.ui";

    private DetailPainter() {
    }

    /** Paints the view into {@code root}, replacing the previous one. */
    public static void paint(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events, @Nonnull String root,
                             @Nonnull DetailView view, @Nonnull DetailBindings bindings, @Nonnull PlayerRef viewer) {
        KitPaint.picture(cmd, root + " #DetailPicture", view.picture());
        cmd.set(root + " #DetailTitle.TextSpans", view.title());
        KitPaint.text(cmd, root + " #DetailMeta", view.meta());
        KitPaint.text(cmd, root + " #DetailSubMeta", view.subMeta());

        String badges = root + " #DetailBadges";
        cmd.clear(badges);
        List<Pill> pills = view.badges();
        cmd.set(badges + ".Visible", !pills.isEmpty());
        for (int i = 0; i < pills.size(); i++) {
            cmd.append(badges, PILL_TEMPLATE);
            KitPaint.pill(cmd, badges + "[" + i + "]", pills.get(i));
        }

        DetailToggle toggle = view.toggle();
        String toggleSel = root + " #DetailToggle";
        cmd.set(toggleSel + ".Visible", toggle != null);
        if (toggle != null) {
            cmd.set(toggleSel + " #ToggleLabel.TextSpans", toggle.label());
            cmd.set(toggleSel + " #ToggleBox.Background", toggle.on() ? Tone.AVAILABLE.color() : KitPaint.MUTED);
            KitPaint.bind(events, toggleSel, bindings.toggle(toggle));
        }

        KitPaint.progress(cmd, root + " #DetailProgress", view.progress());
        KitPaint.text(cmd, root + " #DetailProgressLabel", view.progressLabel());
        KitPaint.text(cmd, root + " #DetailLead", view.lead());

        String blocks = root + " #DetailBlocks";
        cmd.clear(blocks);
        for (int b = 0; b < view.blocks().size(); b++) {
            DetailBlock block = view.blocks().get(b);
            cmd.append(blocks, BLOCK_TEMPLATE);
            String blk = blocks + "[" + b + "]";
            cmd.set(blk + " #BlockLabel.TextSpans", block.label());
            KitPaint.text(cmd, blk + " #BlockCaption", block.caption());
            String lines = blk + " #Lines";
            for (int i = 0; i < block.lines().size(); i++) {
                DetailLine line = block.lines().get(i);
                cmd.append(lines, LINE_TEMPLATE);
                String sel = lines + "[" + i + "]";
                paintLine(cmd, sel, line);
                KitPaint.bind(events, sel, bindings.line(block, line));
            }
        }

        for (ActionSlot slot : ActionSlot.values()) {
            DetailAction action = view.action(slot);
            String btn = root + " " + slot.selector();
            cmd.set(btn + ".Visible", action != null);
            if (action == null) continue;
            cmd.set(btn + ".Text", action.label());
            cmd.set(btn + ".Disabled", !action.enabled());
            cmd.set(btn + ".Style.Default.Background", action.enabled() ? action.look().background() : "#1b2532");
            cmd.set(btn + ".Style.Default.LabelStyle.TextColor", action.enabled() ? action.look().text() : KitPaint.MUTED);
            if (action.tooltip() != null) cmd.set(btn + ".TooltipTextSpans", action.tooltip());
            KitPaint.text(cmd, root + " #ActionReason", action.enabled() ? null : action.reason());
        }
        KitPaint.text(cmd, root + " #DetailHint", view.hint());
    }

    /**
     * Binds the footer action slots of {@code root}: each slot sends what {@code actions} gives it
     * (a {@code null} leaves it unbound); {@code close}, when given, is sent by the page's close
     * button.
     */
    public static void bindActionsOnce(@Nonnull UIEventBuilder events, @Nonnull String root,
                                       @Nonnull Function<ActionSlot, EventData> actions,
                                       @Nullable EventData close) {
        for (ActionSlot slot : ActionSlot.values()) {
            EventData data = actions.apply(slot);
            if (data != null) {
                events.addEventBinding(CustomUIEventBindingType.Activating, root + " " + slot.selector(), data, false);
            }
        }
        KitPaint.bind(events, root + " #DetailClose", close);
    }

    private static void paintLine(@Nonnull UICommandBuilder cmd, @Nonnull String sel, @Nonnull DetailLine line) {
        KitPaint.picture(cmd, sel + " #Picture", line.picture());
        cmd.set(sel + " #Text.TextSpans", line.text());
        cmd.set(sel + " #Text.Style.TextColor", line.dimmed() ? KitPaint.MUTED : KitPaint.TEXT);
        KitPaint.text(cmd, sel + " #Value", line.value());
        KitPaint.pill(cmd, sel + " #Pill", line.pill());
        String glyph = line.tick().glyph();
        cmd.set(sel + " #Tick.Visible", glyph != null);
        if (glyph != null) {
            cmd.set(sel + " #Tick.Text", glyph);
            cmd.set(sel + " #Tick.Style.TextColor", line.tick().color());
        }
        if (line.tooltip() != null) cmd.set(sel + ".TooltipTextSpans", line.tooltip());
    }
}
