/*
 * Builds the class hub page: a banner for the player's current class with advancement progress, or
 * a prompt to choose one when no class is active, plus a grid of navigation tiles and a footer.
 * build reads the player's SkillComponent, or uses a fresh empty one if none is found, and
 * resolves the current class only when ClassService is available. It then passes both to the
 * section builders. Button clicks come back as HubEventData decoded by its codec, and
 * handleDataEvent dispatches on the action to open the class page, dismiss the welcome banner, or
 * route a tile id to its destination.
 */
package com.eltavan.mmoskilltree.pages.classes;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.function.consumer.TriConsumer;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.MessageUtil;
import com.eltavan.common.instance.leaderboard.RecordsDestinations;
import com.eltavan.common.objectives.book.ObjectiveBookPages;
import com.eltavan.common.settings.page.SettingsDestinations;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.classes.ClassAdvancement;
import com.eltavan.mmoskilltree.classes.ClassDefinition;
import com.eltavan.mmoskilltree.classes.ClassService;
import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.config.UIThemeConfig;
import com.eltavan.mmoskilltree.content.gate.MmoFeatures;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.MmoDestinations;
import com.eltavan.mmoskilltree.pages.render.ClassTextUtil;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.pages.skill.AbilityBindPage;
import com.eltavan.mmoskilltree.pages.skill.BoostPage;
import com.eltavan.mmoskilltree.pages.skill.MasteryPage;
import com.eltavan.mmoskilltree.pages.skill.ViewXpPage;

import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ClassHubPage extends InteractiveCustomUIPage<ClassHubPage.HubEventData> {

    private static final String DEFAULT_ACCENT = "#4aff7f";
    private static final String EMPTY_STATE_ACCENT = "#96a9be";
    private static final String COLOR_HERO_BORDER_NEUTRAL = "#2a3744";

    /**
     * Set once per page instance; the banner shows only when this is true and the player has not
     * yet seen the class welcome.
     */
    private final boolean showWelcomeBanner;

    /**
     * One navigation tile: the id sent back on click and matched in openTileTarget, localisation
     * keys for label and subtitle, an item icon, and a check run on every build to decide whether
     * the tile appears.
     */
    private record Tile(@Nonnull String id,
                        @Nonnull String labelKey,
                        @Nonnull String subtitleKey,
                        @Nonnull String icon,
                        @Nonnull BooleanSupplier visible) {
    }

    /**
     * Order here is the on-screen order of the tile grid. Each id must match a case in
     * openTileTarget, or clicking that tile does nothing.
     */
    private static final List<Tile> TILES = List.of(
            new Tile("skills", "ui.class.hub.tile.skills", "ui.class.hub.tile.skills_sub",
                    "Tool_Hatchet_Crude", () -> true),
            new Tile("abilities", "ui.class.hub.tile.abilities", "ui.class.hub.tile.abilities_sub",
                    "Weapon_Longsword_Iron", () -> MmoFeatures.available("Abilities")),
            new Tile("mastery", "ui.class.hub.tile.mastery", "ui.class.hub.tile.mastery_sub",
                    "Ingredient_Crystal_Purple", () -> MasteryConfig.getInstance().isAvailable()),
            new Tile("quests", "ui.class.hub.tile.quests", "ui.class.hub.tile.quests_sub",
                    "Ingredient_Bar_Iron", () -> SkillConfig.getInstance().isQuestsEnabled()),
            new Tile("achievements", "ui.class.hub.tile.achievements", "ui.class.hub.tile.achievements_sub",
                    "Ingredient_Crystal_Cyan", () -> SkillConfig.getInstance().isAchievementsEnabled()),
            new Tile("boosts", "ui.class.hub.tile.boosts", "ui.class.hub.tile.boosts_sub",
                    "Potion_Stamina_Greater", () -> true),
            new Tile("leaderboard", "ui.class.hub.tile.leaderboard", "ui.class.hub.tile.leaderboard_sub",
                    "Ingredient_Bar_Iron", () -> true),
            new Tile("settings", "ui.class.hub.tile.settings", "ui.class.hub.tile.settings_sub",
                    "Tool_Hatchet_Crude", () -> true)
    );

    /**
     * Opens the hub without the welcome banner.
     */
    public ClassHubPage(@Nonnull PlayerRef playerRef) {
        this(playerRef, false);
    }

    public ClassHubPage(@Nonnull PlayerRef playerRef, boolean showWelcomeBanner) {
        // The page can be dismissed or closed through interaction, and incoming events are decoded
        // with HubEventData.CODEC.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, HubEventData.CODEC);
        this.showWelcomeBanner = showWelcomeBanner;
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store) {
        // Append the themed page template; #HeroBanner gets a frame without content.
        ThemeRetint.appendThemed(cmd,
                UIThemeConfig.getInstance().getEffectiveTemplateForPage("ClassHubPage"),
                ThemeRetint.frameNoContent("#HeroBanner"));

        SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
        // Falling back to an empty component lets the page still render, showing defaults and the
        // no-class state, when the player has no skill data.
        if (skills == null) skills = new SkillComponent();

        ClassService cs = ClassService.getInstance();
        // current stays null when the class service is unavailable, so the page then renders
        // exactly as for a player with no class.
        ClassDefinition current = cs.isAvailable() ? cs.getCurrentClass(skills) : null;

        configureWelcomeBanner(cmd, events, skills);
        // Exactly one of the hero banner and the choose-class panel is shown; the other is hidden
        // explicitly.
        if (current != null) {
            buildHeroBanner(cmd, events, skills, current);
            cmd.set("#ChooseCtaPanel.Visible", false);
        } else {
            buildChooseCta(cmd, events, skills);
            cmd.set("#HeroBanner.Visible", false);
        }
        buildTiles(cmd, events, skills, current);
        buildFooter(cmd, events, skills, current);
    }

    private void configureWelcomeBanner(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                                        @Nonnull SkillComponent skills) {
        // Requires both the constructor flag and an unseen welcome, so reopening the hub with
        // false or after dismissal never shows it.
        boolean visible = showWelcomeBanner && !skills.hasSeenClassWelcome();
        cmd.set("#WelcomeBanner.Visible", visible);
        // Text and the dismiss binding are only set when the banner is visible.
        if (!visible) return;
        cmd.set("#WelcomeTitle.TextSpans", Msg.tr("ui.class.welcome.banner.body"));
        cmd.set("#WelcomeDismiss.Text", Msg.tr("ui.class.welcome.banner.dismiss"));
        UIUtil.bindButton(events, "#WelcomeDismiss", "dismissWelcome");
    }

    private void buildHeroBanner(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                                 @Nonnull SkillComponent skills, @Nonnull ClassDefinition def) {
        Message displayName = ClassTextUtil.classNameMsg(def);
        // Falls back to a default item icon when the class defines none.
        String icon = def.getIcon() != null ? def.getIcon() : "Tool_Hatchet_Crude";
        String accent = UIThemeConfig.getInstance().getClassAccentColor(def.getId());

        cmd.set("#HeroBanner.Visible", true);
        cmd.set("#HeroPortraitFrame.Background", accent);
        // The flattened plain-text class name is passed along with the icon for its slot.
        cmd.set("#ClassPortrait.Slots", UIUtil.iconSlots(icon, flatten(displayName)));

        cmd.set("#ClassDisplayName.TextSpans", displayName);
        // Tint the class name with the class accent colour.
        cmd.set("#ClassDisplayName.Style.TextColor", accent);
        Message flavor = ClassTextUtil.classFlavorMsg(def);
        // An empty raw message clears any template text when the class has no flavour text.
        cmd.set("#ClassFlavor.TextSpans", flavor != null ? flavor : Msg.raw(""));
        cmd.set("#ClassFootnote.TextSpans", Msg.tr("ui.class.hub.current_class_footnote", def.getId()));

        // A class with a null or empty advancement list gives 0 of 0, a zero-width bar, and
        // countUnlocked is skipped.
        int total = def.getAdvancements() != null ? def.getAdvancements().size() : 0;
        int unlocked = total > 0 ? countUnlocked(def, skills) : 0;
        // Fraction of this class's advancements the player has unlocked, for example 3 of 8 gives
        // 0.375.
        double pct = total > 0 ? ((double) unlocked / total) : 0.0;
        cmd.set("#AdvancementHeader.TextSpans", Msg.tr("ui.class.advancements_header"));
        cmd.set("#AdvancementProgressBar.Background", accent);
        // The bar's full width is 360; the fraction is clamped to 0..1 before scaling, so 0.375
        // gives round(135.0) = 135.
        UIUtil.setFillWidth(cmd, "#AdvancementProgressBar",
                (int) Math.round(360 * Math.max(0.0, Math.min(1.0, pct))));
        cmd.set("#AdvancementProgressLabel.TextSpans",
                Msg.tr("ui.class.hub.advancement_progress", unlocked, total));

        cmd.set("#SwitchClassButton.Text", Msg.tr("ui.class.hub.switch_button"));
        // Both this button and the choose-class button send openClassPage, which opens the class
        // selection page.
        UIUtil.bindButton(events, "#SwitchClassButton", "openClassPage");
    }

    private void buildChooseCta(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                                @Nonnull SkillComponent skills) {
        cmd.set("#ChooseCtaPanel.Visible", true);
        cmd.set("#CtaTitle.TextSpans", Msg.tr("ui.class.hub.choose_class_cta"));
        cmd.set("#CtaSubtitle.TextSpans", Msg.tr("ui.class.hub.choose_class_subtitle"));
        cmd.set("#CtaOpenButton.Text", Msg.tr("ui.class.hub.choose_class_button"));
        UIUtil.bindButton(events, "#CtaOpenButton", "openClassPage");
    }

    private void buildTiles(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                            @Nonnull SkillComponent skills, @Nullable ClassDefinition def) {
        // Without a class, tiles use the neutral empty-state accent rather than a class colour.
        String accent = def != null ? UIThemeConfig.getInstance().getClassAccentColor(def.getId()) : EMPTY_STATE_ACCENT;
        boolean active = def != null;
        String tileTemplate = UIThemeConfig.getInstance().getEffectiveTemplateForPage("ClassHubTile");
        // slot counts only appended tiles, so selectors stay contiguous: with abilities and
        // mastery hidden, the quests tile is #TileGrid[1].
        int slot = 0;
        for (Tile t : TILES) {
            // Visibility is checked at build time, so toggling the feature flags or configs takes
            // effect the next time the page is built.
            if (!t.visible().getAsBoolean()) continue;
            cmd.append("#TileGrid", tileTemplate);
            String sel = "#TileGrid[" + slot + "]";
            Message label = Msg.tr(t.labelKey());
            Message subtitle = Msg.tr(t.subtitleKey());
            // The flattened label is passed along with the tile icon.
            cmd.set(sel + " #TileIcon.Slots", UIUtil.iconSlots(t.icon(), flatten(label)));
            cmd.set(sel + " #TileButton.Text", label);
            cmd.set(sel + " #TileSubtitle.TextSpans", subtitle);
            cmd.set(sel + " #TileAccent.Background", active ? accent : EMPTY_STATE_ACCENT);
            // The click sends action "tile" with the tile id under the TileId key, which the codec
            // reads into tileId.
            UIUtil.bindButton(events, sel + " #TileButton", "tile", "TileId", t.id());
            slot++;
        }
    }

    private void buildFooter(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                             @Nonnull SkillComponent skills, @Nullable ClassDefinition def) {
        if (def != null) {
            cmd.set("#FooterStatus.TextSpans",
                    Msg.tr("ui.class.hub.footer_status", ClassTextUtil.classNameMsg(def)));
        } else {
            cmd.set("#FooterStatus.TextSpans", Msg.tr("ui.class.hub.footer_status_none"));
        }
        // The reset-class button is always hidden on this page.
        cmd.set("#ResetClassButton.Visible", false);
    }

    /**
     * Counts only advancements listed in the definition whose ids appear in the player's unlocked
     * set for this class id. Extra ids in the set are ignored, so the result never exceeds the
     * list size.
     */
    private int countUnlocked(@Nonnull ClassDefinition def, @Nonnull SkillComponent skills) {
        Set<String> unlocked = skills.getUnlockedAdvancements(def.getId());
        int n = 0;
        for (ClassAdvancement adv : def.getAdvancements()) {
            if (unlocked.contains(adv.getId())) n++;
        }
        return n;
    }

    /**
     * Plain-text form of a message, used for icon slots; a null result becomes an empty string.
     */
    @Nonnull
    private static String flatten(@Nonnull Message msg) {
        String s = MessageUtil.formatMessageToPlainString(msg.getFormattedMessage());
        return s != null ? s : "";
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull HubEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // Events without a Player component, or with a null or empty action, are ignored.
        if (player == null || data.action == null || data.action.isEmpty()) return;
        switch (data.action) {
            case "openClassPage":
                player.getPageManager().openCustomPage(ref, store, new MmoClassPage(playerRef));
                break;
            // Marks the welcome as seen when skill data exists, then reopens the hub with the
            // banner flag false. The banner is therefore gone even if no skill data was found to
            // record the flag.
            case "dismissWelcome": {
                SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
                if (skills != null) skills.setSeenClassWelcome(true);
                player.getPageManager().openCustomPage(ref, store, new ClassHubPage(playerRef, false));
                break;
            }
            case "tile":
                openTileTarget(player, ref, store, data.tileId);
                break;
            default:
                break;
        }
    }

    private void openTileTarget(@Nonnull Player player, @Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store, @Nullable String tileId) {
        // A tile event without a TileId does nothing; unknown ids fall through to the empty
        // default.
        if (tileId == null) return;
        switch (tileId) {
            case "skills" -> player.getPageManager().openCustomPage(ref, store, new ViewXpPage(playerRef));
            case "abilities" -> player.getPageManager().openCustomPage(ref, store, new AbilityBindPage(playerRef));
            case "mastery" -> {
                // Mastery availability is checked again at click time, since config may change
                // after the tile was rendered.
                if (MasteryConfig.getInstance().isAvailable())
                    player.getPageManager().openCustomPage(ref, store, new MasteryPage(playerRef));
            }
            case "quests" -> openBook(player, ref, store, "quests");
            case "achievements" -> openBook(player, ref, store, "achievements");
            case "boosts" -> player.getPageManager().openCustomPage(ref, store, new BoostPage(playerRef));
            case "leaderboard" -> {
                // When the records destination does not open, an empty update is sent to this page
                // instead of switching pages.
                if (!MmoDestinations.open(RecordsDestinations.RECORDS, player, ref, store))
                    sendUpdate(new UICommandBuilder(), new UIEventBuilder(), false);
            }
            // Same fallback as the leaderboard: an empty update is sent when the settings
            // destination does not open.
            case "settings" -> {
                if (!MmoDestinations.open(SettingsDestinations.SETTINGS, player, ref, store))
                    sendUpdate(new UICommandBuilder(), new UIEventBuilder(), false);
            }
            default -> {
            }
        }
    }

    /**
     * Opens the objective book on the given tab ("quests" or "achievements"); an empty update is
     * sent back when it does not open.
     */
    private void openBook(@Nonnull Player player, @Nonnull Ref<EntityStore> ref,
                          @Nonnull Store<EntityStore> store, @Nonnull String tab) {
        if (!ObjectiveBookPages.open(tab, store, ref, player))
            sendUpdate(new UICommandBuilder(), new UIEventBuilder(), false);
    }

    /**
     * Event payload for this page; either field stays null when its key is absent from the event.
     */
    public static class HubEventData {
        public String action;
        public String tileId;

        /**
         * Maps the "Action" and "TileId" keys to the action and tileId fields, both as strings.
         */
        public static final BuilderCodec<HubEventData> CODEC = BuilderCodec.builder(HubEventData.class, HubEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING),
                        (d, v, e) -> d.action = v, (d, e) -> d.action).add()
                .append(new KeyedCodec<>("TileId", Codec.STRING),
                        (d, v, e) -> d.tileId = v, (d, e) -> d.tileId).add()
                .build();
    }
}
