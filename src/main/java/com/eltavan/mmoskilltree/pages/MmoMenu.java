package com.eltavan.mmoskilltree.pages;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.eltavan.common.icon.IconSpec;
import com.eltavan.common.ui.menu.MenuDeps;
import com.eltavan.common.ui.menu.MenuEntry;
import com.eltavan.common.ui.menu.MenuSection;
import com.eltavan.common.ui.menu.ZigMenu;
import com.eltavan.common.ui.route.Destination;
import com.eltavan.common.ui.route.DestinationContext;
import com.eltavan.common.ui.theme.Palette;
import com.eltavan.mmoskilltree.config.AbilitySettingsConfig;
import com.eltavan.mmoskilltree.config.ClassesConfig;
import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.config.WhiteLabelConfig;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.SkillFilterUtil;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.skill.SkillCategory;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * MmoSkillTree's contribution to the shared menu rail: a "Skills" section whose sidebar entries
 * are the overview, one per {@link SkillCategory}, and the class, boosts, abilities, mastery and
 * admin pages, each opening its {@link MmoDestinations} destination.
 */
public final class MmoMenu {

    /** "All skills" overview entry. */
    public static final String OVERVIEW = "mmo.overview";
    /** Class sidebar entry. */
    public static final String CLASS = "mmo.class";
    /** XP boosts sidebar entry. */
    public static final String BOOSTS = "mmo.boosts";
    /** Abilities sidebar entry. */
    public static final String ABILITIES = "mmo.abilities";
    /** Mastery sidebar entry. */
    public static final String MASTERY = "mmo.mastery";
    /** Admin sidebar entry. */
    public static final String ADMIN = "mmo.admin";

    /** Translation key of the rail's section heading. */
    static final String SECTION_KEY = "ui.menu.section.skills";

    /** Every translation key the rail labels reference. */
    static final List<String> LABEL_KEYS = List.of(
            SECTION_KEY,
            "ui.viewxp.category.all", "ui.viewxp.category.gathering",
            "ui.viewxp.category.combat", "ui.viewxp.category.crafting", "ui.viewxp.category.misc",
            "ui.menu.tab.class",
            "ui.boosts.tab",
            "ability.bind_page.tab",
            "ui.mastery.tab",
            "ui.admin.tab");

    /** One entry per {@link SkillCategory}, in this order. */
    private static final List<SkillCategory> CATEGORIES =
            List.of(SkillCategory.GATHERING, SkillCategory.COMBAT, SkillCategory.CRAFTING, SkillCategory.MISC);

    /** Item-asset ids the sidebar icons reference. */
    static final String CLASS_ICON = "Armor_Iron_Chest";
    static final String BOOSTS_ICON = "Mmo_XpToken";
    static final String ABILITIES_ICON = "Weapon_Staff_Mithril";
    static final String MASTERY_ICON = "Cape_Master";
    static final String ADMIN_ICON = "Bench_Arcane";

    /** Branding fragment appended into the left branding container. */
    private static final String BRANDING_TEMPLATE = "Pages/branding.ui";
    /** Logo asset painted into the title row. */
    static final String LOGO_ASSET = "UI/Custom/Pages/logo.png";

    /**
     * Written once and read many times without a lock; volatile makes a section built on one
     * thread visible to the others. Two threads may each build one on first use, and the last
     * write wins.
     */
    private static volatile MenuSection section;

    private MmoMenu() {
    }

    /** Registers this menu as the {@link ZigMenu} consumer. */
    public static void register() {
        // The consumer receives a method reference, not a snapshot, so the menu dependencies are
        // rebuilt on each call. The palette therefore follows the current theme, while the section
        // stays cached.
        ZigMenu.consumer(MmoMenu::get);
    }

    /** The menu dependencies: section, landing, branding and theme hooks, and the rail palette. */
    @Nonnull
    public static MenuDeps get() {
        // Only the section is cached. The palette is resolved again on every call, and it may be
        // null when the theme cannot be read.
        return MenuDeps.builder()
                .section(section())
                .landing(MmoDestinations.SKILLS)
                .branding(MmoMenu::paintBranding)
                .theme(MmoMenu::appendThemed)
                .palette(themePalette())
                .build();
    }

    /** Appends the template, then applies the theme to the given frame selectors. */
    private static void appendThemed(@Nonnull UICommandBuilder cmd, @Nonnull String template,
                                     @Nonnull String... frameSelectors) {
        // The template has to be appended before the retint, because the retint targets selectors
        // that exist only once the template is in place.
        cmd.append(template);
        ThemeRetint.applyTheme(cmd, ThemeRetint.frame(frameSelectors));
    }

    /** The lazily built, cached menu section. */
    @Nonnull
    private static MenuSection section() {
        // The field is read once into a local, so the null check and the return see the same value
        // even if another thread writes the field in between.
        MenuSection built = section;
        if (built == null) {
            // Labels are translated when the section is first built, so the section keeps the
            // translations resolved at that point and does not pick up later changes.
            built = new MenuSection(Msg.tr(SECTION_KEY), entries());
            section = built;
        }
        return built;
    }

    /**
     * The sidebar rows: the overview, a row per {@link SkillCategory}, then class, boosts,
     * abilities, mastery and admin, each with its own per-viewer visibility predicate.
     */
    @Nonnull
    static List<MenuEntry> entries() {
        List<MenuEntry> out = new ArrayList<>();
        // The overview is always visible and always comes first, so the rail is never empty for
        // any viewer.
        out.add(entry(OVERVIEW, "ui.viewxp.category.all",
                "Rock_Crystal_Iridescent_Small", MmoDestinations.SKILLS, viewer -> true));
        for (SkillCategory category : CATEGORIES) {
            // The label key is built from the enum name, e.g. GATHERING gives
            // "ui.viewxp.category.gathering". It must match an entry in LABEL_KEYS, so renaming a
            // category means updating that list too.
            out.add(entry(categoryId(category), "ui.viewxp.category." + category.name().toLowerCase(Locale.ROOT),
                    categoryIcon(category), MmoDestinations.skills(category),
                    viewer -> SkillFilterUtil.hasAvailableSkillInCategory(viewer.player(), category)));
        }
        out.add(entry(CLASS, "ui.menu.tab.class",
                CLASS_ICON, MmoDestinations.CLASS_HUB, viewer -> ClassesConfig.getInstance().isAvailable()));
        out.add(entry(BOOSTS, "ui.boosts.tab",
                BOOSTS_ICON, MmoDestinations.BOOSTS, viewer -> true));
        out.add(entry(ABILITIES, "ability.bind_page.tab",
                ABILITIES_ICON, MmoDestinations.ABILITIES,
                viewer -> AbilitySettingsConfig.getInstance().isEnabledFor(viewer.player())));
        out.add(entry(MASTERY, "ui.mastery.tab",
                MASTERY_ICON, MmoDestinations.MASTERY,
                viewer -> MasteryConfig.getInstance().isAvailable()));
        out.add(entry(ADMIN, "ui.admin.tab",
                ADMIN_ICON, MmoDestinations.ADMIN,
                viewer -> PermissionUtil.hasAdminPermission(viewer.player())));
        // The list is returned as an immutable copy, so callers cannot reorder the rail or add to
        // it.
        return List.copyOf(out);
    }

    /** Stable sidebar id for a category, e.g. {@code "mmo.gathering"}; {@code null} is the overview. */
    @Nonnull
    public static String categoryId(@Nullable SkillCategory category) {
        // Must produce the same ids as entries(), e.g. COMBAT gives "mmo.combat". Passing null
        // gives the overview id rather than throwing.
        return category == null ? OVERVIEW : "mmo." + category.name().toLowerCase(Locale.ROOT);
    }

    /** The item icon shown for a category's sidebar entry. */
    @Nonnull
    static String categoryIcon(@Nonnull SkillCategory category) {
        // The switch has no default branch, so adding a SkillCategory constant fails to compile
        // until it is given an icon here.
        return switch (category) {
            case GATHERING -> "Tool_Pickaxe_Crude";
            case COMBAT    -> "Weapon_Sword_Crude";
            case CRAFTING  -> "Tool_Hammer_Crude";
            case MISC      -> "Wood_Sticks";
        };
    }

    /** One sidebar row with a translated label, an item icon and a per-viewer visibility predicate. */
    @Nonnull
    private static MenuEntry entry(@Nonnull String id, @Nonnull String labelKey,
                                   @Nonnull String iconItem, @Nonnull Destination opens,
                                   @Nonnull Predicate<DestinationContext> visible) {
        return new MenuEntry(id, Msg.tr(labelKey), IconSpec.ofItem(iconItem), opens, visible);
    }

    /** The rail palette from the current theme, or {@code null} if it cannot be resolved. */
    @Nullable
    private static Palette themePalette() {
        try {
            // Any failure inside the theme lookup, including an Error, is treated as "no palette"
            // so that building the menu does not abort.
            return railPalette(ThemeRetint.menuPalette(), ThemeRetint.whiteLabelTint());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The rail palette: with both a theme and a tint, a copy of the theme with a translucent black
     * background; otherwise the theme unchanged (possibly {@code null}).
     */
    @Nullable
    static Palette railPalette(@Nullable Palette theme, @Nullable String accent) {
        // A tint is required before the background is overridden. Without one, the theme is passed
        // through as it is.
        if (theme == null || accent == null) return theme;
        // The palette is copied before the background is changed, so the shared theme palette is
        // left unaltered.
        Palette rail = theme.copy();
        // This is an 8-digit hex colour with an alpha of 0x26, which is about 15% opacity.
        rail.background = "#00000026";
        return rail;
    }

    /**
     * Paints the white-label branding. Does nothing when white-labeling is off. Left branding
     * fills the left container with the server name and description; otherwise the title row is
     * painted only when {@code titleRow} is set.
     */
    static void paintBranding(@Nonnull UICommandBuilder cmd, boolean titleRow) {
        final WhiteLabelConfig wl = WhiteLabelConfig.getInstance();
        if (!wl.isEnabled()) return;
        if (wl.isBrandingLeft()) {
            // The container is made visible before the fragment is appended into it.
            cmd.set("#BrandingContainerLeft.Visible", true);
            cmd.append("#BrandingContainerLeft", BRANDING_TEMPLATE);
            if (wl.hasServerName()) {
                cmd.set("#BrandingServerName.Visible", true);
                cmd.set("#BrandingServerName.TextSpans", Msg.raw(wl.getServerName()));
            }
            if (wl.hasServerDescription()) {
                cmd.set("#BrandingDescription.Visible", true);
                cmd.set("#BrandingDescription.TextSpans", Msg.raw(wl.getServerDescription()));
            }
            // Left branding and the title row are mutually exclusive, so the titleRow flag is
            // ignored here.
            return;
        }
        if (!titleRow) return;
        paintTitleRow(cmd);
    }

    /**
     * Paints the logo, the server name as panel title (hidden when {@code null}) and the
     * description on the right (left untouched when {@code null}).
     */
    static void paintTitleRow(@Nonnull UICommandBuilder cmd, @Nullable String serverName,
                              @Nullable String description) {
        cmd.set("#BrandingLogo.AssetPath", LOGO_ASSET);
        cmd.set("#BrandingLogo.Visible", true);
        // With no server name, the panel title is hidden outright rather than left with default
        // text.
        if (serverName != null) cmd.set("#PanelTitle.TextSpans", Msg.raw(serverName));
        else cmd.set("#PanelTitle.Visible", false);
        if (description != null) {
            cmd.set("#BrandingDescriptionRight.Visible", true);
            cmd.set("#BrandingDescriptionRight.TextSpans", Msg.raw(description));
        }
    }

    /** {@link #paintTitleRow(UICommandBuilder, String, String)} with the name and description from
     *  {@link WhiteLabelConfig}. */
    public static void paintTitleRow(@Nonnull UICommandBuilder cmd) {
        final WhiteLabelConfig wl = WhiteLabelConfig.getInstance();
        paintTitleRow(cmd,
                wl.hasServerName() ? wl.getServerName() : null,
                wl.hasServerDescription() ? wl.getServerDescription() : null);
    }
}
