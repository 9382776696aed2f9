package com.eltavan.mmoskilltree.pages.settings;

import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.objectives.title.page.TitlePickerDeps;
import com.eltavan.common.objectives.title.page.TitlePickerPages;
import com.eltavan.common.settings.page.SettingsOption;
import com.eltavan.common.settings.page.SettingsRow;
import com.eltavan.common.settings.page.SettingsSection;
import com.eltavan.common.settings.page.SettingsViewer;
import com.eltavan.common.settings.page.ZigSettings;
import com.eltavan.common.ui.hud.settings.HudSettingsDeps;
import com.eltavan.common.ui.hud.settings.HudSettingsPages;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.config.AbilitySettingsConfig;
import com.eltavan.mmoskilltree.content.gate.MmoFeatures;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.feedback.HudKey;
import com.eltavan.mmoskilltree.feedback.NotificationCategory;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * MMO-Skilltree's sections of the shared Settings screen (see {@code com.eltavan.common.settings}).
 *
 * <p>Settings stay on the data the subsystems already own. {@code mmo.notif.*} and the XP-gain
 * threshold read {@link SkillComponent}'s notification preferences; {@code mmo.hud.*} read the
 * per-element HUD-visibility flags. Every row delegates to exactly that data, so the page stays a
 * thin view with no second store.
 */
public final class MmoSettings {

    static final String NOTIFICATIONS = "mmo.notifications";
    static final String HUD = "mmo.hud";
    static final String NOTIF = "mmo.notif.";
    static final String THRESHOLD = "mmo.notif.xp_threshold";
    /** Prefix of the per-HUD-element visibility toggles. */
    static final String HUD_ROW = "mmo.hud.";
    static final String MOB_SCALING = "Eltavan:MmoMobScaling";

    /**
     * Snapshot of MMO's player state and config-driven affordances, read from the real plugin on
     * the live path (see {@link #LIVE}). Tests can drive {@link #sections(Hooks)} with their own.
     */
    record Hooks(
        @Nonnull Function<SettingsViewer, SkillComponent> skills,
        @Nonnull Consumer<SettingsViewer> saved,
        @Nonnull Predicate<SettingsViewer> abilities,
        @Nonnull BooleanSupplier mobScaling) {}

    /** Live hooks: the real plugin/player state and config. */
    private static final Hooks LIVE = new Hooks(
        MmoSettings::liveSkills,
        MmoSettings::liveSave,
        viewer -> viewer.player() != null
            && AbilitySettingsConfig.getInstance().isEnabledFor(viewer.player()),
        () -> MmoFeatures.available(MOB_SCALING));

    private MmoSettings() {}

    /**
     * Wire the shared Settings screen: the {@code ZigSettings} sections, the HUD settings pages
     * and the title picker.
     */
    public static void register() {
        // The sections are supplied as a method reference, so they are rebuilt from the live hooks
        // each time the consumer calls them.
        ZigSettings.consumer(MmoSettings::sections);
        // The HUD settings pages are limited to admins and use MMO's theme.
        HudSettingsPages.deps(() -> HudSettingsDeps.builder()
            .audience((store, ref, player) -> PermissionUtil.hasAdminPermission(player))
            .theme(MmoSettings::appendThemed)
            .build());
        // The title picker uses MMO's theme as well.
        TitlePickerPages.deps(() -> TitlePickerDeps.builder()
            .theme(MmoSettings::appendThemed)
            .build());
    }

    /** The full entry from the live config and player state. */
    @Nonnull
    static List<SettingsSection> sections() {
        return sections(LIVE);
    }

    /** The full entry under the given hooks. */
    @Nonnull
    static List<SettingsSection> sections(@Nonnull Hooks hooks) {
        // Notifications come before the HUD section, in this fixed order.
        return List.of(notifications(hooks), hud(hooks));
    }

    /**
     * Every translation key {@link #sections()} can emit — section headers, row labels,
     * descriptions and the HUD row labels. The per-category loop mirrors
     * {@link NotificationCategory#values()} so new categories show up here automatically.
     */
    @Nonnull
    static List<String> labelKeys() {
        // The HUD keys listed here must track the HudKey values used in hud(), because those
        // labels are built as "cmd.hud.target." plus the key.
        List<String> out = new ArrayList<>(List.of(
            "ui.settings.section.notifications",
            "ui.settings.section.hud",
            "ui.settings.xp_threshold",
            "ui.settings.xp_threshold_desc",
            "cmd.hud.target.ability",
            "cmd.hud.target.difficulty",
            "cmd.hud.target.npc"));
        // Each category contributes two keys, its label and the label plus "_desc", matching what
        // notifications() passes to Msg.tr.
        for (NotificationCategory category : NotificationCategory.values()) {
            out.add(labelOf(category));
            out.add(labelOf(category) + "_desc");
        }
        return out;
    }

    // ── Notifications: one toggle per notification category ───────

    /**
     * The notification channels, one toggle per {@link NotificationCategory}. A row is only
     * offered while its parent channel (if any) is on. The XP-gain threshold row follows the
     * XP-gain toggle.
     */
    @Nonnull
    private static SettingsSection notifications(@Nonnull Hooks hooks) {
        List<SettingsRow> rows = new ArrayList<>();
        for (NotificationCategory category : NotificationCategory.values()) {
            String label = labelOf(category);
            rows.add(SettingsRow.toggle(
                NOTIF + category.key,
                Msg.tr(label),
                Msg.tr(label + "_desc"),
                viewer -> parentOn(hooks.skills().apply(viewer), category),
                skillToggle(hooks,
                    skills -> skills.isNotifEnabled(category),
                    (skills, on) -> skills.setNotifEnabled(category, on),
                    (viewer, skills) -> { })));
            // The threshold row is inserted directly after the XP-gain toggle, so it sits beneath
            // the toggle it depends on.
            if (category == NotificationCategory.XP_GAIN) {
                rows.add(threshold(hooks));
            }
        }
        return new SettingsSection(
            NOTIFICATIONS, Msg.tr("ui.settings.section.notifications"), rows);
    }

    // ── HUD: per-element visibility ─────────────────

    /** One toggle per HUD element from {@link HudKey}. */
    @Nonnull
    private static SettingsSection hud(@Nonnull Hooks hooks) {
        return new SettingsSection(HUD, Msg.tr("ui.settings.section.hud"), List.of(
            hudRow(hooks, HudKey.ABILITY, viewer -> hooks.abilities().test(viewer)),
            hudRow(hooks, HudKey.DIFFICULTY, viewer -> hooks.mobScaling().getAsBoolean()),
            hudRow(hooks, HudKey.NPC, viewer -> hooks.mobScaling().getAsBoolean())));
    }

    /** A HUD-visibility row, gated on the element being offered to this viewer. */
    @Nonnull
    private static SettingsRow hudRow(@Nonnull Hooks hooks, @Nonnull HudKey key,
                                      @Nonnull Predicate<SettingsViewer> offered) {
        return SettingsRow.toggle(
            HUD_ROW + key.key,
            Msg.tr("cmd.hud.target." + key.key),
            null,
            viewer -> hooks.skills().apply(viewer) != null && offered.test(viewer),
            skillToggle(hooks,
                skills -> skills.isHudVisible(key),
                (skills, on) -> skills.setHudVisible(key, on),
                (viewer, skills) -> { }));
    }

    /**
     * The XP-gain toast threshold as a choice row over the {@link #THRESHOLDS} ladder. Only
     * offered while XP notifications are on.
     */
    @Nonnull
    private static SettingsRow threshold(@Nonnull Hooks hooks) {
        return SettingsRow.choice(
            THRESHOLD,
            Msg.tr("ui.settings.xp_threshold"),
            Msg.tr("ui.settings.xp_threshold_desc"),
            viewer -> {
                SkillComponent skills = hooks.skills().apply(viewer);
                return skills != null && skills.isNotifEnabled(NotificationCategory.XP_GAIN);
            },
            new SettingsRow.Choice() {
                @Nonnull
                public List<SettingsOption> options(@Nonnull SettingsViewer viewer) {
                    SkillComponent skills = hooks.skills().apply(viewer);
                    // With no skill component the options fall back to the lowest ladder step, so
                    // the list is exactly the ladder with nothing extra.
                    return thresholdOptions(skills == null ? THRESHOLDS[0] : skills.getXpGainThreshold());
                }

                @Nonnull
                public String value(@Nonnull SettingsViewer viewer) {
                    SkillComponent skills = hooks.skills().apply(viewer);
                    // The displayed value must be spelt the same way as the option ids from
                    // thresholdOptions, or the current choice would match no option.
                    return spelt(skills == null ? THRESHOLDS[0] : skills.getXpGainThreshold());
                }

                // Rejects non-numeric text, a missing component and any value below 1, returning
                // false without writing or saving. Leading and trailing spaces are tolerated, so "
                // 25 " is accepted as 25.
                public boolean set(@Nonnull SettingsViewer viewer, @Nonnull String value) {
                    SkillComponent skills = hooks.skills().apply(viewer);
                    long wanted;
                    try {
                        wanted = Long.parseLong(value.trim());
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    if (skills == null || wanted < 1) {
                        return false;
                    }
                    skills.setXpGainThreshold(wanted);
                    hooks.saved().accept(viewer);
                    return true;
                }
            });
    }

    /**
     * A toggle over one skill-component flag: a missing component reads as off and refuses
     * writes; otherwise the flag is written, the skills saved, and the row's extra work run.
     *
     * @param after extra per-row wiring run after the flag is written and saved
     */
    @Nonnull
    private static SettingsRow.Toggle skillToggle(
            @Nonnull Hooks hooks,
            @Nonnull Predicate<SkillComponent> read,
            @Nonnull BiConsumer<SkillComponent, Boolean> write,
            @Nonnull BiConsumer<SettingsViewer, SkillComponent> after) {
        return new SettingsRow.Toggle() {
            // A missing component reads as off rather than failing.
            public boolean on(@Nonnull SettingsViewer viewer) {
                SkillComponent skills = hooks.skills().apply(viewer);
                return skills != null && read.test(skills);
            }

            // Order matters here: the flag is written, then saved, then the row's extra work runs,
            // so the extra work always sees persisted state. A missing component returns false and
            // nothing is written.
            public boolean set(@Nonnull SettingsViewer viewer, boolean on) {
                SkillComponent skills = hooks.skills().apply(viewer);
                if (skills == null) {
                    return false;
                }
                write.accept(skills, on);
                hooks.saved().accept(viewer);
                after.accept(viewer, skills);
                return true;
            }
        };
    }

    /** A category's row is offered when its parent is on (or it has no parent). */
    private static boolean parentOn(@Nullable SkillComponent skills,
                                    @Nonnull NotificationCategory category) {
        // Only one level is checked: a category is offered when its direct parent is on,
        // regardless of the parent's own parent.
        return skills != null && (category.parent == null || skills.isNotifEnabled(category.parent));
    }

    /**
     * The XP-gain toast thresholds the row offers: the {@link #THRESHOLDS} ladder plus the
     * current value if it is not on the ladder, in ascending order.
     */
    @Nonnull
    static List<SettingsOption> thresholdOptions(long current) {
        TreeSet<Long> values = new TreeSet<>();
        for (long step : THRESHOLDS) {
            values.add(step);
        }
        // The current value is added so an off-ladder threshold such as 7 still appears as a
        // selectable option; the TreeSet drops it when it already equals a ladder step and keeps
        // the list ascending, giving 1, 5, 7, 10, 25, 50, 100.
        values.add(current);
        List<SettingsOption> out = new ArrayList<>();
        for (long value : values) {
            String text = spelt(value);
            out.add(new SettingsOption(text, LocalizableString.fromString(text)));
        }
        return out;
    }

    @Nonnull
    private static String spelt(long value) {
        return Long.toString(value);
    }

    /**
     * Thresholds must stay at least 1, since set() rejects anything below 1; the first step also
     * serves as the fallback when no skill component exists.
     */
    static final long[] THRESHOLDS = {1, 5, 10, 25, 50, 100};

    private static final Map<NotificationCategory, String> LABELS =
        new EnumMap<>(Map.ofEntries(
            Map.entry(NotificationCategory.XP_GAIN, "ui.settings.xp_notifications"),
            Map.entry(NotificationCategory.COMBAT_EFFECTS, "ui.settings.combat_effects"),
            Map.entry(NotificationCategory.CRIT, "ui.settings.crit_notif"),
            Map.entry(NotificationCategory.LIFESTEAL, "ui.settings.lifesteal_notif"),
            Map.entry(NotificationCategory.DEFENSE_BLOCK, "ui.settings.defense_notif"),
            Map.entry(NotificationCategory.FALL_REDUCED, "ui.settings.fall_notif"),
            Map.entry(NotificationCategory.COMBO, "ui.settings.combo_notif"),
            Map.entry(NotificationCategory.ABILITY_CAST, "ui.settings.ability_cast_notif"),
            Map.entry(NotificationCategory.PASSIVE_PROC, "ui.settings.passive_proc_notif"),
            Map.entry(NotificationCategory.LUCK_DROP, "ui.settings.luck_drop_notif"),
            Map.entry(NotificationCategory.REWARDS, "ui.settings.reward_notif"),
            Map.entry(NotificationCategory.SKILL_TREE_REWARD, "ui.settings.skill_tree_reward_notif"),
            Map.entry(NotificationCategory.ITEM_REWARD, "ui.settings.item_reward_notif")));

    @Nonnull
    private static String labelOf(@Nonnull NotificationCategory category) {
        String label = LABELS.get(category);
        // A category missing from LABELS falls back to "ui.settings." plus its key, for example
        // "ui.settings.crit", so it shows as an untranslated key instead of throwing.
        return label != null ? label : "ui.settings." + category.key; // no bundled key → visible miss, not a crash
    }

    // ── Live reads/writes against the plugin's player data ──────────

    @Nullable
    private static SkillComponent liveSkills(@Nonnull SettingsViewer viewer) {
        // Returns null unless the store and a valid ref are both present; every row treats null as
        // "no data", hiding the row and refusing writes.
        if (viewer.store() == null || viewer.ref() == null || !viewer.ref().isValid()) {
            return null;
        }
        // Reads the component without creating it, so viewing settings never adds skill data to a
        // player.
        return MMOSkillTreePlugin.getInstance().players()
            .peekComponent(viewer.store(), viewer.ref(), SkillComponent.TYPE);
    }

    /** A settings row already wrote; flush just the skills domain. */
    private static void liveSave(@Nonnull SettingsViewer viewer) {
        // Without a PlayerRef the write stays in memory and is not flushed.
        PlayerRef playerRef = viewer.playerRef();
        if (playerRef != null) {
            MMOSkillTreePlugin.getInstance().players()
                .markDirtyAndFlush(playerRef, PlayerDataDomain.SKILLS);
        }
    }

    /**
     * MMO's per-page theme step: append the panel {@code template} and re-tint it with MMO's
     * theme under the given frame selectors.
     */
    private static void appendThemed(
            @Nonnull UICommandBuilder cmd,
            @Nonnull String template,
            @Nonnull String... frameSelectors) {
        // The template must be appended before re-tinting so the frame selectors resolve against
        // elements already present.
        cmd.append(template);
        ThemeRetint.applyTheme(cmd, ThemeRetint.frame(frameSelectors));
    }
}
