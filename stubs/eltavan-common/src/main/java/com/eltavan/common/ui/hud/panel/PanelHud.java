// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.hud.panel;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.ui.hud.HudPosition;
import com.eltavan.common.ui.hud.KeyedCustomHud;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/** One player's bar panel: a row per recently moved bar, sorted by the rows' order. */
final class PanelHud extends KeyedCustomHud {

    static final String DOCUMENT = "Hud/ZigHudPanel.ui";
    static final String ROOT = "#ZigHudPanel";
    static final String ROWS = ROOT + " #Rows";
    static final String ROW_TEMPLATE = "Hud/ZigHudPanelRow.ui";
    static final int WIDTH = 260;
    static final int ROW_HEIGHT = 34;

    /** One row's state: its last reading and display, and the amount gained while it stayed up. */
    private static final class Row {
        HudBarReading reading;
        HudRowDisplay display;
        long gained;
        long movedAt;
    }

    private final Map<String, Row> rows = new LinkedHashMap<>();

    PanelHud(@Nonnull PlayerRef playerRef) {
        super(playerRef, HudPanels.KEY);
    }

    @Nonnull
    @Override
    protected String rootSelector() {
        return ROOT;
    }

    @Override
    protected int panelWidth() {
        return WIDTH;
    }

    @Override
    protected int panelHeight() {
        return ROW_HEIGHT * HudPanels.MAX_ROWS;
    }

    @Override
    protected long updateIntervalMs() {
        return 0L;
    }

    @Nonnull
    @Override
    protected HudPosition configuredPosition() {
        return HudPanels.position();
    }

    @Override
    protected void build(@Nonnull UICommandBuilder commandBuilder) {
        commandBuilder.append(DOCUMENT);
        applyConfiguredPosition(commandBuilder);
        commandBuilder.set(ROOT + ".Visible", false);
    }

    /** Records a move and repaints the panel. */
    synchronized void move(@Nonnull String key, long gained, @Nonnull HudBarReading reading,
                           @Nonnull HudRowDisplay display) {
        long now = System.currentTimeMillis();
        dropFaded(now);
        Row row = rows.computeIfAbsent(key, k -> new Row());
        row.reading = reading;
        row.display = display;
        row.gained += Math.max(0L, gained);
        row.movedAt = now;
        if (!acquirePush(false)) return;
        UICommandBuilder cmd = new UICommandBuilder();
        paint(cmd);
        update(false, cmd);
    }

    /** Rows that are not held fade once they have not moved for the linger time. */
    private void dropFaded(long now) {
        rows.values().removeIf(r -> !r.display.holding() && now - r.movedAt > HudPanels.LINGER_MS);
    }

    private void paint(@Nonnull UICommandBuilder cmd) {
        List<Row> live = new ArrayList<>(rows.values());
        live.sort(Comparator.comparingInt(r -> r.display.order()));
        if (live.size() > HudPanels.MAX_ROWS) live = live.subList(0, HudPanels.MAX_ROWS);
        cmd.set(ROOT + ".Visible", HudPanels.isEnabled() && !live.isEmpty());
        cmd.clear(ROWS);
        for (int i = 0; i < live.size(); i++) {
            Row r = live.get(i);
            cmd.append(ROWS, ROW_TEMPLATE);
            String sel = ROWS + "[" + i + "]";
            HudRowDisplay d = r.display;
            cmd.set(sel + " #Name.TextSpans", d.name());
            String item = d.icon().itemId();
            boolean hasItem = item != null && !item.isEmpty();
            cmd.set(sel + " #Icon.Visible", hasItem);
            if (hasItem) cmd.set(sel + " #Icon.Slots", List.of(new ItemGridSlot(new ItemStack(item, 1))));
            cmd.set(sel + " #Bar.Value", r.reading.fraction());
            cmd.set(sel + " #BarFill.Background", d.color());
            cmd.set(sel + " #From.Visible", d.from() != null);
            if (d.from() != null) cmd.set(sel + " #From.TextSpans", d.from());
            cmd.set(sel + " #To.Visible", d.to() != null);
            if (d.to() != null) cmd.set(sel + " #To.TextSpans", d.to());
            cmd.set(sel + " #Gained.Visible", r.gained > 0);
            if (r.gained > 0) cmd.set(sel + " #Gained.TextSpans", Message.raw("+" + r.gained));
        }
    }
}
