/*
 * Renders a class selection screen and reacts to clicks on it. build applies the themed template
 * and fixed labels, then fills the wallet line, a rail of class cards and a detail pane for one
 * highlighted class. handleDataEvent receives the actions sent by the bound buttons: back,
 * selectCard and switch. For selectCard and switch it updates selectedClassId and the status
 * fields, then passes this same instance back to openCustomPage, so those fields carry into the
 * next render. ClassEventData is the payload, decoded from its "Action" and "ClassId" keys.
 */
package com.eltavan.mmoskilltree.pages.classes;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.MessageUtil;
import com.eltavan.common.commerce.fold.CommerceDefaults;
import com.eltavan.common.subject.Subject;
import com.eltavan.common.ui.ZigRichButton;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.classes.ClassAdvancement;
import com.eltavan.mmoskilltree.classes.ClassDefinition;
import com.eltavan.mmoskilltree.classes.ClassGrants;
import com.eltavan.mmoskilltree.classes.ClassService;
import com.eltavan.mmoskilltree.classes.SwitchPolicy;
import com.eltavan.mmoskilltree.config.ClassesConfig;
import com.eltavan.mmoskilltree.config.UIThemeConfig;
import com.eltavan.mmoskilltree.content.gate.GateSubject;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.ClassTextUtil;
import com.eltavan.mmoskilltree.pages.render.CostRenderer;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;
import com.eltavan.mmoskilltree.pages.render.StatValueText;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.pages.skill.ViewXpPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class selection / info page.
 *
 * <p>Layout: a left rail listing every visible class and a right detail pane
 * for the class currently highlighted in the rail. The rail card body is the
 * select button ({@code #ClassCardButton}); clicking a card re-renders the page
 * with the detail pane showing that class.</p>
 *
 * <p>The Switch button is rendered <em>disabled</em> for any non-OK
 * {@link ClassService.SelectResult} status, carrying the reason as the inline
 * status line.</p>
 */
public class MmoClassPage extends InteractiveCustomUIPage<MmoClassPage.ClassEventData> {

    /**
     * Item id used as the icon when a class definition has no icon, in both the rail cards and the
     * detail pane.
     */
    private static final String DEFAULT_ICON = "Tool_Hatchet_Crude";

    /**
     * Green used for the highlighted card's label and for a successful status line.
     */
    private static final String COLOR_CURRENT = "#4aff7f";
    /**
     * Label colour for rail cards that are not highlighted.
     */
    private static final String COLOR_INACTIVE_TEXT = "#b0c4d8";

    /**
     * Red for locked, unavailable and failed states in the cost line and the status line.
     */
    private static final String COLOR_LOCK = "#ff6b6b";
    /**
     * Amber used both for the cooldown message and for the cost preview of an allowed switch.
     */
    private static final String COLOR_COOLDOWN = "#ffaa4a";

    /**
     * Set by the constructor, by a selectCard click or by a successful switch. resolveSelected
     * matches it case-insensitively against the visible classes, so an id that is no longer
     * visible falls back to the current class.
     */
    @Nullable private String selectedClassId;
    /**
     * Result line of the last switch attempt, drawn at the end of every build until a selectCard
     * click clears it.
     */
    @Nullable private Message statusMsg;
    /**
     * Picks the status colour: true gives COLOR_LOCK, false gives COLOR_CURRENT.
     */
    private boolean statusErr;

    /**
     * With no preselected id, the detail pane starts on the player's current class, or on the
     * first visible class.
     */
    public MmoClassPage(@Nonnull PlayerRef playerRef) {
        this(playerRef, null);
    }

    /**
     * @param initialClassId pre-select this class in the detail pane on open, or
     *                       {@code null} to focus the current class (falling back
     *                       to the first visible class).
     */
    public MmoClassPage(@Nonnull PlayerRef playerRef, @Nullable String initialClassId) {
        // The player may dismiss or close the page, and button payloads are decoded with
        // ClassEventData.CODEC.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, ClassEventData.CODEC);
        this.selectedClassId = initialClassId;
    }

    /**
     * The theme, titles, section headers and Back binding are set before the availability checks,
     * so the empty-state hint still shows with a working Back button.
     */
    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder cmd,
                      UIEventBuilder events, Store<EntityStore> store) {
        // Apply the active ui-theme.
        ThemeRetint.appendThemed(cmd, UIThemeConfig.getInstance().getEffectiveTemplateForPage("MmoClassPage"),
                ThemeRetint.frame("#ClassRail"));

        // The player may be absent here, and it is passed on as nullable to the wallet, the gate
        // context and the selection check.
        Player player = store.getComponent(ref, Player.getComponentType());
        SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
        // Without skill data the page still renders, using a freshly constructed component in
        // place of the player's own.
        if (skills == null) skills = new SkillComponent();

        cmd.set("#PanelTitle.TextSpans", Msg.tr("ui.class.page.title"));
        cmd.set("#BackButton.Text", Msg.tr("ui.button.back"));
        cmd.set("#ClassesHeader.TextSpans", Msg.tr("ui.class.classes_header"));
        cmd.set("#GrantsHeader.TextSpans", Msg.tr("ui.class.grants_header"));
        cmd.set("#StartingItemsHeader.TextSpans", Msg.tr("ui.class.starting_items_header"));
        cmd.set("#AdvancementsHeader.TextSpans", Msg.tr("ui.class.advancements_header"));
        UIUtil.bindButton(events, "#BackButton", "back");

        // If the class service is unavailable, only the hint is shown and the rail and detail
        // sections are left unfilled.
        ClassService cs = ClassService.getInstance();
        if (!cs.isAvailable()) {
            cmd.set("#EmptyHint.Visible", true);
            cmd.set("#EmptyHint.TextSpans", Msg.tr("ui.class.pack_missing"));
            return;
        }
        // The rail card at index i is built from element i of this list, so the selectors in
        // buildRail follow its order.
        List<ClassDefinition> visible = new ArrayList<>(ClassesConfig.getInstance().getVisibleClasses());
        if (visible.isEmpty()) {
            cmd.set("#EmptyHint.Visible", true);
            cmd.set("#EmptyHint.TextSpans", Msg.tr("ui.class.pack_missing"));
            return;
        }

        // currentId stays null when the player has no current class, and then no card gets the
        // current badge.
        ClassDefinition current = cs.getCurrentClass(skills);
        String currentId = current != null ? current.getId() : null;

        // The detail pane shows the highlighted class: the rail-selected one, else
        // the current class, else the first visible class.
        ClassDefinition selected = resolveSelected(visible, currentId);
        // Because the empty-list case returned above, resolveSelected falls back at worst to the
        // first visible class.
        String selectedId = selected != null ? selected.getId() : null;

        // Gate context used to score the detail pane's switch state.
        GateSubject ctx = cs.buildContext(store, ref, player, skills);

        // The wallet uses the highlighted class's switch currency, so it changes as the player
        // clicks through the rail.
        buildWallet(cmd, skills, player, selected, cs);
        buildRail(cmd, events, visible, currentId, selectedId);
        if (selected != null) {
            buildDetail(cmd, events, skills, player, selected, currentId, cs, ctx);
        } else {
            cmd.set("#EmptyHint.Visible", true);
            cmd.set("#EmptyHint.TextSpans", Msg.tr("ui.class.no_class_selected"));
        }

        // The status from a previous switch event is repainted on each rebuild until cleared.
        if (statusMsg != null) {
            cmd.set("#StatusLabel.TextSpans", statusMsg);
            cmd.set("#StatusLabel.Style.TextColor", statusErr ? COLOR_LOCK : COLOR_CURRENT);
        }
    }

    /** Rail-selected class if still visible, else the current class, else the first. */
    @Nullable
    private ClassDefinition resolveSelected(@Nonnull List<ClassDefinition> visible, @Nullable String currentId) {
        // The match ignores case, so a stored "warrior" still finds a class with id "Warrior".
        if (selectedClassId != null) {
            for (ClassDefinition d : visible) {
                if (d.getId().equalsIgnoreCase(selectedClassId)) return d;
            }
        }
        if (currentId != null) {
            for (ClassDefinition d : visible) {
                if (d.getId().equalsIgnoreCase(currentId)) return d;
            }
        }
        // Final fallback is the first entry, which keeps the detail pane filled whenever any class
        // is visible.
        return visible.isEmpty() ? null : visible.get(0);
    }

    /** Wallet label for the pane header, in the selected class's switch cost currency. */
    private void buildWallet(@Nonnull UICommandBuilder cmd, @Nonnull SkillComponent skills,
                             @Nullable Player player, @Nullable ClassDefinition selected,
                             @Nonnull ClassService cs) {
        // Falls back to mastery_points when no class is selected or the policy
        // names no currency.
        String currencyId = "mastery_points";
        // For example, a policy naming "gold" shows the gold balance, while a null or empty
        // currency id keeps mastery_points.
        if (selected != null) {
            SwitchPolicy policy = cs.resolvePolicy(selected);
            if (policy.getCostCurrencyId() != null && !policy.getCostCurrencyId().isEmpty()) {
                currencyId = policy.getCostCurrencyId();
            }
        }
        // When no subject can be made for the player, the label shows a balance of 0 instead of
        // querying the currency engine.
        Subject subject = Subject.of(player);
        long balance = subject == null ? 0L : CommerceDefaults.currencyEngine().balance(subject, currencyId);
        cmd.set("#WalletLabel.TextSpans", Msg.tr("ui.class.wallet_line",
                CostRenderer.currencyNameMsg(currencyId), balance));
    }

    private void buildRail(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                           @Nonnull List<ClassDefinition> visible,
                           @Nullable String currentId, @Nullable String selectedId) {
        // The card template is looked up once and appended once per class.
        String cardTemplate = UIThemeConfig.getInstance().getEffectiveTemplateForPage("ClassCard");
        for (int i = 0; i < visible.size(); i++) {
            ClassDefinition def = visible.get(i);
            // Each append adds a child to #ClassList at the next index, so "#ClassList[i]"
            // addresses the card just added. This holds only while the cards are appended in list
            // order.
            cmd.append("#ClassList", cardTemplate);
            String sel = "#ClassList[" + i + "]";

            Message displayName = ClassTextUtil.classNameMsg(def);
            String icon = def.getIcon() != null ? def.getIcon() : DEFAULT_ICON;
            // The icon slot takes the name as plain text, so the composite message is flattened
            // first.
            cmd.set(sel + " #ClassCardIcon.Slots", UIUtil.iconSlots(icon, flatten(displayName)));

            // Rail card body is the select button; the current badge is its own label.
            boolean isSel = def.getId().equalsIgnoreCase(selectedId);
            boolean isCurrent = def.getId().equalsIgnoreCase(currentId);
            cmd.set(sel + " #ClassCardButton.Text", displayName);

            // Selection affordance: accent bar width and tinted button.
            String accent = UIThemeConfig.getInstance().getClassAccentColor(def.getId());
            cmd.set(sel + " #ClassCardAccentBar.Background", accent);
            // The accent bar is widened from 16 to 60 on the highlighted card, which together with
            // the background and text colour marks the selection.
            UIUtil.setFillWidth(cmd, sel + " #ClassCardAccentBar", isSel ? 60 : 16);
            cmd.set(sel + " #ClassCardButton.Style.Default.Background", isSel ? "#1a3d2e" : "#1a2633");
            cmd.set(sel + " #ClassCardButton.Style.Default.LabelStyle.TextColor",
                    isSel ? COLOR_CURRENT : COLOR_INACTIVE_TEXT);

            if (isCurrent) {
                cmd.set(sel + " #ClassCardBadge.TextSpans", Msg.tr("ui.class.current_badge"));
            } else {
                // The badge is cleared explicitly on cards that are not the current class, rather
                // than relying on whatever text the template holds.
                cmd.set(sel + " #ClassCardBadge.TextSpans", Msg.raw(""));
            }

            Message flavor = ClassTextUtil.classFlavorMsg(def);
            cmd.set(sel + " #ClassCardFlavor.TextSpans", flavor != null ? flavor : Msg.raw(""));

            // The click sends action "selectCard" with the class id under "ClassId", the same key
            // the ClassEventData codec reads.
            UIUtil.bindButton(events, sel + " #ClassCardButton", "selectCard", "ClassId", def.getId());
        }
    }

    /**
     * Fills the right pane for one class. The header, description, grants, starting items and
     * advancements depend only on the definition and skill data, and the switch controls then
     * depend on the service's verdict.
     */
    private void buildDetail(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                             @Nonnull SkillComponent skills, @Nullable Player player,
                             @Nonnull ClassDefinition def, @Nullable String currentId,
                             @Nonnull ClassService cs, @Nonnull GateSubject ctx) {
        Message displayName = ClassTextUtil.classNameMsg(def);
        String icon = def.getIcon() != null ? def.getIcon() : DEFAULT_ICON;

        cmd.set("#ClassIconGrid.Slots", UIUtil.iconSlots(icon, flatten(displayName)));
        cmd.set("#ClassName.TextSpans", displayName);

        Message flavor = ClassTextUtil.classFlavorMsg(def);
        cmd.set("#ClassFlavor.TextSpans", flavor != null ? flavor : Msg.raw(""));

        boolean isCurrent = def.getId().equalsIgnoreCase(currentId);
        // The "current" tag reuses the rail badge's translation key, so both read the same.
        cmd.set("#ClassCurrentTag.TextSpans", isCurrent ? Msg.tr("ui.class.current_badge") : Msg.raw(""));

        Message desc = ClassTextUtil.classDescMsg(def);
        cmd.set("#DescriptionLabel.TextSpans", desc != null ? desc : Msg.raw(""));

        // Grants, starting items and advancements each get their own section.
        cmd.set("#GrantsBody.TextSpans", describeGrants(def.getBaseGrants()));

        // Starting items render as an item grid; the section is hidden when there are none.
        Map<String, Integer> startingItems = def.getBaseGrants().getStartingItems();
        // A null or empty starting-item map hides both the header and the grid.
        if (startingItems != null && !startingItems.isEmpty()) {
            cmd.set("#StartingItemsHeader.Visible", true);
            cmd.set("#StartingItemsGrid.Visible", true);
            List<ItemGridSlot> slots = new ArrayList<>(startingItems.size());
            for (Map.Entry<String, Integer> e : startingItems.entrySet()) {
                // Counts below 1 are raised to 1, so an entry such as {"Torch": 0} is shown as a
                // stack of one.
                ItemGridSlot slot = new ItemGridSlot(new ItemStack(e.getKey(), Math.max(1, e.getValue())));
                slot.setName(SkillDisplayUtil.prettyItemName(e.getKey()));
                slots.add(slot);
            }
            cmd.set("#StartingItemsGrid.Slots", slots);
        } else {
            cmd.set("#StartingItemsHeader.Visible", false);
            cmd.set("#StartingItemsGrid.Visible", false);
        }
        // Advancement marks use the player's unlocked set for this class id.
        cmd.set("#AdvancementsBody.TextSpans", describeAdvancements(def, skills));

        // Switch button: disabled with a status line for any non-OK status.
        ClassService.SelectResult sr = cs.canSelectClass(skills, ctx, player, def.getId());
        configureSwitchAction(cmd, events, skills, def, sr, cs);
    }

    /** Configures the switch button + inline status. Disabled for any non-OK status. */
    private void configureSwitchAction(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                                       @Nonnull SkillComponent skills, @Nonnull ClassDefinition def,
                                       @Nonnull ClassService.SelectResult sr,
                                       @Nonnull ClassService cs) {
        // The label is always set to "switch to <class>" first. The ALREADY_SELECTED branch later
        // overwrites it with the current-badge text.
        cmd.set("#SwitchButton.Visible", true);
        ZigRichButton.text(cmd, "#SwitchButton", Msg.tr("ui.class.switch_button", ClassTextUtil.classNameMsg(def)));

        // The cost preview is shown only when the switch is allowed and costs something.
        SwitchPolicy policy = cs.resolvePolicy(def);
        // The cost is computed for every status but is shown only in the OK branch.
        long cost = computeSwitchCost(skills, policy);
        switch (sr.status()) {
            case OK -> {
                cmd.set("#SwitchButton.Enabled", true);
                // A cost preview needs both a positive cost and a named currency. Otherwise the
                // cost line is cleared, so a stale preview never stays.
                if (cost > 0 && policy.getCostCurrencyId() != null && !policy.getCostCurrencyId().isEmpty()) {
                    cmd.set("#SwitchCostLabel.TextSpans", Msg.tr("ui.class.switch_confirm.cost_line",
                            cost, CostRenderer.currencyNameMsg(policy.getCostCurrencyId())));
                    cmd.set("#SwitchCostLabel.Style.TextColor", COLOR_COOLDOWN);
                } else {
                    cmd.set("#SwitchCostLabel.TextSpans", Msg.raw(""));
                }
                // Only the OK branch binds the switch action, so a disabled button never sends
                // "switch".
                UIUtil.bindButton(events, "#SwitchButton", "switch", "ClassId", def.getId());
            }
            case ALREADY_SELECTED -> {
                cmd.set("#SwitchButton.Enabled", false);
                ZigRichButton.text(cmd, "#SwitchButton", Msg.tr("ui.class.current_badge"));
                cmd.set("#SwitchCostLabel.TextSpans", Msg.raw(""));
            }
            // An unavailable service and an unknown class id share the pack-missing message.
            case SYSTEM_OFF, UNKNOWN_CLASS -> {
                cmd.set("#SwitchButton.Enabled", false);
                cmd.set("#SwitchCostLabel.TextSpans", Msg.tr("ui.class.pack_missing"));
                cmd.set("#SwitchCostLabel.Style.TextColor", COLOR_LOCK);
            }
            case LOCKED -> {
                cmd.set("#SwitchButton.Enabled", false);
                // The lock reason from the result is shown raw, with an empty string when none is
                // given.
                cmd.set("#SwitchCostLabel.TextSpans", Msg.tr("ui.class.locked.prereq",
                        Msg.raw(sr.reason() != null ? sr.reason() : "")));
                cmd.set("#SwitchCostLabel.Style.TextColor", COLOR_LOCK);
            }
            case ON_COOLDOWN -> {
                cmd.set("#SwitchButton.Enabled", false);
                // Remaining milliseconds are truncated to whole seconds with a floor of 1: 4500 ms
                // shows 4, and 300 ms shows 1 instead of 0.
                long secs = Math.max(1L, sr.cooldownRemainingMs() / 1000L);
                cmd.set("#SwitchCostLabel.TextSpans", Msg.tr("ui.class.locked.cooldown", secs));
                cmd.set("#SwitchCostLabel.Style.TextColor", COLOR_COOLDOWN);
            }
            case CANNOT_AFFORD -> {
                cmd.set("#SwitchButton.Enabled", false);
                // The required amount and currency come from the result, not from the policy, so
                // this may differ from the preview that computeSwitchCost would give.
                cmd.set("#SwitchCostLabel.TextSpans", Msg.tr("ui.class.locked.cost",
                        sr.requiredCost(), CostRenderer.currencyNameMsg(sr.requiredCurrencyId())));
                cmd.set("#SwitchCostLabel.Style.TextColor", COLOR_LOCK);
            }
            case PERMANENTLY_LOCKED -> {
                cmd.set("#SwitchButton.Enabled", false);
                cmd.set("#SwitchCostLabel.TextSpans", Msg.tr("ui.class.locked.permanent"));
                cmd.set("#SwitchCostLabel.Style.TextColor", COLOR_LOCK);
            }
            // A status not listed above sets neither the enabled flag nor the cost line.
            default -> {}
        }
    }

    /**
     * Cost of this player's next class switch under the given policy; the first
     * switch is free when the policy allows it.
     */
    private long computeSwitchCost(@Nonnull SkillComponent skills, @Nonnull SwitchPolicy policy) {
        // With a free first switch, count 0 costs nothing and count 3 charges the cost for paid
        // index 2. Without one, count 0 charges the cost for index 0.
        if (skills.classSwitchCount == 0 && policy.isFirstSwitchFree()) return 0L;
        int paid = skills.classSwitchCount - (policy.isFirstSwitchFree() ? 1 : 0);
        // The clamp keeps the index passed to effectiveCurrencyCost at zero or above.
        return policy.effectiveCurrencyCost(Math.max(0, paid));
    }

    @Nonnull
    private Message describeGrants(@Nonnull ClassGrants grants) {
        // Each section adds a header line and then one line per entry. Sections with null or empty
        // data are skipped entirely.
        List<Message> lines = new ArrayList<>();
        // "  " prefix so a sub-bullet reads as indented, not as a run-on row.
        if (grants.getXpMultipliers() != null && !grants.getXpMultipliers().isEmpty()) {
            lines.add(Msg.tr("ui.class.grants.xp_header"));
            for (Map.Entry<String, Double> e : grants.getXpMultipliers().entrySet()) {
                // Lines follow the map's iteration order, one "skill: multiplier" per entry.
                lines.add(Msg.join(Msg.raw("  "),
                        Messages.skillNameMsg(e.getKey()), Msg.raw(": "), multiplierMsg(e.getValue())));
            }
        }
        if (grants.getPassiveRewards() != null && !grants.getPassiveRewards().isEmpty()) {
            lines.add(Msg.tr("ui.class.grants.passive_header"));
            grants.getPassiveRewards().forEach(r -> {
                Message name = Messages.rewardDisplayMsg(r, null);
                Message descMsg = Messages.rewardDescriptionMsg(r, null);
                // Show "name: desc" only when the description flattens to non-empty;
                // otherwise the name alone. (flatten is for empty-checking only -- the
                // ORIGINAL Message is appended, not the flat text.)
                String descPlain = flatten(descMsg);
                if (!descPlain.isEmpty()) {
                    lines.add(Msg.join(Msg.raw("  "), name, Msg.raw(": "), descMsg));
                } else {
                    lines.add(Msg.join(Msg.raw("  "), name));
                }
            });
        }
        if (grants.getAbilityDeny() != null && !grants.getAbilityDeny().isEmpty()) {
            // Denied abilities are summarised as a count only, not listed by name.
            lines.add(Msg.tr("ui.class.grants.deny_abilities", grants.getAbilityDeny().size()));
        }
        // When every section was skipped, a single "none" message replaces the empty body.
        if (lines.isEmpty()) return Msg.tr("ui.class.grants.none");
        return joinLines(lines);
    }

    @Nonnull
    private Message describeAdvancements(@Nonnull ClassDefinition def, @Nonnull SkillComponent skills) {
        List<ClassAdvancement> all = def.getAdvancements();
        // A class with a null or empty advancement list shows the "none" message instead of the
        // marks.
        if (all == null || all.isEmpty()) return Msg.tr("ui.class.advancements.none");
        Set<String> unlocked = skills.getUnlockedAdvancements(def.getId());
        List<Message> lines = new ArrayList<>();
        for (ClassAdvancement adv : all) {
            // Each advancement is marked unlocked or locked by testing its id against the player's
            // unlocked set for this class.
            Message mark = unlocked.contains(adv.getId())
                    ? Msg.tr("ui.class.advancements.unlocked_mark")
                    : Msg.tr("ui.class.advancements.locked_mark");
            Message name = ClassTextUtil.advNameMsg(def.getId(), adv);
            Message flavor = ClassTextUtil.advFlavorMsg(def.getId(), adv);
            // The " - flavor" suffix is added only when the advancement has flavour text.
            if (flavor != null) {
                lines.add(Msg.join(mark, Msg.raw(" "), name, Msg.raw(" - "), flavor));
            } else {
                lines.add(Msg.join(mark, Msg.raw(" "), name));
            }
        }
        return joinLines(lines);
    }

    /** Joins Messages with '\n' separators into one Message. */
    @Nonnull
    private static Message joinLines(@Nonnull List<Message> lines) {
        // The capacity covers each line plus a separator; three lines become line, "\n", line,
        // "\n", line.
        List<Message> parts = new ArrayList<>(lines.size() * 2);
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) parts.add(Msg.raw("\n"));
            parts.add(lines.get(i));
        }
        return Msg.join(parts.toArray(new Message[0]));
    }

    @Nonnull
    private static Message multiplierMsg(double v) {
        // An exact multiplier of 0.0 shows the "none" text instead of a factor.
        if (v == 0.0) return Msg.tr("ui.class.grants.xp_none");
        return Msg.tr("ui.class.grants.xp_mult", StatValueText.factor(v));
    }

    /** Flatten a (composite) message to a plain string. */
    @Nonnull
    private static String flatten(@Nonnull Message msg) {
        // A null result from the formatter becomes "", so callers can call isEmpty without a null
        // check.
        String s = MessageUtil.formatMessageToPlainString(msg.getFormattedMessage());
        return s != null ? s : "";
    }

    /**
     * Dispatches on the action string; unrecognised actions do nothing.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull ClassEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // Events without a player or with a missing or empty action are ignored.
        if (player == null || data.action == null || data.action.isEmpty()) return;

        switch (data.action) {
            // Back replaces this page with the XP view; the class page's state is not carried
            // over.
            case "back" -> player.getPageManager().openCustomPage(ref, store, new ViewXpPage(playerRef));
            case "selectCard" -> {
                // A click without a class id leaves the page as it is, with no re-render.
                if (data.classId == null || data.classId.isEmpty()) break;
                // Highlight the card in the detail pane and re-render this page.
                selectedClassId = data.classId;
                // Changing the highlight clears any earlier switch result so it no longer shows.
                statusMsg = null;
                player.getPageManager().openCustomPage(ref, store, this);
            }
            case "switch" -> {
                if (data.classId == null || data.classId.isEmpty()) break;
                SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
                // Without skill data the switch is abandoned silently, with no status message and
                // no re-render.
                if (skills == null) return;
                ClassService cs = ClassService.getInstance();
                GateSubject ctx = cs.buildContext(store, ref, player, skills);
                // The context is rebuilt here, and the switch is attempted through selectClass,
                // whose result sets the status.
                ClassService.SelectResult sr = cs.selectClass(store, ref, skills, ctx, player, data.classId);
                if (sr.ok()) {
                    ClassDefinition def = ClassesConfig.getInstance().getClassById(data.classId);
                    // If the id no longer resolves to a definition, the success message falls back
                    // to the raw id.
                    Message name = def != null ? ClassTextUtil.classNameMsg(def) : Msg.raw(data.classId);
                    statusMsg = Msg.tr("ui.class.status.switched", name);
                    statusErr = false;
                    // After a successful switch the detail pane follows the new class.
                    selectedClassId = data.classId;
                } else {
                    statusMsg = Msg.tr("ui.class.status.switch_failed",
                            Msg.raw(sr.reason() != null && !sr.reason().isEmpty() ? sr.reason() : sr.status().name()));
                    statusErr = true;
                }
                // Re-render on both success and failure so the status line and the button state
                // reflect the attempt.
                player.getPageManager().openCustomPage(ref, store, this);
            }
            default -> {}
        }
    }

    /**
     * Payload of a button click. action selects the branch in handleDataEvent and classId names
     * the target class; either may be null, and the handler checks for that.
     */
    public static class ClassEventData {
        public String action;
        public String classId;

        public static final BuilderCodec<ClassEventData> CODEC =
                BuilderCodec.builder(ClassEventData.class, ClassEventData::new)
                        .append(new KeyedCodec<>("Action", Codec.STRING),
                                (o, v, e) -> o.action = v, (o, e) -> o.action).add()
                        .append(new KeyedCodec<>("ClassId", Codec.STRING),
                                (o, v, e) -> o.classId = v, (o, e) -> o.classId).add()
                        .build();
    }
}
