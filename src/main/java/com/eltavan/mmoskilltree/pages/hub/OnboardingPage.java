package com.eltavan.mmoskilltree.pages.hub;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.board.BountyRef;
import com.eltavan.common.board.asset.BountyAsset;
import com.eltavan.common.commerce.asset.WhereAxis;
import com.eltavan.common.commerce.fold.AssetBoardCatalog;
import com.eltavan.common.commerce.fold.AssetShopCatalog;
import com.eltavan.common.commerce.fold.BoardAssetSpec;
import com.eltavan.common.commerce.fold.BountyAssetRef;
import com.eltavan.common.commerce.fold.CommerceDefaults;
import com.eltavan.common.commerce.fold.CommerceEngines;
import com.eltavan.common.commerce.fold.CommerceFold;
import com.eltavan.common.commerce.fold.ShopEntryOffer;
import com.eltavan.common.commerce.page.CommercePages;
import com.eltavan.common.commerce.page.CommerceText;
import com.eltavan.common.commerce.page.CurrencyText;
import com.eltavan.common.cost.Cost;
import com.eltavan.common.cost.ItemCost;
import com.eltavan.common.currency.CurrencyDef;
import com.eltavan.common.currency.asset.CurrencyAsset;
import com.eltavan.common.currency.asset.CurrencyConfig;
import com.eltavan.common.loot.reward.RewardChips;
import com.eltavan.common.loot.reward.RewardGrants;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.npc.NpcDestinations;
import com.eltavan.common.objectives.book.ObjectiveBookDeps;
import com.eltavan.common.objectives.book.ObjectiveBookPages;
import com.eltavan.common.objectives.book.achievement.AchievementReader;
import com.eltavan.common.objectives.journal.QuestPresentation;
import com.eltavan.common.objectives.journal.QuestReader;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.occurrence.Occurrences;
import com.eltavan.common.progress.asset.ContentRewardsAsset;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.shop.ShopEngine;
import com.eltavan.common.subject.Subject;
import com.eltavan.common.ui.kit.DetailBindings;
import com.eltavan.common.ui.kit.DetailBlock;
import com.eltavan.common.ui.kit.DetailLine;
import com.eltavan.common.ui.kit.DetailPainter;
import com.eltavan.common.ui.kit.DetailToggle;
import com.eltavan.common.ui.kit.DetailView;
import com.eltavan.common.ui.kit.EmptyState;
import com.eltavan.common.ui.kit.EmptyStatePainter;
import com.eltavan.common.ui.kit.LedgerBindings;
import com.eltavan.common.ui.kit.LedgerPainter;
import com.eltavan.common.ui.kit.LedgerRow;
import com.eltavan.common.ui.kit.LedgerSection;
import com.eltavan.common.ui.kit.Mark;
import com.eltavan.common.ui.kit.Picture;
import com.eltavan.common.ui.kit.RowSize;
import com.eltavan.common.ui.kit.Tick;
import com.eltavan.common.ui.kit.Tone;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.config.QuestConfig;
import com.eltavan.mmoskilltree.config.SkillTreeConfig;
import com.eltavan.mmoskilltree.content.objective.TargetNameResolver;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.mastery.MasteryNode;
import com.eltavan.mmoskilltree.mastery.MasteryService;
import com.eltavan.mmoskilltree.mastery.MasteryTrack;
import com.eltavan.mmoskilltree.pages.MmoDestinations;
import com.eltavan.mmoskilltree.pages.ToastablePage;
import com.eltavan.mmoskilltree.pages.render.CostRenderer;
import com.eltavan.mmoskilltree.pages.render.CurrencyIconUtil;
import com.eltavan.mmoskilltree.pages.render.HelpButtonUtil;
import com.eltavan.mmoskilltree.pages.render.MasteryTextUtil;
import com.eltavan.mmoskilltree.pages.render.QuestToasts;
import com.eltavan.mmoskilltree.pages.render.RewardVisibility;
import com.eltavan.mmoskilltree.pages.render.ShopEntryIconResolver;
import com.eltavan.mmoskilltree.pages.render.SkillFilterUtil;
import com.eltavan.mmoskilltree.pages.render.StatusDots;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.pages.skill.SkillTreePage;
import com.eltavan.mmoskilltree.pages.skill.ViewXpPage;
import com.eltavan.mmoskilltree.quest.QuestService;
import com.eltavan.mmoskilltree.quest.QuestState;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OnboardingPage extends ToastablePage<OnboardingPage.OnboardingEventData> {
    /** The onboarding quest completed by finishing this walkthrough. */
    private static final String ONBOARDING_QUEST_ID = "getting_started";
    /** The quest also completed when the walkthrough is finished inside the temple world. */
    private static final String TEMPLE_MEETING_QUEST_ID = "meet_at_the_temple";
    /** Forgotten Temple gameplay config that identifies the temple world. */
    private static final String TEMPLE_GAMEPLAY_CONFIG = "ForgottenTemple";
    /** The guide dialogue opened when the walkthrough hands over to the hub. */
    private static final String GUIDE_DIALOGUE = "Mmo_Hub_Intro";
    /** The guide NPC the dialogue is opened on behalf of. */
    private static final String GUIDE_NPC = "Mmo_Hub";
    /** The shared book layout used by the list + detail previews. */
    private static final String BOOK_PREVIEW = "Pages/PreviewBook.ui";

    private int currentStep = 0;

    /** Does completing the onboarding quest hand the player over to the hub afterwards? If
     *  not, finishing only closes the page. */
    private final boolean openHubOnFinish;

    public OnboardingPage(@Nonnull PlayerRef playerRef) {
        this(playerRef, true);
    }

    public OnboardingPage(@Nonnull PlayerRef playerRef, boolean openHubOnFinish) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, OnboardingEventData.CODEC);
        this.openHubOnFinish = openHubOnFinish;
    }

    /**
     * The left pane is scripted story (title, body, nav); the right pane is a live
     * preview of the surface each topic teaches, drawn from the player's real data.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        ThemeRetint.appendThemed(cmd, "Pages/OnboardingPage.ui", ThemeRetint.frame());

        SkillComponent component = MMOSkillTreeAPI.getSkillComponent(store, ref);
        if (component == null) {
            component = new SkillComponent();
        }

        List<OnboardingTopics.Topic> steps = OnboardingTopics.visible();
        // The visible topic list is read fresh on every build, so a saved index can point past its
        // end. Any index outside 0..size-1 starts the walkthrough over at step 0 rather than
        // throwing from get.
        if (currentStep < 0 || currentStep >= steps.size()) {
            currentStep = 0;
        }
        OnboardingTopics.Topic step = steps.get(currentStep);

        Player player = store.getComponent(ref, Player.getComponentType());

        cmd.set("#TutTitle.TextSpans", Msg.tr(step.titleKey()));
        cmd.set("#TutBody.TextSpans", Msg.tr(step.bodyKey()));
        cmd.set("#StepIndicator.TextSpans", Msg.tr("ui.hub.tutorial.step", currentStep + 1, steps.size()));

        // The five book-style topics share one layout. Each other preview kind has its own
        // fragment, and populatePreview must paint into matching element ids.
        String frag = switch (step.preview()) {
            case QUESTS, ACHIEVEMENTS, MASTERY, SHOP, BOUNTIES -> BOOK_PREVIEW;
            case WALLET -> "Pages/PreviewWallet.ui";
            case GENERIC -> "Pages/PreviewGeneric.ui";
            case SKILL_CARDS -> "Pages/PreviewSkillCards.ui";
            case NODE_CARDS -> "Pages/PreviewNodeCards.ui";
        };
        cmd.append("#PreviewColumn", frag);
        // "[0]" addresses the fragment appended just above. It is the only child of the preview
        // column on each build.
        populatePreview(cmd, events, store, ref, player, component, "#PreviewColumn[0]", step);

        UIUtil.bindButton(events, "#CloseButton", "close");

        // Back is hidden on step 0, and its handler also refuses to go below 0.
        boolean hasBack = currentStep > 0;
        cmd.set("#BackBtn.Visible", hasBack);
        if (hasBack) {
            cmd.set("#BackBtn.Text", Msg.tr("ui.hub.tutorial.back"));
            events.addEventBinding(CustomUIEventBindingType.Activating, "#BackBtn",
                    EventData.of("Action", "back"), false);
        }

        boolean last = currentStep >= steps.size() - 1;
        // The last step shows Continue only when all three hold: the walkthrough hands over to the
        // hub, and the onboarding quest is already completed. Otherwise it shows Finish, and its
        // first press completes the quest.
        if (last && openHubOnFinish && onboardingQuestCompleted(store, ref)) {
            cmd.set("#NextBtn.Text", Msg.tr("ui.onboarding.continue"));
            events.addEventBinding(CustomUIEventBindingType.Activating, "#NextBtn",
                    EventData.of("Action", "continue"), false);
        } else {
            cmd.set("#NextBtn.Text", Msg.tr(last ? "ui.hub.tutorial.finish" : "ui.hub.tutorial.next"));
            events.addEventBinding(CustomUIEventBindingType.Activating, "#NextBtn",
                    EventData.of("Action", last ? "finish" : "next"), false);
        }

        // The help-button demo appears on the opening step only.
        if (currentStep == 0) {
            cmd.set("#HelpDemoRow.Visible", true);
            cmd.set("#HelpDemoCaption.TextSpans", Msg.tr("ui.onboarding.welcome.help_demo"));
            HelpButtonUtil.preview(cmd, "#HelpDemoSlot", "en");
        }
        // Drawn last, so a toast queued by the previous event shows on top of the rebuilt page.
        renderToastInto(cmd);
    }

    /** Whether the onboarding quest is already completed; peeks at the progress component
     *  without creating it. */
    private boolean onboardingQuestCompleted(@Nonnull Store<EntityStore> store,
                                             @Nonnull Ref<EntityStore> ref) {
        // Peeking avoids creating a progress component just to render a button label. A player
        // without one reads as not completed.
        ZigProgressComponent quests = MMOSkillTreePlugin.getInstance().players()
                .peekComponent(store, ref, ZigProgressComponent.TYPE);
        return quests != null && QuestService.getQuestState(quests, ONBOARDING_QUEST_ID) == QuestState.COMPLETED;
    }

    /**
     * Renders the right-pane preview for a topic. The Quests, Achievements, Mastery, Shop,
     * and Bounties topics paint the player's own entries into the shared "book" layout (a
     * {@link LedgerPainter} list + a {@link DetailPainter} page for the selected row); the
     * Wallet topic paints the player's currency balances; the Generic topic shows the
     * topic's motif icon; the card topics show skill and skill-tree node cards.
     */
    private void populatePreview(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                                 @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                 @Nullable Player player, @Nonnull SkillComponent component,
                                 @Nonnull String p, @Nonnull OnboardingTopics.Topic step) {
        cmd.set(p + " #TitleAccent.Background", step.accent());
        cmd.set(p + " #Tag.TextSpans", Msg.tr(step.titleKey()));
        OnboardingTopics.PreviewSample sample = step.sample();
        switch (step.preview()) {
            case QUESTS -> paintBook(cmd, events, p, step, read(() -> questsPreview(store, ref)),
                    Msg.tr("ui.onboarding.quests.none"));
            case ACHIEVEMENTS -> paintBook(cmd, events, p, step, read(() -> achievementsPreview(store, ref)),
                    Msg.tr("ui.onboarding.achievements.none"));
            case MASTERY -> paintBook(cmd, events, p, step, read(() -> masteryPreview(player)),
                    Msg.tr("ui.mastery.no_tracks"));
            case SHOP -> paintBook(cmd, events, p, step, read(() -> shopPreview(store, player, step)),
                    Msg.tr("ui.shop.empty"));
            case BOUNTIES -> paintBook(cmd, events, p, step, read(() -> bountiesPreview(store, player)),
                    Msg.tr("ui.bounty.empty"));
            case WALLET -> populateWallet(cmd, player, p);
            case GENERIC -> {
                UIUtil.setItemIcon(cmd, p + " #Motif", sample != null ? sample.heroIcon() : null, null);
                String tag = step.motifTag();
                if (tag != null) {
                    cmd.set(p + " #MotifTag.TextSpans", Msg.raw(tag));
                }
            }
            case SKILL_CARDS -> populateSkillCards(cmd, events, store, ref, player, component, p);
            case NODE_CARDS -> populateNodeCards(cmd, events, player, component, p, sample);
            default -> { }
        }
    }

    /** Paint {@code preview} into the Preview book's list + detail + empty regions at
     * {@code p}. A {@code null}/empty preview shows only the empty-state, with
     * {@code noneMessage} as its note. */
    private void paintBook(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                           @Nonnull String p, @Nonnull OnboardingTopics.Topic step,
                           @Nullable OnboardingPreview.Preview preview, @Nonnull Message noneMessage) {
        // Both a failed read (null) and a preview with no entries take this path, so the panel
        // never shows an empty list frame.
        boolean empty = preview == null || preview.isEmpty();
        cmd.set(p + " #Body.Visible", !empty);
        cmd.set(p + " #PvEmpty.Visible", empty);
        if (empty) {
            EmptyStatePainter.paint(cmd, events, p + " #PvEmpty",
                    new EmptyState(Picture.NONE, Msg.tr(step.titleKey()), noneMessage, null), null);
            return;
        }
        // Read-only demo panel: every row/line binds null.
        LedgerPainter.paint(cmd, events, p + " #PvList", preview.list(), Set.of(),
                preview.selected(), PREVIEW_ROWS, RowSize.STANDARD, playerRef);
        DetailView page = preview.page();
        // The detail pane is hidden when the preview has no selected page, for example when the
        // selected id matches no row.
        cmd.set(p + " #PvPagePane.Visible", page != null);
        if (page != null) {
            DetailPainter.paint(cmd, events, p + " #PvPage", page, PREVIEW_LINES, playerRef);
        }
    }

    /**
     * Read a walkthrough preview from the player's real progression, or {@code null} if
     * reading it throws, so one failing data source does not take the whole page down.
     * Null flows into {@link #paintBook}, the book's ordinary empty-state.
     */
    @Nullable
    private static OnboardingPreview.Preview read(
            @Nonnull Supplier<OnboardingPreview.Preview> preview) {
        try {
            return preview.get();
        } catch (RuntimeException e) {
            SafeLog.warn("[onboarding] a walkthrough preview could not be read", e);
            return null;
        }
    }

    /**
     * Shows the player's top-2 available skills by level as cards via the shared
     * {@link ViewXpPage#renderSkillCardsInto}; shows {@code #EmptyNote} when the player
     * has no available skills.
     */
    private void populateSkillCards(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                                    @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                    @Nullable Player player, @Nonnull SkillComponent component, @Nonnull String p) {
        // With no Player the list is empty and the empty note shows. A copy is taken because it is
        // sorted in place below.
        List<String> active = player != null
                ? new ArrayList<>(SkillFilterUtil.getAvailableSkillIds(player, null))
                : new ArrayList<>();
        if (active.isEmpty()) {
            cmd.set(p + " #EmptyNote.Visible", true);
            cmd.set(p + " #EmptyNote.TextSpans", Msg.tr("ui.onboarding.skills.no_skills"));
            return;
        }
        // Sorted by level, highest first. Ties keep their incoming order because List.sort is
        // stable. For levels a=5, b=12, c=5 the result is b, a, c.
        active.sort((a, b) -> Integer.compare(component.getLevelByName(b), component.getLevelByName(a)));
        // subList is a view of the first two entries (or one, if only one skill is available).
        List<String> top = active.subList(0, Math.min(2, active.size()));

        new ViewXpPage(playerRef).renderSkillCardsInto(cmd, events, store, ref, component, top, p + " #CardHost", false);
    }

    /** Picks an example skill-tree node with >= 2 visible choices matching the sample's
     * reward type and draws them with the shared {@link SkillTreePage#appendChoiceCard}. */
    private void populateNodeCards(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                                   @Nullable Player player, @Nonnull SkillComponent component, @Nonnull String p,
                                   @Nullable OnboardingTopics.PreviewSample sample) {
        NodePick pick = pickExampleNode(player,
                sample != null ? sample.nodeSkillId() : null,
                sample != null ? sample.nodeRewardType() : null);
        if (pick == null) {
            cmd.set(p + " #EmptyNote.Visible", true);
            cmd.set(p + " #EmptyNote.TextSpans", Msg.tr("ui.onboarding.skilltree.no_nodes"));
            return;
        }
        // A sample count of 0 or less, or no sample, means two cards. The count is also capped by
        // the rewards found: wanting 3 with 2 matches draws 2.
        int want = sample != null && sample.nodeCount() > 0 ? sample.nodeCount() : 2;
        int n = Math.min(want, pick.rewards().size());
        int playerLevel = component.getLevelByName(pick.skillId());
        // The node is judged unlocked at the player's level in the picked skill. A missing level
        // reads as whatever getLevelByName returns for an unknown name.
        boolean unlocked = pick.node().isUnlocked(playerLevel);
        for (int i = 0; i < n; i++) {
            SkillTreePage.appendChoiceCard(cmd, events, p + " #CardHost", i, pick.rewards().get(i),
                    pick.node(), pick.skillId(), component, player, unlocked,
                    false, false, true, false,
                    pick.node().getTier(), 0, i);
        }
    }

    /** The player's balances in up to five enabled, non-item-backed currencies, each drawn
     * as a {@code Pages/WalletChipRow.ui} chip. */
    private void populateWallet(@Nonnull UICommandBuilder cmd, @Nullable Player player, @Nonnull String p) {
        List<CurrencyDef> shown = new ArrayList<>();
        // Enabled currencies are taken in the order the config returns them. The first five that
        // are not item-backed are shown.
        for (CurrencyAsset authored : CurrencyConfig.getInstance().enabled()) {
            CurrencyDef def = CommerceFold.currencyDef(authored);
            if (!def.isItemBacked()) { // item-backed currencies are left out
                shown.add(def);
            }
            // The cap is checked after each candidate, so at most five chips are added. Skipped
            // item-backed currencies do not count toward it.
            if (shown.size() >= 5) {
                break;
            }
        }

        if (shown.isEmpty()) {
            cmd.set(p + " #EmptyNote.Visible", true);
            cmd.set(p + " #EmptyNote.TextSpans", Msg.tr("ui.onboarding.currencies.none"));
            return;
        }

        for (int i = 0; i < shown.size(); i++) {
            CurrencyDef def = shown.get(i);
            cmd.append(p + " #ChipHost", "Pages/WalletChipRow.ui");
            // Each append adds one child, so index i addresses the chip just appended.
            String cs = p + " #ChipHost[" + i + "]";
            CurrencyIconUtil.applyCurrencyIcon(cmd, cs + " #ChipIcon", def, "en");
            Subject walletSubject = Subject.of(player);
            // A null player gives no subject, and the balance shows as 0.
            long balance = walletSubject == null ? 0L
                    : CommerceDefaults.currencyEngine().balance(walletSubject, def.id());
            cmd.set(cs + " #ChipName.TextSpans", CostRenderer.currencyNameMsg(def.id()));
            String color = def.color();
            // An absent or empty authored color falls back to a fixed gold.
            cmd.set(cs + " #ChipName.Style.TextColor", color != null && !color.isEmpty() ? color : "#ffcc44");
            // Raw count.
            cmd.set(cs + " #ChipBalance.TextSpans", Msg.num(balance));
        }
    }

    // --- topic previews: real data rendered through the shared ui.kit primitives -------

    /** The player's quest ledger, painted into the book, four per page. */
    @Nullable
    private static OnboardingPreview.Preview questsPreview(@Nonnull Store<EntityStore> store,
                                                           @Nonnull Ref<EntityStore> ref) {
        com.eltavan.common.subject.Subject subject = ProgressionRuntime.subjects().questSubject(store, ref);
        if (subject == null) {
            return null;
        }
        QuestReader reader = QuestReader.of(ProgressionRuntime.quests(), subject,
                QuestPresentation.of(ObjectiveBookPages.resolvedDeps()),
                subject.id(), System.currentTimeMillis());
        return OnboardingPreview.quests(reader, OnboardingPreview.ROWS);
    }

    /** The player's achievements, read through the shared {@link AchievementReader}, four
     * per page. */
    @Nullable
    private OnboardingPreview.Preview achievementsPreview(@Nonnull Store<EntityStore> store,
                                                          @Nonnull Ref<EntityStore> ref) {
        com.eltavan.common.subject.Subject subject = ProgressionRuntime.subjects().achievementSubject(store, ref);
        if (subject == null) {
            return null;
        }
        ObjectiveBookDeps deps = ObjectiveBookPages.resolvedDeps();
        AchievementReader reader = AchievementReader.of(ProgressionRuntime.achievements(), subject,
                deps, playerRef.getUuid(), Occurrences.source(), deps.seen(),
                System.currentTimeMillis());
        return OnboardingPreview.achievements(reader, OnboardingPreview.ROWS);
    }

    /** The first visible mastery track (by id) with its first four nodes as the book list,
     * each node's description and cost as its detail page. */
    @Nullable
    private static OnboardingPreview.Preview masteryPreview(@Nullable Player player) {
        List<MasteryTrack> tracks = new ArrayList<>(MasteryConfig.getInstance().getVisibleTracks());
        // Sorting by id makes "first track" stable no matter how the config orders its visible
        // tracks.
        tracks.sort(Comparator.comparing(t -> t.id));
        MasteryTrack t = tracks.isEmpty() ? null : tracks.get(0);
        if (t == null || t.nodes.isEmpty()) {
            return null;
        }
        // The list is a view shared by the rows and the detail lookup below. Both see the same at
        // most four nodes.
        List<MasteryNode> nodes = t.nodes.subList(0, Math.min(OnboardingPreview.ROWS, t.nodes.size()));
        List<LedgerRow> rows = new ArrayList<>(nodes.size());
        for (MasteryNode n : nodes) {
            rows.add(new LedgerRow(n.id, orEmpty(MasteryTextUtil.nodeTitleMsg(t, n)), null,
                    Picture.item(n.icon), Tone.NEUTRAL, null, null, null, Mark.NONE, false));
        }
        return OnboardingPreview.of(
                OnboardingPreview.single("mastery", MasteryTextUtil.trackTitleMsg(t), rows),
                OnboardingPreview.ROWS,
                id -> {
                    // Linear search is fine: the list holds at most four nodes. An unknown id
                    // yields no detail page.
                    for (MasteryNode n : nodes) {
                        if (n.id.equals(id)) {
                            return page(Picture.item(n.icon), orEmpty(MasteryTextUtil.nodeTitleMsg(t, n)),
                                    MasteryTextUtil.nodeDescMsg(t, n),
                                    costBlock(n.cost.base(), player), null);
                        }
                    }
                    return null;
                });
    }

    /**
     * The first shop visible to the viewer and its first four offers, each row toned by
     * whether the player can buy it, with the offer's cost and rewards as its detail page.
     */
    @Nullable
    private static OnboardingPreview.Preview shopPreview(@Nonnull Store<EntityStore> store,
                                                         @Nullable Player player,
                                                         @Nonnull OnboardingTopics.Topic step) {
        // Only the first shop visible from the viewer's location is used. With none, offers is
        // empty and the preview is null.
        String shopId = CommercePages.firstShopId(WhereAxis.viewer(store));
        List<ShopEntryOffer> offers = shopId == null ? List.of() : AssetShopCatalog.getInstance().offersOf(shopId);
        if (offers.isEmpty()) {
            return null;
        }
        Subject subject = Subject.of(player);
        ShopEngine shops = CommerceEngines.shops();
        long now = System.currentTimeMillis();
        List<ShopEntryOffer> top = offers.subList(0, Math.min(OnboardingPreview.ROWS, offers.size()));
        List<LedgerRow> rows = new ArrayList<>(top.size());
        for (ShopEntryOffer offer : top) {
            // A viewer without a subject is treated as unable to pay, which makes the row blocked
            // rather than ready.
            String refusal = subject == null ? "cannot_pay" : shops.canPurchase(subject, offer, now).reason();
            rows.add(new LedgerRow(offer.offerId(), shopTitleMsg(offer), null,
                    Picture.item(ShopEntryIconResolver.resolve(offer)),
                    toneOf(refusal), null, null, null, Mark.NONE, false));
        }
        // The chip source is resolved once and captured, so each detail page reuses it.
        RewardChips.Source chips = rewardChips();
        return OnboardingPreview.of(
                OnboardingPreview.single("shop", Msg.tr(step.titleKey()), rows),
                OnboardingPreview.ROWS,
                id -> {
                    for (ShopEntryOffer offer : top) {
                        if (offer.offerId().equals(id)) {
                            return page(Picture.item(ShopEntryIconResolver.resolve(offer)),
                                    shopTitleMsg(offer), null,
                                    costBlock(offer.cost(), player),
                                    rewardsBlock(offer.rewards(), chips));
                        }
                    }
                    return null;
                });
    }

    /**
     * The first enabled bounty board visible to the viewer and its first four posted
     * bounties, each with its flavor text and rewards as its detail page.
     */
    @Nullable
    private static OnboardingPreview.Preview bountiesPreview(@Nonnull Store<EntityStore> store,
                                                             @Nullable Player player) {
        Subject subject = Subject.of(player);
        BoardAssetSpec board = null;
        // The first enabled board in catalog order wins. Disabled boards are passed over.
        for (BoardAssetSpec candidate : AssetBoardCatalog.getInstance().boardsIn(WhereAxis.viewer(store))) {
            if (candidate.enabled()) {
                board = candidate;
                break;
            }
        }
        // A board is required, and so is a subject, because the posted set is computed per
        // subject.
        if (board == null || subject == null) {
            return null;
        }
        // The active set is computed at the current time. The same player may see a different
        // posting on a later build.
        List<BountyRef> posted = com.eltavan.common.commerce.fold.CommerceEngines.boards().activeSetFor(
                subject, board, AssetBoardCatalog.getInstance().pool(), System.currentTimeMillis());
        if (posted.isEmpty()) {
            return null;
        }
        // Every bounty row and page uses the board's icon, not a per-bounty icon.
        var boardIcon = Picture.item(board.asset().getIcon());
        List<BountyRef> top = posted.subList(0, Math.min(OnboardingPreview.ROWS, posted.size()));
        List<LedgerRow> rows = new ArrayList<>(top.size());
        for (BountyRef b : top) {
            rows.add(new LedgerRow(b.bountyId(), bountyTitle(b), null, boardIcon, Tone.AVAILABLE,
                    null, null, null, Mark.NONE, false));
        }
        RewardChips.Source chips = rewardChips();
        Message boardTitle = CommerceText.title(board.asset().getText(), null, Msg.raw(board.boardId()));
        return OnboardingPreview.of(
                OnboardingPreview.single("board", boardTitle, rows),
                OnboardingPreview.ROWS,
                id -> {
                    for (BountyRef b : top) {
                        if (b.bountyId().equals(id)) {
                            BountyAsset asset = assetOf(b);
                            // Bounties not backed by an asset still get a page with a title, but
                            // with no flavor text and no rewards.
                            return page(boardIcon, bountyTitle(b),
                                    asset == null ? null : CommerceText.flavor(asset.getText(), null),
                                    null,
                                    asset == null ? null : rewardsBlock(allRewards(asset), chips));
                        }
                    }
                    return null;
                });
    }

    /** A bounty's title from its asset, else its id. */
    @Nonnull
    private static Message bountyTitle(@Nonnull BountyRef b) {
        BountyAsset asset = assetOf(b);
        return asset == null
                ? Msg.raw(b.bountyId())
                : CommerceText.title(asset.getText(), null, Msg.raw(b.bountyId()));
    }

    /** The backing asset when the ref is an asset-authored bounty, else {@code null}. */
    @Nullable
    private static BountyAsset assetOf(@Nonnull BountyRef b) {
        // Only asset-authored refs carry an asset. Any other BountyRef kind falls back to its id
        // for text.
        return b instanceof BountyAssetRef ref ? ref.asset() : null;
    }

    /** Every reward the bounty's asset declares (auto + claim). */
    @Nonnull
    private static List<RewardSpec> allRewards(@Nonnull BountyAsset asset) {
        ContentRewardsAsset pay = asset.getRewards();
        if (pay == null || pay.isEmpty()) {
            return List.of();
        }
        // Auto rewards come first, then claim rewards, all shown as one list with no split between
        // them.
        List<RewardSpec> out = new ArrayList<>(pay.auto());
        out.addAll(pay.claim());
        return out;
    }

    /** A selected-row detail page with the given blocks (null blocks dropped). */
    @Nonnull
    private static DetailView page(@Nonnull Picture picture, @Nonnull Message title,
                                   @Nullable Message lead, @Nullable DetailBlock first,
                                   @Nullable DetailBlock second) {
        // Blocks keep argument order: cost before rewards. A page with both null has no blocks,
        // only its lead.
        List<DetailBlock> blocks = new ArrayList<>(2);
        if (first != null) {
            blocks.add(first);
        }
        if (second != null) {
            blocks.add(second);
        }
        // Only the picture, title, lead and blocks are filled. Every other slot is left empty or
        // null.
        return new DetailView(picture, title, null, null, List.of(), null, null, null,
                lead, blocks, List.of(), null);
    }

    /**
     * Per-line cost block: each currency and item of the cost, ticked done when the
     * player's balance or inventory count covers it. Returns {@code null} for a missing
     * or free cost so the section doesn't render.
     */
    @Nullable
    private static DetailBlock costBlock(@Nullable Cost cost, @Nullable Player player) {
        if (cost == null || cost.isFree()) {
            return null;
        }
        Subject subject = Subject.of(player);
        List<DetailLine> lines = new ArrayList<>();
        // Each currency in the cost gets one line. The amount needed comes from the map value.
        for (Map.Entry<String, Long> part : cost.currencies().entrySet()) {
            String currencyId = part.getKey();
            // No subject reads as 0 held, so the line shows as not met.
            long have = subject == null ? 0L : CommerceDefaults.currencyEngine().balance(subject, currencyId);
            CurrencyDef def = CostRenderer.currency(currencyId);
            lines.add(new DetailLine(Picture.item(def == null ? null : CurrencyText.iconOf(def)),
                    CostRenderer.currencyAmountMsg(currencyId, part.getValue()),
                    null,
                    null, have >= part.getValue() ? Tick.DONE : Tick.LOCKED, null, false));
        }
        for (ItemCost item : cost.items()) {
            // Items are counted in the player's inventory. A null player holds 0, so every item
            // line is locked.
            long have = player != null ? MasteryService.countItem(player, item.item()) : 0L;
            lines.add(new DetailLine(Picture.item(item.item()), TargetNameResolver.itemNameMsg(item.item()),
                    Msg.join(Msg.raw("x"), Msg.num(item.count())), null, have >= item.count() ? Tick.DONE : Tick.LOCKED, null, false));
        }
        return new DetailBlock("cost", Msg.tr("ui.mastery.cost"), null, lines);
    }

    /** Reward block from {@link OnboardingPreview#rewardLines rewardLines}; omitted when
     * there is nothing to show. */
    @Nullable
    private static DetailBlock rewardsBlock(@Nonnull List<RewardSpec> rewards,
                                            @Nullable RewardChips.Source chips) {
        List<DetailLine> lines = OnboardingPreview.rewardLines(rewards, chips);
        // An empty reward list returns null, so page() drops the section entirely.
        return lines.isEmpty() ? null
                : new DetailBlock("rewards", Msg.tr("ui.quests.rewards_header"), null, lines);
    }

    /** The reward chips source from the resolved objective-book dependencies. */
    @Nonnull
    private static RewardChips.Source rewardChips() {
        return QuestPresentation.of(ObjectiveBookPages.resolvedDeps()).rewardChips();
    }

    /** Maps an offer's refusal reason to the shared status-dot tone. */
    @Nonnull
    private static Tone toneOf(@Nullable String refusal) {
        // Ready maps to available and limited to waiting. Every other status, including unknown
        // refusals, shows as blocked.
        return switch (StatusDots.forRefusal(refusal)) {
            case READY -> Tone.AVAILABLE;
            case LIMITED -> Tone.WAITING;
            default -> Tone.BLOCKED;
        };
    }

    /** Shop offer title from its asset, else the id. */
    @Nonnull
    private static Message shopTitleMsg(@Nonnull ShopEntryOffer offer) {
        return CommerceText.title(offer.asset().getText(), null, Msg.raw(offer.offerId()));
    }

    // --- skill-tree example picker ------------------------------------------------------

    private record NodePick(@Nonnull String skillId, @Nonnull SkillTreeNode node,
                            @Nonnull List<SkillReward> rewards) {}

    /** Finds an example skill whose tree has a node with >= 2 visible choices matching
     * {@code filter} (or any non-ability choice when null); {@code null} when there is none.
     * A non-empty {@code wantSkill} is the only skill tried; otherwise every available skill
     * is scanned. When {@code filter} is {@code ABILITY_UNLOCK}, combat skills are tried
     * first and a node with >= 2 active abilities is preferred, falling back to the first
     * node with >= 2 ability matches. Within a skill, nodes are tried lowest-level first. */
    @Nullable
    private static NodePick pickExampleNode(@Nullable Player player, @Nullable String wantSkill,
                                            @Nullable com.eltavan.mmoskilltree.skilltree.SkillRewardType filter) {
        SkillTreeConfig tc = SkillTreeConfig.getInstance();
        SkillRegistry registry = SkillRegistry.getInstance();
        List<String> ids = new ArrayList<>();
        // A named sample skill restricts the search to that one skill. An empty string counts as
        // unnamed.
        if (wantSkill != null && !wantSkill.isEmpty()) {
            ids.add(wantSkill);
        } else if (player != null) {
            // Ability mode tries combat skills first.
            if (filter == com.eltavan.mmoskilltree.skilltree.SkillRewardType.ABILITY_UNLOCK) {
                // Combat skills are listed first only in ability mode. They still must pass the
                // availability check below.
                ids.addAll(registry.allSkillIdsByCategory("COMBAT"));
            }
            for (String id : SkillFilterUtil.getAvailableSkillIds(player, null)) { // then any available tree
                // contains keeps each id once when a combat skill is also in the available list.
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        NodePick anyAbilityFallback = null; // >= 2 any-ability node, used if no all-active node exists
        for (String sid : ids) {
            // The availability check applies to a named sample skill too, so an unavailable named
            // skill yields no pick.
            if (!registry.isSkillAvailable(sid)) {
                continue;
            }
            List<SkillTreeNode> nodes = new ArrayList<>(tc.getSkillTreeByName(sid));
            // Lowest level-required nodes are tried first. Equal levels keep config order because
            // the sort is stable.
            nodes.sort((a, b) -> Integer.compare(a.getLevelRequired(), b.getLevelRequired()));
            for (SkillTreeNode node : nodes) {
                List<SkillReward> matches = new ArrayList<>();
                List<SkillReward> activeAbilities = new ArrayList<>();
                for (SkillReward r : node.getChoices()) {
                    // Choices hidden from this player are never counted, so the cards drawn are
                    // ones the player could see in the tree.
                    if (!RewardVisibility.isVisibleReward(r, player)) {
                        continue;
                    }
                    if (filter != null && r.getType() != filter) {
                        continue;
                    }
                    if (filter == null && r.getType() == com.eltavan.mmoskilltree.skilltree.SkillRewardType.ABILITY_UNLOCK) {
                        continue; // non-ability pick excludes ability rewards
                    }
                    matches.add(r);
                    if (filter == com.eltavan.mmoskilltree.skilltree.SkillRewardType.ABILITY_UNLOCK
                            && isActiveAbility(r)) {
                        activeAbilities.add(r);
                    }
                }
                if (filter == com.eltavan.mmoskilltree.skilltree.SkillRewardType.ABILITY_UNLOCK) {
                    // In ability mode, a node with two or more active abilities returns at once,
                    // with only those active ones as cards.
                    if (activeAbilities.size() >= 2) {
                        return new NodePick(sid, node, activeAbilities);
                    }
                    // Only the first node with two or more ability matches is kept. The search
                    // goes on in case a later node offers two active abilities.
                    if (anyAbilityFallback == null && matches.size() >= 2) {
                        anyAbilityFallback = new NodePick(sid, node, matches);
                    }
                    // Ability mode never takes the general two-match return below. It finishes
                    // either through the active return or through the fallback.
                    continue;
                }
                if (matches.size() >= 2) {
                    return new NodePick(sid, node, matches);
                }
            }
        }
        // Null in every mode except ability mode, where it is the first mixed-ability node found,
        // if any.
        return anyAbilityFallback;
    }

    /** True when a reward unlocks an ability whose {@link AbilityAsset} exists and is not
     * passive. */
    private static boolean isActiveAbility(@Nonnull SkillReward r) {
        // Any non-ability reward, and any ability id with no catalog entry, counts as not active.
        if (r.getType() != com.eltavan.mmoskilltree.skilltree.SkillRewardType.ABILITY_UNLOCK) {
            return false;
        }
        AbilityAsset asset = AbilityCatalog.getInstance().getAbility(r.getId());
        return asset != null && !asset.isPassive();
    }

    @Nonnull
    private static Message orEmpty(@Nullable Message msg) {
        // Used where a row or page title cannot be null. A missing title renders as blank text.
        return msg != null ? msg : Msg.raw("");
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull OnboardingEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // Events without a Player or an action are ignored.
        if (player == null || data.action == null) {
            return;
        }
        switch (data.action) {
            case "next" -> {
                // Next only increments, with no upper bound here. The range check in build is what
                // keeps the index valid; past the last topic it snaps back to 0.
                currentStep++;
                // Reopening this same instance rebuilds the page with the new step. currentStep
                // survives because it lives on the page object, not in the event.
                player.getPageManager().openCustomPage(ref, store, this);
            }
            case "back" -> {
                if (currentStep > 0) {
                    currentStep--;
                }
                player.getPageManager().openCustomPage(ref, store, this);
            }
            case "finish" -> {
                // Completing the onboarding quest hands the player over to the hub guide,
                // but only when this page leads to the hub at all; otherwise Finish closes.
                // The progress component is peeked, not created.
                ZigProgressComponent quests = openHubOnFinish
                        ? MMOSkillTreePlugin.getInstance().players()
                        .peekComponent(store, ref, ZigProgressComponent.TYPE) : null;
                Quest quest = openHubOnFinish ? QuestConfig.getInstance().getQuest(ONBOARDING_QUEST_ID) : null;
                // The quest is completed only once. A second Finish after completion, or a missing
                // component or quest definition, falls through to the hub hand-over, or to close.
                if (quests != null && quest != null
                        && QuestService.getQuestState(quests, ONBOARDING_QUEST_ID) != QuestState.COMPLETED) {
                    // The quest is completed before auto-accept runs, so any quest that becomes
                    // ready because of it can be picked up in the same action.
                    RewardGrants.GrantOutcome paid = QuestService.complete(store, ref, quests, quest);
                    QuestService.autoAcceptOnReady(store, ref);
                    SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
                    showToast(QuestToasts.completed(quest, skills, RewardGrants.GrantOutcome.receiptOf(paid)));
                    // Inside the Forgotten Temple, the temple-meeting quest is completed too.
                    if (inForgottenTemple(store)) {
                        Quest meetGuide = QuestConfig.getInstance().getQuest(TEMPLE_MEETING_QUEST_ID);
                        if (meetGuide != null && QuestService.getQuestState(quests, TEMPLE_MEETING_QUEST_ID)
                                != QuestState.COMPLETED) {
                            RewardGrants.GrantOutcome paidMeeting = QuestService.complete(store, ref, quests, meetGuide);
                            showToast(QuestToasts.completed(meetGuide, skills,
                                    RewardGrants.GrantOutcome.receiptOf(paidMeeting)));
                        }
                    }
                    // Rebuilding after completion makes the quest read as COMPLETED in build, so
                    // the last button turns from Finish into Continue.
                    player.getPageManager().openCustomPage(ref, store, this); // rebuild: Next becomes Continue
                } else if (openHubOnFinish) {
                    openGuideDialogue(player, ref, store);
                } else {
                    player.getPageManager().setPage(ref, store, Page.None);
                }
            }
            case "continue" -> openGuideDialogue(player, ref, store);
            // Closing does not complete the onboarding quest. Only Finish does.
            case "close" -> player.getPageManager().setPage(ref, store, Page.None);
            default -> { }
        }
    }

    /** Opens the hub guide's intro dialogue on behalf of the guide NPC. */
    private void openGuideDialogue(@Nonnull Player player, @Nonnull Ref<EntityStore> ref,
                                   @Nonnull Store<EntityStore> store) {
        MmoDestinations.open(
                NpcDestinations.Dialogue.of(GUIDE_DIALOGUE),
                GUIDE_NPC, player, ref, store);
    }

    /** Whether the player's world uses the Forgotten Temple gameplay config. Fail-closed:
     * any failure reads as not in the temple. */
    private static boolean inForgottenTemple(@Nonnull Store<EntityStore> store) {
        try {
            // Any failure, including a store whose external data is not an EntityStore or a
            // missing world config, is caught below and reads as outside the temple.
            World world = store.getExternalData().getWorld();
            return world != null
                    && TEMPLE_GAMEPLAY_CONFIG.equalsIgnoreCase(world.getWorldConfig().getGameplayConfig());
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static class OnboardingEventData {
        /**
         * Decodes only the "Action" key that each button binding sends. An event without it leaves
         * action null and is ignored.
         */
        public static final BuilderCodec<OnboardingEventData> CODEC =
                BuilderCodec.builder(OnboardingEventData.class, OnboardingEventData::new)
                        .append(new KeyedCodec<>("Action", Codec.STRING),
                                (data, value, info) -> data.action = value,
                                (data, info) -> data.action)
                        .add()
                        .build();

        public String action;
    }

    /** Read-only row bindings for the live preview: every binding is {@code null}, so
     * nothing in the preview list is interactive. */
    private static final LedgerBindings PREVIEW_ROWS = new LedgerBindings() {
        // Returning null binds no event, so preview rows cannot be clicked and cannot change page
        // state.
        @Override
        public EventData row(LedgerSection section, LedgerRow row) {
            return null;
        }

        @Override
        public EventData section(LedgerSection section) {
            return null;
        }

        @Override
        public EventData showMore(LedgerSection section) {
            return null;
        }
    };

    /** Read-only detail bindings for the live preview (see {@link #PREVIEW_ROWS}). */
    private static final DetailBindings PREVIEW_LINES = new DetailBindings() {
        // Like the row bindings: detail lines and toggles in the preview stay inert.
        @Override
        public EventData line(DetailBlock block, DetailLine line) {
            return null;
        }

        @Override
        public EventData toggle(DetailToggle toggle) {
            return null;
        }
    };
}
