/*
 * Defines the MMO's screens as destination types and registers each one with the shared
 * Destinations registry under one owner name. Every registration pairs a type id, an argument
 * class, a codec and a handler that opens the matching page or delegates to another destination.
 * Callers take one of the constant instances or build one with shop, skills, skillTree or board,
 * then pass it to open. The open method wraps the player, entity reference and store in a
 * DestinationContext, tagged with the source NPC id when one is given. Shop, SkillTree and Board
 * also carry check methods that report findings, while any handler refuses by returning false.
 */
package com.eltavan.mmoskilltree.pages;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.asset.AbstractKeyedAssetConfig;
import com.eltavan.common.board.asset.BoardConfig;
import com.eltavan.common.commerce.page.CommercePages;
import com.eltavan.common.instance.leaderboard.RecordsDestinations;
import com.eltavan.common.objectives.book.ObjectiveBookPages;
import com.eltavan.common.settings.page.SettingsDestinations;
import com.eltavan.common.shop.asset.ShopConfig;
import com.eltavan.common.ui.route.Destination;
import com.eltavan.common.ui.route.DestinationContext;
import com.eltavan.common.ui.route.DestinationHandler;
import com.eltavan.common.ui.route.DestinationKind;
import com.eltavan.common.ui.route.DestinationType;
import com.eltavan.common.ui.route.Destinations;
import com.eltavan.common.validation.Finding;
import com.eltavan.mmoskilltree.config.ClassesConfig;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.pages.admin.AdminConfigPage;
import com.eltavan.mmoskilltree.pages.admin.ThemePickerPage;
import com.eltavan.mmoskilltree.pages.classes.ClassHubPage;
import com.eltavan.mmoskilltree.pages.hub.MmoHubPage;
import com.eltavan.mmoskilltree.pages.hub.OnboardingPage;
import com.eltavan.mmoskilltree.pages.skill.AbilityBindPage;
import com.eltavan.mmoskilltree.pages.skill.BoostPage;
import com.eltavan.mmoskilltree.pages.skill.MasteryPage;
import com.eltavan.mmoskilltree.pages.skill.SkillTreePage;
import com.eltavan.mmoskilltree.pages.skill.ViewXpPage;
import com.eltavan.mmoskilltree.skill.SkillCategory;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The MMO's screens, registered in the shared destination vocabulary.
 */
public final class MmoDestinations {

    /**
     * Passed as the owner on every registration this class makes, directly or through simple.
     */
    private static final String OWNER = "MMOSkillTree";

    /** This mod's domain, for findings. */
    private static final String DOMAIN = "destination";

    /**
     * Shared instances for screens that need no argument. SKILLS is a Skills with a null category,
     * so getCategory returns null and the page opens on every skill.
     */
    public static final Destination HUB                = new Hub();
    public static final Destination SKILLS             = new Skills();
    public static final Destination QUEST_LOG          = new QuestLog();
    public static final Destination ACHIEVEMENTS       = new Achievements();
    public static final Destination ABILITIES          = new Abilities();
    public static final Destination MASTERY            = new Mastery();
    public static final Destination BOOSTS             = new Boosts();
    public static final Destination ONBOARDING         = new Onboarding();
    public static final Destination THEME_PICKER       = new ThemePicker();
    public static final Destination CLASS_HUB          = new ClassHub();
    public static final Destination LEADERBOARD        = new SkillLeaderboard();
    public static final Destination SETTINGS           = new Settings();
    public static final Destination ADMIN              = new Admin();

    /**
     * Holds only static members and is never instantiated.
     */
    private MmoDestinations() {}

    /** A specific storefront. */
    @Nonnull
    public static Destination shop(@Nullable String shopId) {
        // The id is kept as given. getShop trims it on read, so " forge " reads back as "forge"
        // and a blank id reads back as null.
        Shop d = new Shop();
        d.shop = shopId;
        return d;
    }

    /**
     * {@code category} is optional: a {@link Skills} with none opens the page on all
     * skills.
     */
    @Nonnull
    public static Destination skills(@Nullable SkillCategory category) {
        Skills d = new Skills();
        // Stores the enum name: COMBAT becomes "COMBAT", which getCategory maps back through
        // valueOf.
        d.category = category == null ? null : category.name();
        return d;
    }

    /** A specific Skill's tree. */
    @Nonnull
    public static Destination skillTree(@Nullable String skillId) {
        SkillTree d = new SkillTree();
        // Stored untrimmed. openSkillTree and checkSkillTree both trim it and treat a blank value
        // as no skill.
        d.skill = skillId;
        return d;
    }

    /** A specific board. */
    @Nonnull
    public static Destination board(@Nullable String boardId) {
        // Stored untrimmed, like the shop id; getBoard trims it on read.
        Board d = new Board();
        d.board = boardId;
        return d;
    }

    /** Opens a screen that is not bound to an NPC. */
    public static boolean open(@Nullable Destination destination, @Nonnull Player player,
                               @Nonnull Ref<EntityStore> playerRef, @Nonnull Store<EntityStore> store) {
        // A null NPC id makes the overload below use the plain context.
        return open(destination, null, player, playerRef, store);
    }

    /** Opens a screen bound to the NPC with the given id, when one is given. */
    public static boolean open(@Nullable Destination destination, @Nullable String sourceNpcId,
                               @Nonnull Player player, @Nonnull Ref<EntityStore> playerRef,
                               @Nonnull Store<EntityStore> store) {
        DestinationContext ctx = DestinationContext.of(store, playerRef, player);
        // Only the NPC id is known here, so the other two withNpc arguments are null. The result
        // of Destinations.open is passed back to the caller unchanged.
        return Destinations.open(destination, sourceNpcId == null ? ctx : ctx.withNpc(null, sourceNpcId, null));
    }

    // ── Registration ────────────────────────────────────────────────────────

    /** Registers every MMO screen in the shared destination registry. */
    public static void register() {
        // One try covers every registration. A throwable from any of them skips the registrations
        // after it and is only logged, so register itself always returns normally.
        try {
            // The handler's result is whatever MmoHubPage.openFor returns.
            simple("Mmo_Hub", Hub.class, Hub::new, DestinationKind.BOOK,
                    (d, ctx) -> MmoHubPage.openFor(ctx.player(), ctx.playerReference(), ctx.store()));

            // Registered directly rather than through simple, because its codec carries the
            // Category field. The category is read when the screen opens, so an unrecognised name
            // opens the page on all skills.
            Destinations.register(OWNER, DestinationType.of("Mmo_Skills", Skills.class, Skills.CODEC,
                    (d, ctx) -> openPage(ctx, pr -> new ViewXpPage(pr, d.getCategory()))));

            // Quests and achievements share one objective book opener; only the book name differs
            // ("quests" or "achievements").
            simple("Mmo_Quest_Log", QuestLog.class, QuestLog::new, DestinationKind.QUEST,
                    (d, ctx) -> ObjectiveBookPages.open("quests", ctx.store(), ctx.playerReference(), ctx.player()));

            simple("Mmo_Achievements", Achievements.class, Achievements::new, DestinationKind.TROPHY,
                    (d, ctx) -> ObjectiveBookPages.open("achievements", ctx.store(), ctx.playerReference(), ctx.player()));

            // Refuses when class progression is off.
            simple("Mmo_Class_Hub", ClassHub.class, ClassHub::new,
                    (d, ctx) -> ClassesConfig.getInstance().isAvailable()
                            && openPage(ctx, ClassHubPage::new));

            // Refuses when the leaderboard is disabled.
            simple("Mmo_Leaderboard", SkillLeaderboard.class, SkillLeaderboard::new, DestinationKind.TROPHY,
                    (d, ctx) -> SkillConfig.getInstance().isLeaderboardEnabled()
                            && Destinations.open(RecordsDestinations.RECORDS, ctx));

            // Delegates to the shared settings destination with the same context and returns that
            // open's result.
            simple("Mmo_Settings", Settings.class, Settings::new,
                    (d, ctx) -> Destinations.open(SettingsDestinations.SETTINGS, ctx));

            // Because && short-circuits, a player without admin permission gets false, and
            // AdminConfigPage is never built.
            simple("Mmo_Admin", Admin.class, Admin::new,
                    (d, ctx) -> PermissionUtil.hasAdminPermission(ctx.player())
                            && openPage(ctx, AdminConfigPage::new));

            // ── Skill screens ────────────────────────────────────────────────

            simple("Mmo_Abilities", Abilities.class, Abilities::new,
                    (d, ctx) -> openPage(ctx, AbilityBindPage::new));

            // Declared as TROPHY content, like achievements and the leaderboard.
            simple("Mmo_Mastery", Mastery.class, Mastery::new, DestinationKind.TROPHY,
                    (d, ctx) -> openPage(ctx, MasteryPage::new));

            simple("Mmo_Boosts", Boosts.class, Boosts::new,
                    (d, ctx) -> openPage(ctx, BoostPage::new));

            // Built through openPage, so the page is only created once a PlayerRef has been found.
            simple("Mmo_Onboarding", Onboarding.class, Onboarding::new,
                    (d, ctx) -> openPage(ctx, pr -> new OnboardingPage(pr, true)));

            // Like the hub, it uses the page's own openFor and returns its result.
            simple("Mmo_Theme_Picker", ThemePicker.class, ThemePicker::new,
                    (d, ctx) -> ThemePickerPage.openFor(ctx.player(), ctx.playerReference(), ctx.store()));

            // ── Commerce ─────────────────────────────────────────────────────

            Destinations.register(OWNER, DestinationType.of("Mmo_Shop", Shop.class, Shop.CODEC,
                            (d, ctx) -> CommercePages.openShop(d.getShop(), ctx.store(), ctx.playerReference(), ctx.player()))
                    .withCheck(MmoDestinations::checkShop)
                    .withKind(DestinationKind.SHOP));

            // ── Skill tree ───────────────────────────────────────────────────

            Destinations.register(OWNER, DestinationType.of("Mmo_Skill_Tree", SkillTree.class, SkillTree.CODEC,
                    MmoDestinations::openSkillTree)
                    .withCheck(MmoDestinations::checkSkillTree));

            // Mirrors the shop registration: it reads the trimmed board id, validates it with
            // checkBoard and declares BOARD as its kind.
            Destinations.register(OWNER, DestinationType.of("Mmo_Board", Board.class, Board.CODEC,
                            (d, ctx) -> CommercePages.openBoard(d.getBoard(), ctx.store(), ctx.playerReference(), ctx.player()))
                    .withCheck(MmoDestinations::checkBoard)
                    .withKind(DestinationKind.BOARD));

            // Lists every type in the shared registry, including those registered by other owners,
            // so the log shows the whole vocabulary.
            SafeLog.info("Registered the MMO screens in the shared routing vocabulary, which now holds: "
                    + String.join(", ", Destinations.registeredTypes()));
        } catch (Throwable t) {
            // Only the message is logged, so a throwable without a message shows up as "null".
            SafeLog.severe("Failed to register MMO destinations: " + t.getMessage());
        }
    }

    // ── Opening helpers ─────────────────────────────────────────────────────

    /** Registers a destination type whose codec carries no fields. */
    private static <D extends Destination> void simple(
            @Nonnull String typeId, @Nonnull Class<D> type, @Nonnull Supplier<D> factory,
            @Nonnull DestinationHandler<D> opener) {
        // No content kind is set on this path.
        Destinations.register(OWNER, simpleType(typeId, type, factory, opener));
    }

    /** The same, with a content kind declared. */
    private static <D extends Destination> void simple(
            @Nonnull String typeId, @Nonnull Class<D> type, @Nonnull Supplier<D> factory,
            @Nonnull DestinationKind kind, @Nonnull DestinationHandler<D> opener) {
        // The kind is applied to the built type before it is registered.
        Destinations.register(OWNER, simpleType(typeId, type, factory, opener).withKind(kind));
    }

    /** Builds a destination type with a field-less codec. */
    @Nonnull
    private static <D extends Destination> DestinationType<D> simpleType(
            @Nonnull String typeId, @Nonnull Class<D> type, @Nonnull Supplier<D> factory,
            @Nonnull DestinationHandler<D> opener) {
        // The codec has no appended fields, so decoding just creates a new instance from the
        // factory. That suits the field-less marker classes.
        return DestinationType.of(typeId, type, BuilderCodec.builder(type, factory).build(), opener);
    }

    /**
     * A skill's tree, named by the skill. Refuses when no skill is named rather than
     * guessing a default.
     */
    private static boolean openSkillTree(@Nonnull SkillTree d, @Nonnull DestinationContext ctx) {
        // For example, "  MINING " becomes "MINING". A blank or missing skill becomes null, and
        // the method returns false without building a page.
        String skill = trimToNull(d.skill);
        return skill != null && openPage(ctx, pr -> new SkillTreePage(pr, skill));
    }

    /**
     * Opens a custom page for the player entity dispatched against.
     *
     * An entity that does not answer as a player is reported as not opened.
     *
     * The factory receives the {@link PlayerRef} it proved exists.
     */
    private static boolean openPage(@Nonnull DestinationContext ctx,
                                    @Nonnull Function<PlayerRef, CustomUIPage> factory) {
        // Null when the dispatched entity does not answer as a player.
        PlayerRef playerRef = ctx.playerRef();
        if (playerRef == null) {
            SafeLog.fine("An MMO screen was asked for on an entity that does not answer as a player");
            return false;
        }
        // The factory runs only after the null check, so pages never receive a null PlayerRef. The
        // page is opened through the player's page manager, using the context's entity reference
        // and store.
        ctx.player().getPageManager().openCustomPage(ctx.playerReference(), ctx.store(), factory.apply(playerRef));
        return true;
    }

    // ── Doctor checks ───────────────────────────────────────────────────────

    @Nonnull
    private static List<Finding> checkShop(@Nonnull Shop d, @Nonnull String where) {
        // getShop has already trimmed the id, and a blank one comes back as null.
        String id = d.getShop();
        // Three cases give no finding. A missing id passes because the Shop codec documentation
        // allows the storefront to be left out. An empty id set passes because there is nothing
        // loaded to compare against. An id the config already has passes too.
        if (id == null || ShopConfig.getInstance().ids().isEmpty() || ShopConfig.getInstance().has(id)) return List.of();
        // A shop refused by its mod gate is not reported.
        if (refused(ShopConfig.getInstance(), id)) return List.of();
        // Raised as a warning rather than an error, because installing the pack that ships the
        // storefront makes the id valid.
        return List.of(Finding.warning(DOMAIN, "UNKNOWN_SHOP",
                "opens the storefront '" + id + "', which no loaded layer declares; it opens nothing until "
                        + "the pack that ships that storefront is installed", where));
    }

    /**
     * A missing skill is an error, not a warning, because openSkillTree refuses every time in that
     * case.
     */
    @Nonnull
    private static List<Finding> checkSkillTree(@Nonnull SkillTree d, @Nonnull String where) {
        String skill = trimToNull(d.skill);
        if (skill == null) {
            return List.of(Finding.error(DOMAIN, "SKILL_TREE_NO_SKILL",
                    "opens a skill tree but names no Skill, so it opens nothing at all", where));
        }
        // An empty roster skips the check.
        List<String> skills = SkillRegistry.getInstance().allSkillIds();
        // The match ignores case, so "mining" passes against "MINING"; the name has already been
        // trimmed.
        if (skills.isEmpty() || containsIgnoreCase(skills, skill)) return List.of();
        return List.of(Finding.warning(DOMAIN, "UNKNOWN_SKILL",
                "opens the tree for '" + skill + "', which is not a skill on this server; check the "
                        + "spelling against custom-skills.json or the built-in roster", where));
    }

    /**
     * Follows the same rules as checkShop, but against the board config.
     */
    @Nonnull
    private static List<Finding> checkBoard(@Nonnull Board d, @Nonnull String where) {
        String id = d.getBoard();
        // A missing id, an empty board id set or a known id all give no finding.
        if (id == null || BoardConfig.getInstance().ids().isEmpty() || BoardConfig.getInstance().has(id)) return List.of();
        // A board refused by its mod gate is not reported.
        if (refused(BoardConfig.getInstance(), id)) return List.of();
        return List.of(Finding.warning(DOMAIN, "UNKNOWN_BOARD",
                "opens the board '" + id + "', which no loaded layer declares; it opens nothing until "
                        + "the pack that ships that board is installed", where));
    }

    /** Whether the registry refused this id over its mod gate, looked up by its trimmed, lower-cased form. */
    private static boolean refused(@Nonnull AbstractKeyedAssetConfig<?> registry, @Nonnull String id) {
        // Lower-casing with Locale.ROOT keeps the key the same whatever the server's default
        // locale is.
        return registry.modGateRefused().containsKey(id.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Null entries in the roster are skipped rather than matched.
     */
    private static boolean containsIgnoreCase(@Nonnull Iterable<String> values, @Nonnull String wanted) {
        String lower = wanted.toLowerCase(Locale.ROOT);
        for (String v : values) {
            // Both sides are lower-cased with Locale.ROOT, so the comparison does not depend on
            // the default locale.
            if (v != null && v.toLowerCase(Locale.ROOT).equals(lower)) return true;
        }
        return false;
    }

    @Nullable
    private static String trimToNull(@Nullable String s) {
        // Null, "" and "   " all become null; any other value comes back without its surrounding
        // whitespace.
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    // ── Argument types ──────────────────────────────────────────────────────

    /** The skill category to open on. The category is optional. */
    public static final class Skills extends Destination {

        /**
         * Holds the raw decoded text. It is trimmed and upper-cased only when getCategory reads
         * it.
         */
        @Nullable protected String category;

        /**
         * Encodes and decodes the Category key directly into the category field.
         */
        public static final BuilderCodec<Skills> CODEC =
                BuilderCodec.builder(Skills.class, Skills::new)
                        .append(new KeyedCodec<>("Category", Codec.STRING, false),
                                (d, v) -> d.category = v, d -> d.category)
                        .documentation("Which skill category to open on: GATHERING, COMBAT, CRAFTING or MISC. "
                                + "Leave it out to open on every skill.")
                        .add()
                        .build();

        /** Null when it was left out OR named nothing a category is called: both mean "every skill". */
        @Nullable
        public SkillCategory getCategory() {
            // A blank value counts as left out.
            String raw = trimToNull(category);
            if (raw == null) return null;
            try {
                // Upper-casing first lets "combat" resolve to COMBAT.
                return SkillCategory.valueOf(raw.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // Unknown category: open on all skills.
                return null;
            }
        }
    }

    /**
     * This and the classes below carry no fields, so each screen is identified only by its class
     * and opened through a field-less codec.
     */
    public static final class Hub extends Destination {}

    public static final class QuestLog extends Destination {}

    public static final class Achievements extends Destination {}

    public static final class Abilities extends Destination {}

    public static final class Mastery extends Destination {}

    public static final class Boosts extends Destination {}

    public static final class Onboarding extends Destination {}

    public static final class ThemePicker extends Destination {}

    public static final class ClassHub extends Destination {}

    public static final class SkillLeaderboard extends Destination {}

    public static final class Settings extends Destination {}

    public static final class Admin extends Destination {}

    /** To a named storefront. */
    public static final class Shop extends Destination {

        /**
         * Holds the raw decoded id; getShop returns it trimmed.
         */
        @Nullable protected String shop;

        /**
         * Reads and writes the Shop key straight into the shop field.
         */
        public static final BuilderCodec<Shop> CODEC =
                BuilderCodec.builder(Shop.class, Shop::new)
                        .append(new KeyedCodec<>("Shop", Codec.STRING, false),
                                (d, v) -> d.shop = v, d -> d.shop)
                        .documentation("Which storefront to open, by its id. Leave it out where the thing being "
                                + "opened already says which one - a shop block, a shopkeeper.")
                        .add()
                        .build();

        /**
         * Returns the trimmed id, or null when it is blank or absent.
         */
        @Nullable
        public String getShop() { return trimToNull(shop); }
    }

    /** To one skill's tree. The skill is the whole argument. */
    public static final class SkillTree extends Destination {

        /**
         * Holds the raw decoded skill id. openSkillTree and checkSkillTree trim it themselves.
         */
        @Nullable protected String skill;

        /**
         * Reads and writes the Skill key straight into the skill field.
         */
        public static final BuilderCodec<SkillTree> CODEC =
                BuilderCodec.builder(SkillTree.class, SkillTree::new)
                        .append(new KeyedCodec<>("Skill", Codec.STRING, false),
                                (d, v) -> d.skill = v, d -> d.skill)
                        .documentation("Whose tree to open, by skill id (MINING, HERBALISM, a custom skill's own "
                                + "id). Required: there is no default tree.")
                        .add()
                        .build();

        /**
         * Returns the stored value as it is, untrimmed, unlike getShop and getBoard.
         */
        @Nullable
        public String getSkill() { return skill; }
    }

    /** To a named board. */
    public static final class Board extends Destination {

        /**
         * Holds the raw decoded board id; getBoard returns it trimmed.
         */
        @Nullable protected String board;

        /**
         * Reads and writes the Board key straight into the board field.
         */
        public static final BuilderCodec<Board> CODEC =
                BuilderCodec.builder(Board.class, Board::new)
                        .append(new KeyedCodec<>("Board", Codec.STRING, false),
                                (d, v) -> d.board = v, d -> d.board)
                        .documentation("Which board of contracts to open, by its id. Leave it out where the thing "
                                + "being opened already says which one - a board block, a bounty master.")
                        .add()
                        .build();

        /**
         * Returns the trimmed id, or null when it is blank or absent, and checkBoard relies on
         * this.
         */
        @Nullable
        public String getBoard() { return trimToNull(board); }
    }
}
