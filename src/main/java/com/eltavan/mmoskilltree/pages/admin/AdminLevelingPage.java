/*
 * An admin page that edits the leveling settings held in SkillConfig. The constructor copies the
 * current config into string edit buffers, and build renders the page from those buffers and binds
 * the dropdown, the two text fields, the Apply button and navigation. handleDataEvent stores field
 * edits in the buffers and re-sends only the milestone preview. A formula choice is written to the
 * config at once, while base XP and scale reach the config only on Apply, after parsing and a
 * positivity check. Both kinds of write set SkillService's config-changed flag.
 */
package com.eltavan.mmoskilltree.pages.admin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.function.consumer.TriConsumer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.skill.SkillService;

import javax.annotation.Nonnull;

/**
 * Admin leveling configuration panel with formula dropdown, base XP and level
 * scale fields, milestone preview (XP for levels 10/25/50/100), and an Apply
 * action that writes the changes to the in-memory config and flips
 * {@code configChanged}.
 */
public class AdminLevelingPage extends AdminSectionPage<AdminLevelingPage.LevelingEventData> {

    // Live edit buffers (pre-Apply)
    private String baseXpInput;
    /**
     * Holds only the integer part of the config multiplier, because syncFromConfig truncates it.
     * Like baseXpInput, it may hold text that does not parse.
     */
    private String scaleInput;
    private boolean useHybridFormula;

    public AdminLevelingPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, LevelingEventData.CODEC);
        syncFromConfig();
    }

    /**
     * Casting to int drops any fraction: a multiplier of 1.5 shows as "1". Apply writes back an
     * int, so the fraction is lost once the admin applies.
     */
    private void syncFromConfig() {
        SkillConfig config = SkillConfig.getInstance();
        this.baseXpInput = String.valueOf(config.getBaseXpPerLevel());
        this.scaleInput = String.valueOf((int) config.getLevelScaleMultiplier());
        this.useHybridFormula = config.isUseHybridFormula();
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder cmd,
                      UIEventBuilder events, Store<EntityStore> store) {
        cmd.append("Pages/AdminLevelingPage.ui");

        Player player = store.getComponent(ref, Player.getComponentType());
        // When requireAdmin returns false, build stops after appending the layout, so no labels,
        // values or bindings are set.
        if (!requireAdmin(player, cmd, events)) return;

        cmd.set("#PageTitle.TextSpans", Msg.tr("ui.admin.leveling_params"));
        cmd.set("#BackButton.Text", Msg.tr("ui.button.back"));
        cmd.set("#FormulaLabel.TextSpans", Msg.tr("ui.admin.formula_label"));
        cmd.set("#BaseXpLabel.TextSpans", Msg.tr("ui.admin.base_xp_label"));
        cmd.set("#ScaleLabel.TextSpans", Msg.tr("ui.admin.scale_label"));
        cmd.set("#LevelingNote.TextSpans", Msg.tr("ui.admin.leveling_note"));
        cmd.set("#LevelingDesc.TextSpans", Msg.tr("ui.admin.leveling_desc"));
        cmd.set("#ApplyLevelingBtn.Text", Msg.tr("ui.admin.save"));

        cmd.set("#BaseXpField.Value", baseXpInput);
        cmd.set("#ScaleField.Value", scaleInput);

        buildFormulaDropdown(cmd, useHybridFormula);
        cmd.set("#FormulaDesc.TextSpans", formulaDescription());
        cmd.set("#MilestonePreview.TextSpans", milestonePreview());

        // These names must match the rest of the page. "formula" and "applyLeveling" are the
        // action cases in handleDataEvent, and "@BaseXpInput" and "@ScaleInput" are the keys in
        // LevelingEventData.CODEC.
        UIUtil.bindDropdown(events, "#FormulaDropdown", "formula");
        UIUtil.bindTextField(events, "#BaseXpField", "@BaseXpInput");
        UIUtil.bindTextField(events, "#ScaleField", "@ScaleInput");
        UIUtil.bindButton(events, "#ApplyLevelingBtn", "applyLeveling");
        bindNavigation(events);
    }

    /**
     * The label array and the value array are parallel: index 0 is hybrid and index 1 is legacy.
     * The selected entry comes from the flag, not from the config.
     */
    private void buildFormulaDropdown(UICommandBuilder cmd, boolean useHybrid) {
        String lang = lang();
        UIUtil.populate(cmd, "#FormulaDropdown",
                new String[]{Messages.getForLang(lang, "ui.admin.formula.hybrid"),
                             Messages.getForLang(lang, "ui.admin.formula.legacy")},
                new String[]{"hybrid", "legacy"},
                useHybrid ? "hybrid" : "legacy");
    }

    @Nonnull
    private Message formulaDescription() {
        return useHybridFormula
            ? Msg.tr("ui.admin.formula_desc.hybrid")
            : Msg.tr("ui.admin.formula_desc.legacy");
    }

    @Nonnull
    private Message milestonePreview() {
        // Built from the edit buffers, so it previews values that have not been applied yet. It
        // does not check that the numbers are positive; only Apply does.
        Integer xp = tryParseInt(baseXpInput);
        Integer scale = tryParseInt(scaleInput);
        if (xp == null || scale == null) return Msg.tr("ui.admin.status.invalid_numbers");
        return Msg.tr("ui.admin.milestone_preview",
            formatXp(calculateXpForLevel(10, xp, scale, useHybridFormula)),
            formatXp(calculateXpForLevel(25, xp, scale, useHybridFormula)),
            formatXp(calculateXpForLevel(50, xp, scale, useHybridFormula)),
            formatXp(calculateXpForLevel(100, xp, scale, useHybridFormula)));
    }

    /**
     * Returns the total XP needed to reach a level, and 0 for level 1 or below. Legacy example
     * with base 100, scale 2, level 10: 100*2*10*9/2 = 9000. Hybrid example with base 100, scale
     * 1, level 2: the loop adds floor(1 + 2^(1/7)) = 2. That gives 2/4 = 0, plus 100*2*1/2 = 100,
     * so the result is 100.
     */
    private static long calculateXpForLevel(int level, int baseXp, int scale, boolean hybrid) {
        if (level <= 1) return 0L;
        if (hybrid) {
            long osrsComponent = 0;
            for (int n = 1; n < level; n++) {
                osrsComponent += (long) Math.floor(n + scale * Math.pow(2, n / 7.0));
            }
            // Integer division truncates, so sums below 4 add nothing.
            osrsComponent = osrsComponent / 4;
            // The cast comes before the multiplication, so the product is computed in long.
            long quadraticComponent = (long) baseXp * level * (level - 1) / 2;
            return osrsComponent + quadraticComponent;
        } else {
            return (long) (baseXp * scale * level * (level - 1) / 2.0);
        }
    }

    private static String formatXp(long xp) {
        return NumberFormatter.compact(xp, 1000L);
    }

    /**
     * Sends a partial update that replaces only the preview text and leaves the rest of the page
     * as it is.
     */
    private void pushPreview() {
        UICommandBuilder cmd = new UICommandBuilder();
        cmd.set("#MilestonePreview.TextSpans", milestonePreview());
        sendUpdate(cmd, new UIEventBuilder(), false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                 @Nonnull LevelingEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // Without a Player component, the event is acknowledged and ignored.
        if (player == null) { answer(); return; }

        // Field edits are handled first and return early. They change only the buffers, never the
        // config, so no admin recheck is needed here. When an event carries several fields,
        // baseXpInput wins, then scaleInput, then action.
        if (data.baseXpInput != null) { this.baseXpInput = data.baseXpInput; pushPreview(); return; }
        if (data.scaleInput != null) { this.scaleInput = data.scaleInput; pushPreview(); return; }

        if (data.action != null && !data.action.isEmpty()) {
            // Navigation is handled before the admin recheck, so it works without one. Every
            // action below it writes to the config only after recheckAdmin succeeds.
            if (handleNavigation(ref, store, player, data.action)) return;
            if (!recheckAdmin(player)) return;

            SkillConfig config = SkillConfig.getInstance();
            switch (data.action) {
                // Any dropdown value other than "hybrid" selects legacy. The preview is refreshed
                // here because the formula change alters every milestone.
                case "formula" -> {
                    if (data.dropdownValue != null) {
                        boolean useHybrid = "hybrid".equals(data.dropdownValue);
                        this.useHybridFormula = useHybrid;
                        config.setUseHybridFormula(useHybrid);
                        SkillService.setConfigChanged(true);

                        UICommandBuilder cmd = new UICommandBuilder();
                        cmd.set("#FormulaDesc.TextSpans", formulaDescription());
                        cmd.set("#MilestonePreview.TextSpans", milestonePreview());
                        pushStatus(cmd, Msg.tr("ui.admin.status.formula_changed",
                                Msg.tr(useHybrid ? "ui.admin.formula.hybrid" : "ui.admin.formula.legacy")), false);
                    } else answer();
                }
                // The preview is refreshed on all three outcomes. "abc" fails parsing, and "0"
                // parses but fails the positivity check. On both failures the status is pushed
                // with true, and nothing is written to the config.
                case "applyLeveling" -> {
                    UICommandBuilder cmd = new UICommandBuilder();
                    cmd.set("#MilestonePreview.TextSpans", milestonePreview());

                    Integer xp = tryParseInt(baseXpInput);
                    Integer scale = tryParseInt(scaleInput);
                    if (xp == null || scale == null) {
                        pushStatus(cmd, Msg.tr("ui.admin.status.invalid_integers"), true);
                    } else if (xp <= 0 || scale <= 0) {
                        pushStatus(cmd, Msg.tr("ui.admin.status.values_positive"), true);
                    } else {
                        config.setBaseXpPerLevel(xp);
                        // The scale is stored as a whole number, matching the truncated value that
                        // syncFromConfig shows.
                        config.setLevelScaleMultiplier(scale.intValue());
                        SkillService.setConfigChanged(true);
                        pushStatus(cmd, Msg.tr("ui.admin.status.leveling_saved", xp, scale), false);
                    }
                }
                default -> answer();
            }
        } else {
            answer();
        }
    }

    /**
     * The payload decoded from one UI event. Fields the event does not carry stay null, which is
     * how handleDataEvent decides what happened.
     */
    public static class LevelingEventData {
        public String action;
        public String dropdownValue;
        public String baseXpInput;
        public String scaleInput;
        /**
         * "Action" carries the bound action name. The "@"-prefixed keys carry the current dropdown
         * value and text field contents, under the same names passed to bindTextField in build.
         */
        public static final BuilderCodec<LevelingEventData> CODEC =
            BuilderCodec.<LevelingEventData>builder(LevelingEventData.class, LevelingEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING),
                        (TriConsumer<LevelingEventData, String, ExtraInfo>) (d, v, info) -> d.action = v,
                        (d, info) -> d.action).add()
                .append(new KeyedCodec<>("@DropdownValue", Codec.STRING),
                        (TriConsumer<LevelingEventData, String, ExtraInfo>) (d, v, info) -> d.dropdownValue = v,
                        (d, info) -> d.dropdownValue).add()
                .append(new KeyedCodec<>("@BaseXpInput", Codec.STRING),
                        (TriConsumer<LevelingEventData, String, ExtraInfo>) (d, v, info) -> d.baseXpInput = v,
                        (d, info) -> d.baseXpInput).add()
                .append(new KeyedCodec<>("@ScaleInput", Codec.STRING),
                        (TriConsumer<LevelingEventData, String, ExtraInfo>) (d, v, info) -> d.scaleInput = v,
                        (d, info) -> d.scaleInput).add()
                .build();
    }
}
