/*
 * Turns the per-session XP totals into rows for the station summary page. `rows` looks up the
 * session's accumulator by the context's session id and builds one row per skill. The rows follow
 * the order in which each skill first received base XP, since the accumulator keys its base map in
 * a LinkedHashMap. Each row reads the skill's base sum, granted total, last tool scale and factor
 * averages. `decorate` only retints the external panel and keeps no state.
 */
package com.eltavan.mmoskilltree.integration.stations;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.ui.rows.SummaryRow;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.pages.render.RewardIconResolver;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.skill.XpAwardBreakdown;
import com.eltavan.rpgstations.api.SummaryContext;
import com.eltavan.rpgstations.api.SummaryDecorateContext;
import com.eltavan.rpgstations.api.SummaryEnricher;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Reports XP granted by {@code mmoskilltree:skill_xp} placements on the station summary page,
 * reading the per-session {@link StationXpAccumulator}.
 *
 * <p>Each skill renders one row: headline {@code "<SkillName> <total XP>"} and a detail line
 * {@code "<base> x <tool> x <factors...>"}, where the tool scale is shown only when not neutral
 * and the remaining factors are the cycle-averaged ones {@link XpAwardBreakdown#visibleFactors}
 * keeps.
 *
 * <p>Returns an empty list when nothing was accumulated.
 */
final class StationSummaryEnricher implements SummaryEnricher {

    /**
     * Color.decode parses these hex strings once when the class loads, so a malformed string would
     * throw during class initialization.
     */
    private static final Color XP_AMOUNT_COLOR = Color.decode("#8ad7ff");
    private static final Color XP_BREAKDOWN_COLOR = Color.decode("#9fb0c4");
    private static final Color XP_TOOL_COLOR = Color.decode("#e0b46a");
    private static final Color XP_GEAR_COLOR = Color.decode("#7ecfc0");
    private static final Color XP_BOOST_COLOR = Color.decode("#8fd18a");
    private static final Color XP_RESTED_COLOR = Color.decode("#b9a3e3");

    @Nonnull
    @Override
    public List<SummaryRow> rows(@Nonnull SummaryContext ctx) {
        // peek never creates an accumulator, so rendering a session with no XP leaves the shared
        // session map unchanged.
        StationXpAccumulator acc = StationXpAccumulators.peek(ctx.sessionId());
        if (acc == null || acc.isEmpty()) return List.of();
        List<SummaryRow> rows = new ArrayList<>(acc.skillIds().size());
        for (String skillId : acc.skillIds()) {
            rows.add(buildSkillXpRow(skillId, acc));
        }
        return rows;
    }

    @Override
    public void decorate(@Nonnull SummaryDecorateContext ctx) {
        ThemeRetint.retintExternalPanel(ctx.commandBuilder(), ctx.rootSelector());
    }

    @Nonnull
    private static SummaryRow buildSkillXpRow(@Nonnull String skillId, @Nonnull StationXpAccumulator acc) {
        // The icon may be null; it is replaced by an empty string when the row is built.
        String icon = RewardIconResolver.iconForSkill(skillId);
        double base = acc.base(skillId);
        long awarded = acc.awarded(skillId);
        // This is the last recorded scale, not an average, and it is 1.0 when no scale was ever
        // recorded.
        double scale = acc.scale(skillId);
        Map<String, Double> factorAverages = acc.factorAverages(skillId);

        Message name = Messages.skillNameMsg(skillId).bold(true);
        Message amount = Msg.tr("ui.station.summary.xp_amount", NumberFormatter.grouped(awarded))
            .color(XP_AMOUNT_COLOR).bold(true);

        List<Message> segments = new ArrayList<>();
        segments.add(Msg.tr("ui.station.summary.xp_factor_base", NumberFormatter.decimal(base))
            .color(XP_BREAKDOWN_COLOR));
        // A neutral tool scale is left out, so a plain award reads only as its base and factors.
        if (!XpAwardBreakdown.isNeutral(scale)) {
            segments.add(Msg.tr("ui.station.summary.xp_factor_tool", NumberFormatter.decimal(scale))
                .color(XP_TOOL_COLOR));
        }
        // factorAverages is an empty map when no cycle factors were recorded, so only base and
        // tool segments can appear.
        for (XpAwardBreakdown.Factor f : XpAwardBreakdown.visibleFactors(base, awarded, factorAverages)) {
            Message labeled = Msg.tr("ui.station.summary.factor." + f.getId(),
                NumberFormatter.decimal(f.getMultiplier()));
            segments.add(labeled.color(colorForFactor(f.getId())));
        }
        // The segments are folded left with a colored " x " separator, so [base, tool, bonus]
        // becomes "base x tool x bonus". The result is never null because the base segment is
        // always added first.
        Message breakdown = null;
        for (Message seg : segments) {
            breakdown = breakdown == null ? seg
                : Msg.cat(breakdown, Msg.raw(" x ").color(XP_BREAKDOWN_COLOR), seg);
        }
        Message text = Msg.cat(name, Msg.raw(" "), amount);
        return new SummaryRow(icon != null ? icon : "", text, breakdown, SummaryRow.Kind.PROGRESS);
    }

    /**
     * Factor ids not listed here share the neutral breakdown color.
     */
    private static Color colorForFactor(@Nonnull String factorId) {
        return switch (factorId) {
            case "bonus" -> XP_GEAR_COLOR;
            case "boost" -> XP_BOOST_COLOR;
            case "rested" -> XP_RESTED_COLOR;
            default -> XP_BREAKDOWN_COLOR;
        };
    }

}
