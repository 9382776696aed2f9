/*
 * Builds and drives a server-side UI page that shows how a player's stat totals are assembled from
 * skill-tree and mastery sources, filtered by one skill or all skills. Each build call reads the
 * player's SkillComponent, writes UI commands for a skill dropdown, a left rail of stat totals and
 * a right detail panel, and binds button events. Two mutable fields, skillId and statKey, hold the
 * current filter; handleDataEvent changes them from client events and then reopens this same
 * instance so the next build reflects the new selection. The page can also navigate to the XP,
 * skill tree and mastery pages.
 */
package com.eltavan.mmoskilltree.pages.skill;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.function.consumer.TriConsumer;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.MessageUtil;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.mastery.MasteryTrack;
import com.eltavan.mmoskilltree.pages.render.CappedStatText;
import com.eltavan.mmoskilltree.pages.render.StatValueText;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.reward.StatSourceAggregator;
import com.eltavan.mmoskilltree.reward.StatSourceAggregator.StatKey;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stat source breakdown page.
 * Shows per-stat totals and the sources contributing to them, filterable by skill.
 */
public class StatBreakdownPage extends InteractiveCustomUIPage<StatBreakdownPage.BreakdownEventData> {

    private static final String SOURCE_ROW_TEMPLATE = "Pages/StatBreakdownRow.ui";
    private static final String SUMMARY_ROW_TEMPLATE = "Pages/StatSummaryRow.ui";
    private static final String SECTION_HEADER_TEMPLATE = "Pages/StatSourceSectionHeader.ui";
    /**
     * Sentinel skill id meaning "no skill filter"; it is kept as-is, while every real skill id is
     * upper-cased with Locale.ROOT so comparisons stay stable.
     */
    public static final String SKILL_ALL = "*";

    private static final String SELECTED_BG = "#2a4a3a";
    private static final String SELECTED_FG = "#4aff7f";

    private static final String ORIGIN_TREE_COLOR = "#4a9eff";
    private static final String ORIGIN_MASTERY_COLOR = "#c08aff";

    private static final String TOTAL_POSITIVE = "#4aff7f";
    private static final String TOTAL_ZERO = "#6a7a8e";
    private static final String TOTAL_NEGATIVE = "#ff7f7f";

    private static final String SCOPE_ALL_COLOR = "#8ad99a";
    private static final String SCOPE_RESTRICTED_COLOR = "#e0a25a";
    private static final String SCOPE_NEUTRAL_COLOR = "#96a9be";

    @Nonnull
    private String skillId;
    @Nullable
    private StatKey statKey;
    /**
     * True only for the no-argument-filter constructor; build consumes it once so the held
     * weapon's skill becomes the initial filter without overriding later user choices.
     */
    private boolean applyHeldWeaponDefault;

    /**
     * Default entry point: all skills and all stats, with the held-weapon skill substituted on
     * first build if it resolves to a known non-unarmed skill.
     */
    public StatBreakdownPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, BreakdownEventData.CODEC);
        this.skillId = SKILL_ALL;
        this.statKey = null;
        this.applyHeldWeaponDefault = true;
    }

    /**
     * Opens with an explicit filter, so the held-weapon default is disabled; a statKey of null
     * selects the all-stats view.
     */
    public StatBreakdownPage(@Nonnull PlayerRef playerRef, @Nonnull String skillId, @Nullable StatKey statKey) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, BreakdownEventData.CODEC);
        this.skillId = SKILL_ALL.equals(skillId) ? SKILL_ALL : skillId.toUpperCase(Locale.ROOT);
        this.statKey = statKey;
        this.applyHeldWeaponDefault = false;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        ThemeRetint.appendThemed(cmd, "Pages/StatBreakdownPage.ui", ThemeRetint.frame());

        // A player without a SkillComponent still gets a page, rendered from an empty component
        // rather than aborting.
        SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
        if (skills == null) skills = new SkillComponent();

        if (applyHeldWeaponDefault) {
            // Cleared before resolving so that rebuilds triggered by refresh keep whatever skill
            // the user has since picked.
            applyHeldWeaponDefault = false;
            CombatWeaponUtil.CombatSkillResult r = CombatWeaponUtil.resolveCombatSkill(store, ref);
            String held = r.getSkillId();
            // UNARMED and ids the registry does not know leave the filter at "*"; for example a
            // held sword resolving to a registered skill switches the view to that skill.
            if (!"UNARMED".equals(held) && SkillRegistry.getInstance().isKnownSkill(held)) {
                skillId = held.toUpperCase(Locale.ROOT);
            }
        }

        HeldItemStatPanel.render(cmd, events, store, ref, skills, "#HeldItemSlot", false);

        Message titleText = statKey == null
            ? Msg.tr("ui.statsource.detail.title_all")
            : Msg.tr("ui.statsource.title", Msg.tr(statKey.labelKey()));
        cmd.set("#DetailTitle.TextSpans", titleText);
        cmd.set("#SkillLabel.TextSpans", Msg.tr("ui.statsource.skill_label"));
        cmd.set("#StatRailHeader.TextSpans", Msg.tr("ui.statsource.rail.header"));
        cmd.set("#BackButton.Text", Msg.tr("ui.statsource.btn.back"));
        cmd.set("#TreeButton.Text", Msg.tr("ui.statsource.btn.tree"));
        cmd.set("#MasteryButton.Text", Msg.tr("ui.statsource.btn.mastery"));

        events.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton",
            EventData.of("Action", "back"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#TreeButton",
            EventData.of("Action", "tree"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#MasteryButton",
            EventData.of("Action", "mastery"));

        // The tree and mastery buttons only make sense for a concrete skill; mastery additionally
        // needs the mastery feature available and at least one track for this skill, matching the
        // checks in handleDataEvent.
        boolean realSkill = !SKILL_ALL.equals(skillId);
        cmd.set("#TreeButton.Visible", realSkill);
        boolean hasMastery = realSkill
                && MasteryConfig.getInstance().isAvailable()
                && MasteryConfig.getInstance().getFirstTrackForSkill(skillId) != null;
        cmd.set("#MasteryButton.Visible", hasMastery);

        // Show numeric total in title strip (per-skill when a skill is selected).
        if (statKey != null) {
            // Uses the effective skill, so with skillId "*" the aggregator receives null and the
            // strip shows the overall total, while a selected skill shows only that skill's share.
            double total = StatSourceAggregator.sum(skills, statKey, effectiveSkillId());
            cmd.set("#TotalValue.Visible", true);
            cmd.set("#TotalValue.TextSpans", CappedStatText.of(total, statKey));
            cmd.set("#TotalValue.Style.TextColor", totalColor(total));
        }

        buildSkillFilterDropdown(cmd, events, skills);
        buildStatRail(cmd, events, skills);
        buildDetailPanel(cmd, skills);
    }

    // ------------------------------------------------------------------
    // Skill filter dropdown ("All skills" + per-stat total + one entry per known skill)
    // ------------------------------------------------------------------

    private void buildSkillFilterDropdown(@Nonnull UICommandBuilder cmd,
                                          @Nonnull UIEventBuilder events,
                                          @Nonnull SkillComponent skills) {
        // Entry 0 is always the "*" option, so both arrays are one longer than the registry list;
        // with three registered skills they hold four entries and skill i sits at index i + 1.
        List<String> ids = SkillRegistry.getInstance().allSkillIds();
        String[] labels = new String[ids.size() + 1];
        String[] values = new String[ids.size() + 1];

        // Each label embeds its own total for the selected stat, so the dropdown previews every
        // skill's contribution regardless of which skill is currently selected.
        labels[0] = flatten(appendTotal(Msg.tr("ui.statsource.skill.all"),
            statKey != null ? StatSourceAggregator.sum(skills, statKey, null) : null));
        values[0] = SKILL_ALL;
        for (int i = 0; i < ids.size(); i++) {
            String sid = ids.get(i);
            labels[i + 1] = flatten(appendTotal(Messages.skillNameMsg(sid),
                statKey != null ? StatSourceAggregator.sum(skills, statKey, sid) : null));
            values[i + 1] = sid;
        }

        // The current skillId is passed as the selected value, which is why skillId must use the
        // same upper-cased form as the registry ids.
        UIUtil.populate(cmd, "#SkillFilterDropdown", labels, values, skillId);
        UIUtil.bindDropdown(events, "#SkillFilterDropdown", "selectSkill");
    }

    @Nonnull
    private Message appendTotal(@Nonnull Message name, @Nullable Double total) {
        if (total == null || statKey == null) return name;
        return Msg.join(name, Msg.raw("  "), Msg.raw(CappedStatText.plain(total, statKey)));
    }

    /** Flatten a Message to a plain string for the dropdown (which takes String[] labels). */
    @Nonnull
    private static String flatten(@Nonnull Message msg) {
        // The dropdown only accepts plain strings, so styled Message content is flattened; a null
        // result becomes an empty label.
        String s = MessageUtil.formatMessageToPlainString(msg.getFormattedMessage());
        return s != null ? s : "";
    }

    // ------------------------------------------------------------------
    // Left rail — "All stats" row plus one summary row per stat
    // ------------------------------------------------------------------

    private void buildStatRail(@Nonnull UICommandBuilder cmd,
                               @Nonnull UIEventBuilder events,
                               @Nonnull SkillComponent skills) {
        // Row indexes are derived from append order: slot 0 is "All stats" and each StatKey
        // follows in enum order, so the selector "#StatList[n]" must advance exactly once per
        // appended row.
        int slot = 0;

        String effSkill = effectiveSkillId();

        // The all-stats row has no value column (null text and color) and sends "*" as its
        // selector, which handleDataEvent maps back to a null statKey.
        appendSummaryRow(cmd, events, slot++,
            Msg.tr("ui.statsource.stat.all"), null, null,
            statKey == null, "*");

        boolean isAllSkillView = SKILL_ALL.equals(skillId);
        for (StatKey k : StatKey.values()) {
            double t = StatSourceAggregator.sum(skills, k, effSkill);
            Message name = Msg.tr(k.labelKey());
            // In "All Skills" view, per-skill stats with a zero total display "-"
            // instead of a number. Specific-skill view is unaffected.
            boolean dashOut = isAllSkillView && k.isPerSkill() && t == 0;
            Message totalText = dashOut
                ? Msg.raw("-")
                : CappedStatText.of(t, k);
            appendSummaryRow(cmd, events, slot++, name, totalText, totalColor(t),
                k == statKey, k.name());
        }
    }

    /**
     * Appends one summary row, fills it through an index-based selector, highlights it when active
     * and binds its button to send selectStat with the given selector string.
     */
    private void appendSummaryRow(@Nonnull UICommandBuilder cmd,
                                  @Nonnull UIEventBuilder events,
                                  int index,
                                  @Nonnull Message statText,
                                  @Nullable Message totalText,
                                  @Nullable String totalColor,
                                  boolean active,
                                  @Nonnull String statSelector) {
        cmd.append("#StatList", SUMMARY_ROW_TEMPLATE);
        String sel = "#StatList[" + index + "]";
        cmd.set(sel + " #RowBtn.Text", statText);
        if (totalText != null) {
            cmd.set(sel + " #RowValue.TextSpans", totalText);
            // A value without an explicit color falls back to the zero grey.
            cmd.set(sel + " #RowValue.Style.TextColor", totalColor != null ? totalColor : TOTAL_ZERO);
        }
        if (active) {
            cmd.set(sel + " #RowBtn.Style.Default.Background", SELECTED_BG);
            cmd.set(sel + " #RowBtn.Style.Default.LabelStyle.TextColor", SELECTED_FG);
        }
        events.addEventBinding(CustomUIEventBindingType.Activating, sel + " #RowBtn",
            EventData.of("Action", "selectStat")
                .append("StatKey", statSelector));
    }

    // ------------------------------------------------------------------
    // Right panel — detail (single-stat) or grouped (all-stats)
    // ------------------------------------------------------------------

    private void buildDetailPanel(@Nonnull UICommandBuilder cmd, @Nonnull SkillComponent skills) {
        String effSkill = effectiveSkillId();

        if (statKey != null) {
            Message panelTitle = Msg.tr("ui.statsource.title", Msg.tr(statKey.labelKey()));
            cmd.set("#DetailPanelTitle.TextSpans", panelTitle);

            List<StatSourceAggregator.StatSource> sources =
                StatSourceAggregator.collect(skills, statKey, effSkill);

            // The early return skips the source loop, leaving only the empty message visible in
            // the list area.
            if (sources.isEmpty()) {
                cmd.set("#EmptyMessage.Visible", true);
                cmd.set("#EmptyMessage.TextSpans", emptyMessageFor(statKey));
                return;
            }

            int idx = 0;
            for (StatSourceAggregator.StatSource src : sources) {
                appendSourceRow(cmd, idx++, src, skills, statKey);
            }
            return;
        }

        cmd.set("#DetailPanelTitle.TextSpans", Msg.tr("ui.statsource.detail.title_all"));
        boolean anyShown = false;
        // Section headers and source rows are appended to the same #DetailList, so they share one
        // running index; a stat with two sources takes indexes 0 to 2, and the next section header
        // starts at 3.
        int idx = 0;
        for (StatKey k : StatKey.values()) {
            List<StatSourceAggregator.StatSource> sources =
                StatSourceAggregator.collect(skills, k, effSkill);
            // Stats with no sources produce no header at all, so the empty message appears only
            // when every stat was skipped.
            if (sources.isEmpty()) continue;
            anyShown = true;

            double sectionTotal = 0.0;
            // The section total is summed locally from the listed sources rather than taken from
            // the aggregator's sum.
            for (StatSourceAggregator.StatSource s : sources) sectionTotal += s.value();

            cmd.append("#DetailList", SECTION_HEADER_TEMPLATE);
            String hSel = "#DetailList[" + idx++ + "]";
            cmd.set(hSel + " #SectionName.TextSpans", Msg.tr(k.labelKey()));
            cmd.set(hSel + " #SectionTotal.TextSpans", CappedStatText.of(sectionTotal, k));
            cmd.set(hSel + " #SectionTotal.Style.TextColor", totalColor(sectionTotal));

            for (StatSourceAggregator.StatSource src : sources) {
                appendSourceRow(cmd, idx++, src, skills, k);
            }
        }

        if (!anyShown) {
            cmd.set("#EmptyMessage.Visible", true);
            cmd.set("#EmptyMessage.TextSpans", emptyMessageFor(null));
        }
    }

    @Nonnull
    private Message emptyMessageFor(@Nullable StatKey k) {
        if (SKILL_ALL.equals(skillId)) {
            return k != null
                ? Msg.tr("ui.statsource.empty.all_universal_stat", Msg.tr(k.labelKey()))
                : Msg.tr("ui.statsource.empty.all_universal");
        }
        return Msg.tr("ui.statsource.empty", Messages.skillNameMsg(skillId));
    }

    /**
     * Renders one contribution row: an origin badge colored by tree or mastery, the source label,
     * an optional context line and the signed value formatted for the row's stat.
     */
    private void appendSourceRow(@Nonnull UICommandBuilder cmd,
                                 int index,
                                 @Nonnull StatSourceAggregator.StatSource src,
                                 @Nonnull SkillComponent skills,
                                 @Nonnull StatKey key) {
        cmd.append("#DetailList", SOURCE_ROW_TEMPLATE);
        String sel = "#DetailList[" + index + "]";

        // Any origin other than SKILL_TREE is labelled and colored as mastery.
        Message originText = Msg.tr(src.origin() == StatSourceAggregator.Origin.SKILL_TREE
            ? "ui.statsource.origin.skill_tree"
            : "ui.statsource.origin.mastery");
        cmd.set(sel + " #OriginBadge.TextSpans", originText);
        cmd.set(sel + " #OriginBadge.Style.TextColor",
            src.origin() == StatSourceAggregator.Origin.SKILL_TREE
                ? ORIGIN_TREE_COLOR : ORIGIN_MASTERY_COLOR);
        cmd.set(sel + " #SourceLabel.TextSpans", Msg.raw(src.label()));

        if (src.context() != null && !src.context().isEmpty()) {
            cmd.set(sel + " #SourceContext.Visible", true);
            cmd.set(sel + " #SourceContext.TextSpans", Msg.raw(src.context()));
            String ctx = src.context();
            // The context text is matched against the English all-combat label, so the tint check
            // only recognises the "scope: " wording in that form.
            String allCombatLabel = Messages.getForLang("en", "ui.statsource.scope.all_combat");
            String tint;
            // Three tints: a context containing "scope: " followed by the all-combat label is
            // green, any other "scope: " is orange, and a context without a scope marker is
            // neutral blue-grey.
            if (ctx.contains("scope: " + allCombatLabel)) tint = SCOPE_ALL_COLOR;
            else if (ctx.contains("scope: ")) tint = SCOPE_RESTRICTED_COLOR;
            else tint = SCOPE_NEUTRAL_COLOR;
            cmd.set(sel + " #SourceContext.Style.TextColor", tint);
        }

        cmd.set(sel + " #ContribValue.TextSpans", StatValueText.signed(src.value(), key));
    }

    @Nullable
    private String effectiveSkillId() {
        // Translates the "*" sentinel into null for the aggregator; any concrete skill id passes
        // through unchanged.
        return SKILL_ALL.equals(skillId) ? null : skillId;
    }

    @Nonnull
    private static String totalColor(double total) {
        // Sign decides the color; 0.0 and -0.0 both fail the two comparisons and get the zero
        // grey.
        if (total > 0) return TOTAL_POSITIVE;
        if (total < 0) return TOTAL_NEGATIVE;
        return TOTAL_ZERO;
    }

    // ------------------------------------------------------------------
    // Event handling
    // ------------------------------------------------------------------

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull BreakdownEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // Events from entities without a Player component, or with no action, are ignored.
        if (player == null || data.action == null) return;

        switch (data.action) {
            case "close":
                // Closes the custom page entirely rather than returning to another page.
                player.getPageManager().setPage(ref, store, Page.None);
                break;
            case "back":
                player.getPageManager().openCustomPage(ref, store,
                    new ViewXpPage(playerRef));
                break;
            case "tree":
                // Tree and mastery actions are no-ops in the all-skills view, since neither page
                // can be opened without a concrete skill.
                if (!SKILL_ALL.equals(skillId)) {
                    player.getPageManager().openCustomPage(ref, store,
                        new SkillTreePage(playerRef, skillId));
                }
                break;
            case "mastery":
                if (!SKILL_ALL.equals(skillId)) {
                    // The first mastery track for the skill is opened; if the skill has none,
                    // nothing happens.
                    MasteryTrack track = MasteryConfig.getInstance().getFirstTrackForSkill(skillId);
                    if (track != null) {
                        player.getPageManager().openCustomPage(ref, store,
                            new MasteryPage(playerRef, track.id));
                    }
                }
                break;
            case "selectStat":
                // An empty, missing or "*" selector clears the stat filter; anything else is
                // parsed by StatKey.fromString.
                if (data.statKey != null && !data.statKey.isEmpty() && !"*".equals(data.statKey)) {
                    statKey = StatKey.fromString(data.statKey);
                } else {
                    statKey = null;
                }
                refresh(ref, store, player);
                break;
            case "selectSkill": {
                // Dropdown sends @DropdownValue; falls back to SkillId when it is absent.
                String picked = (data.dropdownValue != null && !data.dropdownValue.isEmpty())
                    ? data.dropdownValue : data.skillId;
                if (picked != null && !picked.isEmpty()) {
                    // Normalised the same way as the constructor so the dropdown selection and
                    // registry lookups match.
                    skillId = SKILL_ALL.equals(picked) ? SKILL_ALL : picked.toUpperCase(Locale.ROOT);
                    refresh(ref, store, player);
                }
                break;
            }
            case "selectHeldSkill":
                // Carries the skill id in SkillId rather than the dropdown value, with the same
                // "*" handling and upper-casing.
                if (data.skillId != null && !data.skillId.isEmpty()) {
                    skillId = SKILL_ALL.equals(data.skillId) ? SKILL_ALL : data.skillId.toUpperCase(Locale.ROOT);
                    refresh(ref, store, player);
                }
                break;
        }
    }

    private void refresh(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                         @Nonnull Player player) {
        // Opens this same instance again, so the updated skillId and statKey fields are kept
        // instead of starting from a new page's defaults.
        player.getPageManager().openCustomPage(ref, store, this);
    }

    /**
     * Decoded payload of every client event on this page; the keys match the EventData entries
     * bound in build and appendSummaryRow.
     */
    public static class BreakdownEventData {
        /**
         * Defaults to the empty string, which matches no case in handleDataEvent.
         */
        public String action = "";
        @Nullable
        public String statKey;
        @Nullable
        public String skillId;
        @Nullable
        public String dropdownValue;

        public static final BuilderCodec<BreakdownEventData> CODEC;

        static {
            BuilderCodec.Builder<BreakdownEventData> b =
                BuilderCodec.builder(BreakdownEventData.class, BreakdownEventData::new);
            b.append(new KeyedCodec<>("Action", Codec.STRING),
                (target, value, info) -> target.action = value, (c, info) -> c.action).add();
            b.append(new KeyedCodec<>("StatKey", Codec.STRING),
                (target, value, info) -> target.statKey = value, (c, info) -> c.statKey).add();
            b.append(new KeyedCodec<>("SkillId", Codec.STRING),
                (target, value, info) -> target.skillId = value, (c, info) -> c.skillId).add();
            // The "@DropdownValue" key is the value the dropdown binding reports; handleDataEvent
            // prefers it over SkillId for selectSkill.
            b.append(new KeyedCodec<>("@DropdownValue", Codec.STRING),
                (target, value, info) -> target.dropdownValue = value, (c, info) -> c.dropdownValue).add();
            CODEC = b.build();
        }
    }
}
