/*
 * Builds and drives a server-side custom UI page where a player assigns unlocked abilities to
 * numbered ability slots, picks an input trigger per slot, filters, sorts and searches the ability
 * catalog, toggles stance mode and restores cast items. build paints the whole page from the
 * player's skill component and the page's filter state, and each click returns through
 * handleDataEvent as a BindEventData decoded by its codec. Filter, sort and search changes open a
 * fresh page instance that carries the new state through the constructor. Staging, binding,
 * unbinding, input and cast-item actions first try a narrow sendUpdate and fall back to a full
 * rebuild. Those narrow paths rely on listsPopulated and cardSelectorByAbilityId, which build
 * resets and refills, so they only work after a complete build.
 */
package com.eltavan.mmoskilltree.pages.skill;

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
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.ui.SettingsUiUtil;
import com.eltavan.common.ui.ZigRichButton;
import com.eltavan.common.ui.ZigSearchRow;
import com.eltavan.common.ui.menu.MenuRail;
import com.eltavan.common.ui.menu.ZigMenu;
import com.eltavan.common.ui.toast.ToastKind;
import com.eltavan.common.ui.toast.ToastLine;
import com.eltavan.common.ui.toast.ToastSpec;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.catalog.ChainDescriptionRenderer;
import com.eltavan.mmoskilltree.ability.damage.DamageSchools;
import com.eltavan.mmoskilltree.ability.input.AbilityCastItemService;
import com.eltavan.mmoskilltree.ability.input.AbilitySlotBindingService;
import com.eltavan.mmoskilltree.ability.input.AbilityStance;
import com.eltavan.mmoskilltree.ability.input.AbilityStanceService;
import com.eltavan.mmoskilltree.ability.input.InputChoice;
import com.eltavan.mmoskilltree.ability.input.MmoSlot;
import com.eltavan.mmoskilltree.ability.input.TriggerKey;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.config.AbilitySettingsConfig;
import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.i18n.TooltipMarkup;
import com.eltavan.mmoskilltree.mastery.MasteryTrack;
import com.eltavan.mmoskilltree.pages.ToastablePage;
import com.eltavan.mmoskilltree.pages.render.DurationText;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.skill.SkillCategory;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Page for binding abilities to ability slots.
 *
 * <p>Flat staging model: click CHANGE on any slot row to focus it. Click SELECT on an
 * ability card to bind that ability to the focused slot. CHANGE is idempotent — re-clicking
 * it on the same slot keeps staging mode active; binding, or unbinding the staged slot, clears staging mode.
 */
public class AbilityBindPage extends ToastablePage<AbilityBindPage.BindEventData> {

    /**
     * Templates appended once per slot row and once per visible ability card; rows and cards are
     * then addressed by their append index, as in #SlotList[0] or #AbilityList[3].
     */
    private static final String SLOT_ROW_TEMPLATE = "Pages/AbilitySlotRow.ui";
    private static final String ABILITY_CARD_TEMPLATE = "Pages/AbilityCard.ui";

    /**
     * Item id used for a card's icon tile when the ability asset has no identity or an empty icon,
     * so the ItemGridSlot always gets a stack.
     */
    private static final String DEFAULT_ABILITY_ICON = "Weapon_Staff_Mithril";

    /**
     * Selector of the search row and the event key its text travels under; SEARCH_KEY is also
     * registered in BindEventData.CODEC, so every event built through withSearch decodes the typed
     * text into searchInput.
     */
    private static final String SEARCH_ROW = "#Search";
    private static final String SEARCH_KEY = "@SearchInput";

    /** Currently staged slot (where the next ability click will land). Null when not staging. */
    @Nullable
    private MmoSlot pendingSlot = null;
    /** Active category filter; null = show all. Survives rebuilds via the constructor chain. */
    @Nullable
    private final SkillCategory filterCategory;
    /** Hide abilities the player has not unlocked. */
    private final boolean hideLocked;
    /** Hide passive abilities (a passive can never be bound). */
    private final boolean hidePassives;
    /** Live search query (name/description substring, case-insensitive); null = no search. */
    @Nullable
    private final String searchQuery;
    /** Active "shows under skill" filter; null = all skills. */
    @Nullable
    private final String filterSkillId;
    /** Active sort mode; defaults to LEVEL. */
    @Nonnull
    private final SortMode sortMode;

    /** How the ability card list is ordered. */
    public enum SortMode {
        /** Alphabetical by resolved display name. */
        NAME,
        /** Unlock-level order. */
        LEVEL,
        /** Grouped by the skill that unlocks them, then by name within a skill. */
        SKILL;

        /** Safe parse from a wire value; falls back to {@code fallback} on null/unknown. */
        public static SortMode parse(@Nullable String s, @Nonnull SortMode fallback) {
            // Null goes straight to the fallback; otherwise the value is trimmed and upper-cased
            // with Locale.ROOT, so casing does not depend on the server's default locale. Example:
            // " skill " becomes SKILL, while "rank" makes valueOf throw and the fallback is
            // returned.
            if (s == null) return fallback;
            try { return valueOf(s.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) { return fallback; }
        }
    }

    /** Ability id -> card selector path. Rebuilt alongside the ability list. */
    @Nonnull
    private final Map<String, String> cardSelectorByAbilityId = new HashMap<>();

    /** True once {@link #build} has populated the dynamic lists; gates narrow updates. */
    private boolean listsPopulated = false;

    /**
     * Options rail painted by build; until then it holds MenuRail.EMPTY. handleDataEvent offers
     * each event to whichever rail is current before the page's own routing.
     */
    @Nonnull
    private MenuRail rail = MenuRail.EMPTY;

    /**
     * Default entry point: nothing staged, no category or skill filter, locked abilities shown,
     * passive abilities hidden, no search, sorted by LEVEL.
     */
    public AbilityBindPage(@Nonnull PlayerRef playerRef) {
        this(playerRef, (MmoSlot) null, null, false, true, null, null, SortMode.LEVEL);
    }

    public AbilityBindPage(@Nonnull PlayerRef playerRef, @Nullable MmoSlot pendingSlot,
                           @Nullable SkillCategory filterCategory, boolean hideLocked,
                           boolean hidePassives, @Nullable String searchQuery,
                           @Nullable String filterSkillId, @Nonnull SortMode sortMode) {
        // Client events are decoded with BindEventData.CODEC, so every key the page binds needs a
        // matching codec entry. Only pendingSlot changes later in place; the filter, search and
        // sort fields are final and change only by opening a new page through openRefresh.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, BindEventData.CODEC);
        this.pendingSlot = pendingSlot;
        this.filterCategory = filterCategory;
        this.hideLocked = hideLocked;
        this.hidePassives = hidePassives;
        // An empty query is stored as null so later code needs only a null test; surrounding
        // whitespace is kept here and trimmed only when filtering.
        this.searchQuery = (searchQuery == null || searchQuery.isEmpty()) ? null : searchQuery;
        // Treat the UI sentinel "ALL"/null as "all skills".
        this.filterSkillId = (filterSkillId == null || filterSkillId.isEmpty()
                || "ALL".equalsIgnoreCase(filterSkillId)) ? null : filterSkillId;
        this.sortMode = sortMode;
    }

    /**
     * Paints the full page. The themed template is appended before anything is set on it, and the
     * card map and listsPopulated are reset so no narrow update can patch stale selectors while
     * the lists are rebuilt. A missing skill component is replaced by an empty one, so the page
     * still renders with nothing unlocked or bound.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        ThemeRetint.appendThemed(commandBuilder, "Pages/AbilityBindPage.ui", ThemeRetint.frame("#MenuRail"));
        renderToastInto(commandBuilder);
        cardSelectorByAbilityId.clear();
        listsPopulated = false;

        // Player may be null here; it is handed to ZigMenu.paint and
        // AbilitySettingsConfig.isEnabledFor as it is.
        Player player = store.getComponent(ref, Player.getComponentType());
        SkillComponent skillComponent = MMOSkillTreeAPI.getSkillComponent(store, ref);
        if (skillComponent == null) skillComponent = new SkillComponent();
        commandBuilder.set("#PanelTitle.TextSpans", Msg.tr("ability.bind_page.title"));

        // Persistent options rail; this page is its "mmo.abilities" entry. Stamped first so every return path keeps it.
        rail = ZigMenu.paint(commandBuilder, eventBuilder, store, ref, player, "mmo.abilities", true);

        // When abilities are disabled for this player, every working section is hidden and only
        // the close button is bound. The early return leaves listsPopulated false, so later narrow
        // updates report false and route falls back to a full rebuild.
        if (!AbilitySettingsConfig.getInstance().isEnabledFor(player)) {
            commandBuilder.set("#HelpText.TextSpans", Msg.tr("ability.bind_page.disabled"));
            commandBuilder.set("#SelectionBanner.Text", "");
            commandBuilder.set("#FilterRow.Visible", false);
            commandBuilder.set("#ToolbarRow.Visible", false);
            commandBuilder.set("#AvailableHeader.Visible", false);
            commandBuilder.set("#AbilityListWrap.Visible", false);
            commandBuilder.set("#SidePanel.Visible", false);
            eventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    "#CloseButton",
                    EventData.of("Action", "close"));
            return;
        }

        commandBuilder.set("#HelpText.TextSpans", Msg.tr("ability.bind_page.help"));
        commandBuilder.set("#SlotsHeader.TextSpans", Msg.tr("ability.bind_page.slots_header"));
        commandBuilder.set("#InputHint.TextSpans", Msg.tr("ability.bind_page.input_hint"));
        populateFilterRow(commandBuilder, eventBuilder, skillComponent);
        populateToolbarRow(commandBuilder, eventBuilder, skillComponent);

        // The banner names the staged slot; when nothing is staged its plain Text is cleared
        // instead.
        if (pendingSlot != null) {
            commandBuilder.set("#SelectionBanner.TextSpans",
                    Msg.tr("ability.bind_page.selecting_banner", slotLabelMsg(pendingSlot)));
        } else {
            commandBuilder.set("#SelectionBanner.Text", "");
        }

        // listsPopulated is set only after all four sections are filled, which is what allows
        // sendPendingSlotUpdate and the other narrow updates to run.
        populateSlotList(commandBuilder, eventBuilder, skillComponent);
        populateAbilityList(commandBuilder, eventBuilder, skillComponent, store, ref);
        populateCastingModeSection(commandBuilder, eventBuilder, skillComponent);
        populateStanceSection(commandBuilder, eventBuilder, skillComponent);
        listsPopulated = true;

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Action", "close"));
    }

    /**
     * Entry point for every client event on this page. The rail gets the first look, with answer
     * as its reply callback, and when it handles the event nothing else runs. Otherwise the event
     * goes to route; when there is no player or route reports a no-op, answer sends an empty
     * update.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull BindEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());

        if (rail.handle(data.menu, store, ref, player, this::answer)) {
            return;
        }

        if (player == null || !route(ref, store, player, data)) {
            answer();
        }
    }

    /** Routes a non-rail button; false = menu no-op (caller answers). */
    private boolean route(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                          @Nonnull Player player, @Nonnull BindEventData data) {
        // Persistent changes go through the binding services on the live component; when it is
        // missing, edits land on a throwaway SkillComponent so the rest of the logic, the toasts
        // and the repaint can still run.
        SkillComponent live = MMOSkillTreeAPI.getSkillComponent(store, ref);
        SkillComponent skills = live != null ? live : new SkillComponent();

        String action = data.action;
        // No action key means nothing to do; returning false makes handleDataEvent reply with an
        // empty update.
        if (action == null) return false;

        // Carried search text; null = keep the current filter. Threaded into every openRefresh below.
        String liveSearch = data.searchInput != null ? data.searchInput : searchQuery;

        // Filter, sort and search actions open a new page with one field changed and the rest
        // copied from this instance, while slot actions mutate pendingSlot and try a narrow update
        // first. Only the filter-type cases receive liveSearch, so text typed but not submitted
        // survives those rebuilds.
        switch (action) {
            case "close" -> player.getPageManager().setPage(ref, store, Page.None);
            case "change" -> {
                // An unparsable slot yields null, which ends staging. stagingChanged is true only
                // when moving between staged and unstaged; switching from slot 1 to slot 2 keeps
                // it false, so the ability cards stay and only the banner and slot rows repaint.
                MmoSlot nextPending = MmoSlot.parse(data.slot);
                boolean stagingChanged = (pendingSlot == null) != (nextPending == null);
                pendingSlot = nextPending;
                // A false result means the lists were never populated, so a full rebuild with the
                // new staged slot takes over.
                if (!sendPendingSlotUpdate(skills, stagingChanged, null, store, ref)) {
                    openRefresh(player, ref, store, nextPending);
                }
            }
            case "unbind" -> {
                MmoSlot slot = MmoSlot.parse(data.slot);
                if (slot != null) {
                    // The returned id is the ability that sat in the slot; it goes to the narrow
                    // update so that card's bound tag is repainted.
                    String unboundAbilityId = live != null
                            ? AbilitySlotBindingService.unbind(store, ref, live, slot)
                            : skills.unbindSlot(slot);
                    notify(skills, "ability.unbound", 11206570, slotLabelMsg(slot));
                    // Unbinding the staged slot ends staging; unbinding any other slot keeps the
                    // current one staged. Example: with slot 2 staged, unbinding slot 2 sets
                    // pendingSlot to null and stagingChanged to true, so every card is rebuilt
                    // without SELECT bindings.
                    MmoSlot nextPending = slot.equals(pendingSlot) ? null : pendingSlot;
                    boolean stagingChanged = (pendingSlot == null) != (nextPending == null);
                    pendingSlot = nextPending;
                    if (!sendPendingSlotUpdate(skills, stagingChanged, unboundAbilityId, store, ref)) {
                        openRefresh(player, ref, store, nextPending);
                    }
                } else {
                    // An unknown slot value only rebuilds, with staging unchanged.
                    openRefresh(player, ref, store, pendingSlot);
                }
            }
            case "setInput" -> {
                MmoSlot slot = MmoSlot.parse(data.slot);
                TriggerKey input = TriggerKey.parse(data.dropdownValue);
                // The change is applied only for a known slot and a trigger the current stance
                // offers, and only when it differs from the stored input, so repeating the same
                // choice raises no toast.
                if (slot != null && input != null && InputChoice.offered(input, AbilityStance.of(skills))) {
                    TriggerKey current = skills.getInputForSlot(slot);
                    if (!input.equals(current)) {
                        if (live != null) {
                            AbilitySlotBindingService.setInput(store, ref, live, slot, input);
                        } else {
                            skills.setInputForSlot(slot, input);
                        }
                        notify(skills, "ability.input_changed", 11763967,
                                slotLabelMsg(slot), inputLabelMsg(input));
                    }
                }
                // Slot rows repaint even when nothing was stored, so each dropdown shows the
                // stored input again and a rejected choice does not stay on screen.
                if (!sendSlotListOnlyUpdate(skills)) {
                    openRefresh(player, ref, store, pendingSlot);
                }
            }
            case "select" -> {
                String abilityId = data.abilityId;
                // Each rejection below rebuilds with staging unchanged; an unknown or passive
                // ability also raises a toast with tone 16742263, which toastKindForRgb maps to
                // ERROR, while a locked ability is rejected with no toast.
                if (abilityId == null || abilityId.isEmpty()) {
                    openRefresh(player, ref, store, pendingSlot);
                    return true;
                }
                AbilityAsset asset = AbilityCatalog.getInstance().getAbility(abilityId);
                if (asset == null) {
                    notify(skills, "ability.unknown", 16742263, abilityId);
                    openRefresh(player, ref, store, pendingSlot);
                    return true;
                }
                if (isPassive(asset)) {
                    notify(skills, "ability.bind_failed.passive", 16742263, Messages.abilityNameMsg(asset));
                    openRefresh(player, ref, store, pendingSlot);
                    return true;
                }
                if (!skills.hasUnlockedAbility(asset.getId())) {
                    openRefresh(player, ref, store, pendingSlot);
                    return true;
                }
                // resolveTargetSlot picks the staged slot, else the first empty slot, else the
                // first slot; it returns null only when no slots exist.
                MmoSlot target = resolveTargetSlot(skills);
                if (target == null) {
                    openRefresh(player, ref, store, pendingSlot);
                    return true;
                }
                // With a live component the service performs the bind; otherwise the throwaway
                // component is edited so the following toast and repaint see the new binding.
                if (live != null) {
                    AbilitySlotBindingService.bind(store, ref, live, target, asset.getId());
                } else {
                    skills.bindAbilityToSlot(target, asset.getId());
                }
                notify(skills, "ability.bound", 11206570,
                        Messages.abilityNameMsg(asset), slotLabelMsg(target));

                // A successful bind always ends staging. When a slot had been staged the whole
                // card list is rebuilt; otherwise only the bound ability's card gets a status
                // patch.
                boolean stagingChanged = pendingSlot != null;
                pendingSlot = null;
                if (!sendPendingSlotUpdate(skills, stagingChanged, asset.getId(), store, ref)) {
                    openRefresh(player, ref, store, (MmoSlot) null);
                }
            }
            case "toggleStanceMode" -> {
                // The new mode is the opposite of the one read from the component; setStanceMode
                // returns the slots whose input it re-mapped, and each becomes a toast line.
                boolean turnOn = !AbilityStance.of(skills).stanceMode();
                Map<MmoSlot, TriggerKey> moved = AbilityStanceService.setStanceMode(store, ref, skills, turnOn);
                showToast(stanceToast(turnOn, moved));
                // A mode switch can change the offered inputs of every row; rebuild the page so each
                // slot's picker shows the newly-allowed inputs.
                openRefresh(player, ref, store, pendingSlot);
            }
            case "restoreCastItems" -> {
                // The result's counts and cooldown drive the toasts in notifyRestoreResult;
                // afterwards only the button label repaints, since it shows the remaining shared
                // cooldown.
                AbilityCastItemService.RestoreResult result = AbilityCastItemService.getInstance().restoreMissing(player, skills, false);
                notifyRestoreResult(skills, result);
                if (!sendRestoreCastItemsUpdate(skills)) {
                    openRefresh(player, ref, store, pendingSlot);
                }
            }
            case "filterCategory" -> {
                SkillCategory next = null;
                // Category values match by exact enum name; ALL, null or an unknown name all mean
                // no category filter. Picking a category also drops the skill filter, which is
                // passed as null.
                if (data.category != null && !"ALL".equals(data.category)) {
                    try { next = SkillCategory.valueOf(data.category); }
                    catch (IllegalArgumentException ignored) { /* unknown category; treat as ALL */ }
                }
                openRefresh(player, ref, store, pendingSlot, next, hideLocked, hidePassives, liveSearch, null, sortMode);
            }
            // Each toggle flips one flag and copies every other field, liveSearch included.
            case "toggleHideLocked" -> openRefresh(player, ref, store, pendingSlot, filterCategory,
                    !hideLocked, hidePassives, liveSearch, filterSkillId, sortMode);
            case "toggleHidePassives" -> openRefresh(player, ref, store, pendingSlot, filterCategory,
                    hideLocked, !hidePassives, liveSearch, filterSkillId, sortMode);
            case "filterSkill" -> {
                // The value may be the ALL entry; the constructor turns ALL, in any letter case,
                // into null.
                String skillId = data.dropdownValue;
                openRefresh(player, ref, store, pendingSlot, filterCategory, hideLocked, hidePassives,
                        liveSearch, skillId, sortMode);
            }
            case "setSort" -> {
                // An unknown sort value keeps the current sort mode.
                SortMode next = SortMode.parse(data.sort, sortMode);
                openRefresh(player, ref, store, pendingSlot, filterCategory, hideLocked, hidePassives,
                        liveSearch, filterSkillId, next);
            }
            // Search submits the carried text; when no text was carried, liveSearch falls back to
            // the current query, so the rebuild keeps it.
            case "search" -> openRefresh(player, ref, store, pendingSlot, filterCategory, hideLocked,
                    hidePassives, liveSearch, filterSkillId, sortMode);
            // Clearing passes null explicitly rather than liveSearch, which would bring the typed
            // text back.
            case "clearSearch" -> openRefresh(player, ref, store, pendingSlot, filterCategory, hideLocked,
                    hidePassives, null, filterSkillId, sortMode);
            case "openMastery" -> {
                // Passing openMastery's result back lets handleDataEvent reply with an empty
                // update when no mastery page can be opened.
                return openMastery(ref, store, player, data.abilityId);
            }
            // Any unrecognised action rebuilds the page unchanged.
            default -> openRefresh(player, ref, store, pendingSlot);
        }
        return true;
    }

    /** Opens the page of the ability's first mastery track. False = nothing to open. */
    private boolean openMastery(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull Player player, @Nullable String abilityId) {
        // Needs a non-empty id and mastery being available; the card buttons depend on isEnabled,
        // a separate check, so a click can still end here with false.
        if (abilityId == null || abilityId.isEmpty() || !MasteryConfig.getInstance().isAvailable()) return false;
        MasteryTrack track = MasteryConfig.getInstance().getFirstAbilityTrackFor(abilityId);
        if (track == null) return false;
        // Opens the track's page for the same playerRef through the player's page manager.
        player.getPageManager().openCustomPage(ref, store, new MasteryPage(playerRef, track.id));
        return true;
    }

    /** Acknowledges an event that needs no rebuild with an empty update. */
    private void answer() {
        // Fresh, empty builders carry no commands or bindings, so nothing on the page changes.
        sendUpdate(new UICommandBuilder(), new UIEventBuilder(), false);
    }

    /**
     * Picks the target slot for an ability SELECT:
     * <ol>
     *   <li>If a slot has been staged (CHANGE clicked), use that.</li>
     *   <li>Otherwise fill the first empty slot in index order.</li>
     *   <li>If every slot is bound, fall back to the first slot (overwrite it).</li>
     * </ol>
     *
     * @return a non-null slot, or {@code null} when no slots are configured.
     */
    @Nullable
    private MmoSlot resolveTargetSlot(SkillComponent skills) {
        // A staged slot wins even when it is already bound, so its ability gets overwritten.
        if (pendingSlot != null) return pendingSlot;
        List<MmoSlot> slots = MmoSlot.all();
        if (slots.isEmpty()) return null;
        // Example with three slots where slot 1 is bound and slots 2 and 3 are empty: the loop
        // returns slot 2. With all three bound it falls through and returns slot 1.
        for (MmoSlot s : slots) {
            if (skills.getAbilityForSlot(s) == null) return s;
        }
        return slots.get(0);
    }

    /**
     * Slot labels are 1-based: index 0 is shown as slot 1, index 3 as slot 4.
     */
    @Nonnull
    private static Message slotLabelMsg(@Nonnull MmoSlot slot) {
        return Msg.tr("ability.bind_page.slot_label", slot.index() + 1);
    }

    /** Concatenates {@code parts} with {@code separator} between them. */
    @Nonnull
    private static Message joinWithSeparator(@Nonnull List<Message> parts, @Nonnull String separator) {
        // Twice the size covers every part plus the separators. Example: parts A, B, C become A,
        // sep, B, sep, C; a single part gets no separator and an empty list joins nothing.
        List<Message> glued = new ArrayList<>(parts.size() * 2);
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) glued.add(Msg.raw(separator));
            glued.add(parts.get(i));
        }
        return Msg.join(glued.toArray(new Message[0]));
    }

    /**
     * Plain-text display name with markup removed; sorting and search both use it, so they compare
     * what the player reads.
     */
    @Nonnull
    private static String abilityNameDefault(@Nonnull AbilityAsset asset) {
        return TooltipMarkup.flatten(Messages.abilityNameMsg(asset));
    }

    private static boolean isPassive(@Nonnull AbilityAsset asset) {
        return asset.isPassive();
    }

    /**
     * Null when the asset has no identity block or its icon is unset; populateAbilityList then
     * substitutes DEFAULT_ABILITY_ICON.
     */
    @Nullable
    private static String iconOf(@Nonnull AbilityAsset asset) {
        return asset.getIdentity() != null ? asset.getIdentity().getIcon() : null;
    }

    /**
     * Missing cooldown data counts as 0 ms, which populateSlotList treats as no cooldown and
     * leaves out of the row.
     */
    private static long cooldownMsOf(@Nonnull AbilityAsset asset) {
        return asset.getCooldown() != null && asset.getCooldown().getMs() != null
                ? asset.getCooldown().getMs().longValue() : 0L;
    }

    /**
     * A cost is shown only with a non-empty stat name and a positive amount; zero or negative
     * amounts count as free.
     */
    private static boolean hasCost(@Nonnull AbilityAsset asset) {
        AbilityAsset.CastCost cost = asset.getCost();
        return cost != null
                && cost.getStat() != null && !cost.getStat().isEmpty()
                && cost.getAmount() != null && cost.getAmount().intValue() > 0;
    }

    /** Translated label of one input trigger for the bind rows, or empty for null. */
    @Nonnull
    private static Message inputLabelMsg(@Nullable TriggerKey input) {
        // An empty raw message for null keeps the caller's translation arguments non-null.
        return input == null ? Msg.raw("") : Msg.tr(input.labelKey());
    }

    /** English input label for dropdown entries, which take plain strings rather than {@link Message} text. */
    @Nonnull
    private static String inputLabel(@Nullable TriggerKey input) {
        // Labels are resolved in the en language for every player, because dropdown entries take
        // plain strings.
        return input == null ? "" : Messages.getForLang("en", input.labelKey());
    }

    /**
     * The stance-filtered input picker entries for one row: every offered trigger, plus the slot's
     * {@code current} value when it is not offered, so its label is always resolvable
     * and the field never reads empty. Dedup via {@link List#contains}; the list stays tiny.
     */
    @Nonnull
    private static List<DropdownEntryInfo> buildInputEntries(@Nullable TriggerKey current, @Nonnull AbilityStance stance) {
        // A copy of the stance's picker inputs, so the current value can be appended without
        // touching the returned list. Example: if the stance offers two triggers and the slot
        // still holds a third, the entries are those two plus the third, so the dropdown's Value
        // still matches an entry.
        List<TriggerKey> offered = new ArrayList<>(InputChoice.pickerInputs(stance));
        if (current != null && !offered.contains(current)) offered.add(current);
        List<DropdownEntryInfo> entries = new ArrayList<>(offered.size());
        for (TriggerKey t : offered) entries.add(UIUtil.entry(inputLabel(t), t.serialize()));
        return entries;
    }

    /**
     * Appends one row per slot in MmoSlot.all() order. Rows are addressed by index, so on a
     * repaint #SlotList must be cleared first, as refreshSlotList does. Each row shows the bound
     * ability with its meta line, an unbind button when something is bound, the input dropdown and
     * the CHANGE button.
     */
    private void populateSlotList(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, SkillComponent skills) {
        AbilityCatalog catalog = AbilityCatalog.getInstance();
        AbilityStance stance = AbilityStance.of(skills);
        List<MmoSlot> slots = MmoSlot.all();
        for (int i = 0; i < slots.size(); i++) {
            MmoSlot slot = slots.get(i);
            commandBuilder.append("#SlotList", SLOT_ROW_TEMPLATE);
            String rowSel = "#SlotList[" + i + "]";

            commandBuilder.set(rowSel + " #SlotLabel.TextSpans", slotLabelMsg(slot));
            // The staged slot's row carries the selecting tag; every other row has it cleared.
            if (slot.equals(pendingSlot)) {
                commandBuilder.set(rowSel + " #ActiveTag.TextSpans", Msg.tr("ability.bind_page.selecting_tag"));
            } else {
                commandBuilder.set(rowSel + " #ActiveTag.Text", "");
            }

            String boundId = skills.getAbilityForSlot(slot);
            // An id whose ability is no longer in the catalog is shown as unbound, with no unbind
            // binding.
            AbilityAsset asset = (boundId == null) ? null : catalog.getAbility(boundId);
            if (asset != null) {
                commandBuilder.set(rowSel + " #BoundName.TextSpans", Messages.abilityNameMsg(asset));
                List<Message> metaParts = new ArrayList<>();
                // Meta parts are the skill name when the ability sits in a skill tree, then
                // cooldown, cost and a locked tag, joined with dashes; any part that does not
                // apply is skipped.
                SkillTreeService.AbilityPlacement placement = SkillTreeService.findAbilityPlacement(asset.getId());
                if (placement != null) metaParts.add(Messages.skillNameMsg(placement.skillId()));
                long cdMs = cooldownMsOf(asset);
                if (cdMs > 0L) {
                    // Whole seconds are passed as long and others as double, so 3000 ms shows as 3
                    // and 2500 ms as 2.5.
                    double seconds = cdMs / 1000.0;
                    metaParts.add(Msg.tr("ability.bind_page.cooldown_meta",
                            seconds == Math.floor(seconds) ? (Object) (long) seconds : (Object) seconds));
                }
                if (hasCost(asset)) {
                    // Cost reads as the amount, a space, then the stat name translated from the
                    // key stat. plus the lower-cased stat id.
                    metaParts.add(Msg.join(Msg.num(asset.getCost().getAmount().intValue()), Msg.raw(" "),
                            Msg.tr("stat." + asset.getCost().getStat().toLowerCase(Locale.ROOT))));
                }
                // A slot can hold an ability the player has not unlocked; the row then gets the
                // locked tag.
                if (!skills.hasUnlockedAbility(asset.getId())) metaParts.add(Msg.tr("ability.bind_page.locked_tag"));
                commandBuilder.set(rowSel + " #BoundMeta.TextSpans", joinWithSeparator(metaParts, " - "));

                commandBuilder.set(rowSel + " #UnbindButton.Text", Msg.tr("ability.bind_page.unbind"));
                // Unbind is bound only on rows that show an ability; the slot travels in
                // serialized form and route parses it back with MmoSlot.parse.
                eventBuilder.addEventBinding(
                        CustomUIEventBindingType.Activating,
                        rowSel + " #UnbindButton",
                        EventData.of("Action", "unbind").append("Slot", slot.serialize()));
            } else {
                // Empty rows clear the unbind label and bind no event, so clicking there sends
                // nothing.
                commandBuilder.set(rowSel + " #BoundName.TextSpans", Msg.tr("cmd.ability.list.unbound"));
                commandBuilder.set(rowSel + " #BoundMeta.Text", "");
                commandBuilder.set(rowSel + " #UnbindButton.Text", "");
            }

            // Per-slot input picker; its ValueChanged binding carries the committed dropdown value.
            commandBuilder.set(rowSel + " #InputBadge.TextSpans", Msg.tr("ability.bind_page.input_badge"));
            TriggerKey input = skills.getInputForSlot(slot);
            String dropdownSel = rowSel + " #InputDropdown";
            // A null input writes an empty Value; otherwise buildInputEntries guarantees the
            // serialized trigger is among the entries.
            commandBuilder.set(dropdownSel + ".Entries", buildInputEntries(input, stance));
            commandBuilder.set(dropdownSel + ".Value", input != null ? input.serialize() : "");
            // The @-prefixed key carries the dropdown's .Value selector rather than a literal, and
            // the codec reads it back into dropdownValue alongside the row's slot.
            eventBuilder.addEventBinding(
                    CustomUIEventBindingType.ValueChanged,
                    dropdownSel,
                    EventData.of("Action", "setInput")
                            .append("Slot", slot.serialize())
                            .append("@DropdownValue", dropdownSel + ".Value"),
                    false);

            // CHANGE sends this row's slot; clicking the slot that is already staged stages it
            // again, so staging mode stays active.
            commandBuilder.set(rowSel + " #ChangeButton.Text", Msg.tr("ability.bind_page.change"));
            eventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    rowSel + " #ChangeButton",
                    EventData.of("Action", "change").append("Slot", slot.serialize()));
        }
    }

    /**
     * Paints the category chips and the two hide toggles, lights the active ones and binds each
     * click through withSearch so the current search text rides along. Each chip row lists the
     * selector, the label key and the category value that route parses; ALL stands for no
     * category.
     */
    private void populateFilterRow(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, SkillComponent skills) {
        String[][] chips = {
            {"#FilterAll", "ability.bind_page.filter.all", "ALL"},
            {"#FilterCombat", "ability.bind_page.filter.combat", "COMBAT"},
            {"#FilterGathering", "ability.bind_page.filter.gathering", "GATHERING"},
            {"#FilterCrafting", "ability.bind_page.filter.crafting", "CRAFTING"},
            {"#FilterMisc", "ability.bind_page.filter.misc", "MISC"}
        };
        // The active chip is found by comparing enum names, so with filterCategory null only the
        // ALL chip is lit.
        String activeCategoryName = filterCategory == null ? "ALL" : filterCategory.name();
        for (String[] chip : chips) {
            ZigRichButton.text(commandBuilder, chip[0], Msg.tr(chip[1]));
            SettingsUiUtil.setTabActive(commandBuilder, chip[0], chip[2].equals(activeCategoryName));
            eventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    chip[0],
                    withSearch(EventData.of("Action", "filterCategory").append("Category", chip[2])),
                    false);
        }

        ZigRichButton.text(commandBuilder, "#FilterHideLocked", Msg.tr("ability.bind_page.hide_locked"));
        SettingsUiUtil.setTabActive(commandBuilder, "#FilterHideLocked", hideLocked);
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#FilterHideLocked",
                withSearch(EventData.of("Action", "toggleHideLocked")),
                false);

        // The passives button's label flips with its state: while passives are hidden it offers to
        // show them and is lit as active.
        ZigRichButton.text(commandBuilder, "#FilterHidePassives",
                Msg.tr(hidePassives ? "ability.bind_page.show_passives" : "ability.bind_page.hide_passives"));
        SettingsUiUtil.setTabActive(commandBuilder, "#FilterHidePassives", hidePassives);
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#FilterHidePassives",
                withSearch(EventData.of("Action", "toggleHidePassives")),
                false);
    }

    /** Threads the live search text (if any) through a button event so its rebuild keeps it. */
    @Nonnull
    private static EventData withSearch(@Nonnull EventData data) {
        // SEARCH_KEY must match the codec entry for searchInput, or route's liveSearch would keep
        // the old query.
        return ZigSearchRow.carry(data, SEARCH_KEY, SEARCH_ROW);
    }

    /** Shows-under-skill dropdown + sort toggle + search box in the second filter row. */
    private void populateToolbarRow(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, SkillComponent skills) {
        commandBuilder.set("#SkillFilterLabel.TextSpans", Msg.tr("ability.bind_page.skill_filter_label"));
        commandBuilder.set("#SortLabel.TextSpans", Msg.tr("ability.bind_page.sort_label"));
        ZigRichButton.text(commandBuilder, "#SortName", Msg.tr("ability.bind_page.sort.name"));
        ZigRichButton.text(commandBuilder, "#SortLevel", Msg.tr("ability.bind_page.sort.level"));
        ZigRichButton.text(commandBuilder, "#SortSkill", Msg.tr("ability.bind_page.sort.skill"));

        // "Shows under skill" dropdown: All Skills (ALL sentinel) + one entry per loaded skill.
        SkillRegistry registry = SkillRegistry.getInstance();
        // The skill dropdown has one entry more than there are skills: index 0 is ALL and entry i
        // + 1 holds skill i. Example: with skills a and b the values are ALL, a, b.
        List<String> skillIds = registry.allSkillIds();
        String[] labels = new String[skillIds.size() + 1];
        String[] values = new String[skillIds.size() + 1];
        // Labels are plain strings: the ALL entry is read in en and skill names are flattened from
        // their messages.
        labels[0] = Messages.getForLang("en", "ability.bind_page.skill_filter_all");
        values[0] = "ALL";
        for (int i = 0; i < skillIds.size(); i++) {
            String id = skillIds.get(i);
            labels[i + 1] = TooltipMarkup.flatten(Messages.skillNameMsg(id));
            values[i + 1] = id;
        }
        // The selected entry mirrors filterSkillId and falls back to ALL when no skill filter is
        // active.
        String selectedSkill = (filterSkillId == null) ? "ALL" : filterSkillId;
        UIUtil.populate(commandBuilder, "#SkillFilterDropdown", labels, values, selectedSkill);
        UIUtil.bindDropdown(eventBuilder, "#SkillFilterDropdown",
                withSearch(EventData.of("Action", "filterSkill")));

        // Exactly one sort button is lit, the one matching sortMode; each click sends its mode
        // name for SortMode.parse.
        SettingsUiUtil.setTabActive(commandBuilder, "#SortName", sortMode == SortMode.NAME);
        SettingsUiUtil.setTabActive(commandBuilder, "#SortLevel", sortMode == SortMode.LEVEL);
        SettingsUiUtil.setTabActive(commandBuilder, "#SortSkill", sortMode == SortMode.SKILL);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SortName",
                withSearch(EventData.of("Action", "setSort").append("Sort", "NAME")), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SortLevel",
                withSearch(EventData.of("Action", "setSort").append("Sort", "LEVEL")), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SortSkill",
                withSearch(EventData.of("Action", "setSort").append("Sort", "SKILL")), false);

        // Search box with search and clear events, seeded with the active query.
        ZigSearchRow.wire(commandBuilder, eventBuilder, SEARCH_ROW, searchQuery, SEARCH_KEY,
                EventData.of("Action", "search"), EventData.of("Action", "clearSearch"));
    }

    /** Sorts the visible (already-filtered) ability list in place per {@link #sortMode}. */
    private void sortVisible(List<AbilityAsset> visible) {
        // All three modes end with the case-insensitive flattened name, so equal levels or equal
        // skills still sort alphabetically.
        switch (sortMode) {
            case NAME -> visible.sort(Comparator.comparing(AbilityBindPage::abilityNameDefault,
                    String.CASE_INSENSITIVE_ORDER));
            case LEVEL -> visible.sort((a, b) -> {
                SkillTreeService.AbilityPlacement pa = SkillTreeService.findAbilityPlacement(a.getId());
                SkillTreeService.AbilityPlacement pb = SkillTreeService.findAbilityPlacement(b.getId());
                // Abilities without a tree placement get Integer.MAX_VALUE and land after every
                // placed ability. Example: level 5 sorts before level 10, and two level 5
                // abilities sort by name.
                int la = pa == null ? Integer.MAX_VALUE : pa.levelRequired();
                int lb = pb == null ? Integer.MAX_VALUE : pb.levelRequired();
                int cmp = Integer.compare(la, lb);
                if (cmp != 0) return cmp;
                return String.CASE_INSENSITIVE_ORDER.compare(abilityNameDefault(a), abilityNameDefault(b));
            });
            // Placements and skill names are looked up again on every comparison rather than
            // cached.
            case SKILL -> visible.sort((a, b) -> {
                SkillTreeService.AbilityPlacement pa = SkillTreeService.findAbilityPlacement(a.getId());
                SkillTreeService.AbilityPlacement pb = SkillTreeService.findAbilityPlacement(b.getId());
                // Unplaced abilities use the single character U+FFFF, the highest char value, so
                // they sort after skill names starting with any lower character.
                String sa = pa == null ? "\uFFFF" : TooltipMarkup.flatten(Messages.skillNameMsg(pa.skillId()));
                String sb = pb == null ? "\uFFFF" : TooltipMarkup.flatten(Messages.skillNameMsg(pb.skillId()));
                int cmp = String.CASE_INSENSITIVE_ORDER.compare(sa, sb);
                if (cmp != 0) return cmp;
                return String.CASE_INSENSITIVE_ORDER.compare(abilityNameDefault(a), abilityNameDefault(b));
            });
        }
    }

    /**
     * Filters the whole catalog, sorts the result and appends one card per visible ability,
     * recording each card's selector for later narrow patches. The map is cleared first, so after
     * a rebuild it holds only cards that exist. Store and ref may be null and are passed on to the
     * description renderer unchanged.
     */
    private void populateAbilityList(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, SkillComponent skills,
                                     @Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> ref) {
        cardSelectorByAbilityId.clear();

        List<AbilityAsset> all = new ArrayList<>(AbilityCatalog.getInstance().all().values());
        SkillRegistry registry = SkillRegistry.getInstance();
        // The query is lower-cased and trimmed once; a query of only spaces becomes null and
        // filters nothing. Example: " Fire " matches names or descriptions containing fire in any
        // case.
        String queryLower = searchQuery == null ? null : searchQuery.toLowerCase(Locale.ROOT).trim();
        if (queryLower != null && queryLower.isEmpty()) queryLower = null;
        List<AbilityAsset> visible = new ArrayList<>(all.size());
        for (AbilityAsset asset : all) {
            // Filters run in order: passive, locked, category, skill, then text. The category and
            // skill filters need a tree placement, so abilities with none are dropped whenever
            // either filter is set.
            if (hidePassives && isPassive(asset)) continue;
            boolean unlocked = skills.hasUnlockedAbility(asset.getId());
            if (hideLocked && !unlocked) continue;
            SkillTreeService.AbilityPlacement placement = SkillTreeService.findAbilityPlacement(asset.getId());
            if (filterCategory != null) {
                // The category comes from the registry for the skill the ability sits under.
                if (placement == null || registry.getCategory(placement.skillId()) != filterCategory) continue;
            }
            if (filterSkillId != null) {
                // Skill ids compare ignoring case.
                if (placement == null || !filterSkillId.equalsIgnoreCase(placement.skillId())) continue;
            }
            if (queryLower != null) {
                // Match against the flattened name + description so search ignores color markup.
                String name = abilityNameDefault(asset);
                Message descMsg = Messages.abilityDescMsg(asset);
                String desc = descMsg == null ? "" : TooltipMarkup.flatten(descMsg);
                if (!name.toLowerCase(Locale.ROOT).contains(queryLower)
                        && !desc.toLowerCase(Locale.ROOT).contains(queryLower)) {
                    continue;
                }
            }
            visible.add(asset);
        }
        sortVisible(visible);
        // The header count is taken after filtering and before any card is appended.
        commandBuilder.set("#AvailableHeader.TextSpans", Msg.tr("ability.bind_page.available_header", visible.size()));
        // The empty message distinguishes three cases: no abilities exist at all, a search matched
        // nothing, or the other filters removed everything. The early return leaves #AbilityList
        // without cards and the selector map empty.
        if (visible.isEmpty()) {
            Message emptyText;
            if (all.isEmpty()) emptyText = Msg.tr("ability.bind_page.none_defined");
            else if (queryLower != null) emptyText = Msg.tr("ability.bind_page.empty.search", searchQuery);
            else emptyText = Msg.tr("ability.bind_page.empty.filter");
            commandBuilder.set("#EmptyMessage.TextSpans", emptyText);
            return;
        }
        commandBuilder.set("#EmptyMessage.Text", "");

        boolean slotStaged = pendingSlot != null;
        for (int i = 0; i < visible.size(); i++) {
            AbilityAsset asset = visible.get(i);
            commandBuilder.append("#AbilityList", ABILITY_CARD_TEMPLATE);
            String cardSel = "#AbilityList[" + i + "]";
            // The selector uses the index in the sorted list, so the map is valid only until the
            // list is rebuilt.
            cardSelectorByAbilityId.put(asset.getId(), cardSel);

            String iconId = iconOf(asset);
            if (iconId == null || iconId.isEmpty()) iconId = DEFAULT_ABILITY_ICON;
            // The tile gets the ability's flattened name and the rich hover description as its
            // name and description.
            ItemGridSlot iconSlot = new ItemGridSlot(new ItemStack(iconId, 1));
            Message nameMsg = Messages.abilityNameMsg(asset);
            iconSlot.setName(TooltipMarkup.flatten(nameMsg));
            iconSlot.setDescription(buildAbilityDescription(skills, asset, store, ref));
            commandBuilder.set(cardSel + " #CardIconGrid.Slots", List.of(iconSlot));

            commandBuilder.set(cardSel + " #CardName.TextSpans", nameMsg);
            SkillTreeService.AbilityPlacement placement = SkillTreeService.findAbilityPlacement(asset.getId());
            List<Message> cardMetaParts = new ArrayList<>();
            if (placement != null) cardMetaParts.add(Messages.skillNameMsg(placement.skillId()));
            // When a damage school resolves, it is added after the skill name in that school's
            // display colour.
            String abilitySchool = DamageSchools.resolveAbilitySchool(asset);
            if (abilitySchool != null) {
                cardMetaParts.add(Messages.schoolNameMsg(abilitySchool)
                        .color(DamageSchools.displayColor(abilitySchool)));
            }
            commandBuilder.set(cardSel + " #CardMeta.TextSpans", joinWithSeparator(cardMetaParts, " - "));

            boolean unlocked = skills.hasUnlockedAbility(asset.getId());
            boolean isPassive = isPassive(asset);

            renderCardStatus(commandBuilder, cardSel, asset, skills, unlocked, isPassive, placement);

            // SELECT state, first match wins: a locked ability gets a blank button, a passive one
            // or any ability while nothing is staged gets the disabled painter, and only an
            // unlocked active ability with a slot staged gets a working SELECT binding.
            if (!unlocked) {
                blankCardButton(commandBuilder, cardSel + " #CardSelectButton");
            } else if (isPassive) {
                paintSelectDisabled(commandBuilder, cardSel + " #CardSelectButton");
            } else if (slotStaged) {
                commandBuilder.set(cardSel + " #CardSelectButton.Text", Msg.tr("ability.bind_page.select"));
                eventBuilder.addEventBinding(
                        CustomUIEventBindingType.Activating,
                        cardSel + " #CardSelectButton",
                        EventData.of("Action", "select").append("AbilityId", asset.getId()));
            } else {
                paintSelectDisabled(commandBuilder, cardSel + " #CardSelectButton");
            }

            // Mastery CTA — only on abilities that have a mastery track and with mastery enabled.
            MasteryTrack abilityTrack = MasteryConfig.getInstance().isEnabled()
                    ? MasteryConfig.getInstance().getFirstAbilityTrackFor(asset.getId())
                    : null;
            // The mastery button appears only when mastery is enabled and the ability has a first
            // ability track; otherwise it is blanked and bound to nothing.
            if (abilityTrack != null) {
                commandBuilder.set(cardSel + " #CardMasteryButton.Text", Msg.tr("ability.bind_page.mastery_cta"));
                eventBuilder.addEventBinding(
                        CustomUIEventBindingType.Activating,
                        cardSel + " #CardMasteryButton",
                        EventData.of("Action", "openMastery").append("AbilityId", asset.getId()));
            } else {
                blankCardButton(commandBuilder, cardSel + " #CardMasteryButton");
            }
        }
    }

    /** Collapses a card button to an invisible, inert background for the non-interactive branches. */
    private static void blankCardButton(@Nonnull UICommandBuilder cmd, @Nonnull String selector) {
        // Clears the label and gives the default, hovered and pressed states the same background,
        // so hovering or pressing shows no change; no event is bound, so clicks send nothing.
        cmd.set(selector + ".Text", "");
        cmd.set(selector + ".Style.Default.Background", "#00000000");
        cmd.set(selector + ".Style.Hovered.Background", "#00000000");
        cmd.set(selector + ".Style.Pressed.Background", "#00000000");
    }

    /** Select-button painter for the not-interactable (passive / no slot staged) state. */
    private static void paintSelectDisabled(@Nonnull UICommandBuilder cmd, @Nonnull String selector) {
        // Shows the disabled label and repaints the button states with a fixed colour pair; no
        // event is bound.
        cmd.set(selector + ".Text", Msg.tr("ability.bind_page.select_disabled"));
        UIUtil.repaintButtonStates(cmd, selector, "#1a1f26", "#465360");
    }

    /**
     * Sets the status line and card colours, first match wins: locked shows how to unlock it,
     * passive shows the passive tag, bound shows which slot holds it, and anything else gets an
     * empty status. It is called while building cards and from sendPendingSlotUpdate to patch one
     * card in place.
     */
    private void renderCardStatus(UICommandBuilder cmd, String cardSel,
                                  AbilityAsset asset, SkillComponent skills,
                                  boolean unlocked, boolean isPassiveFlag,
                                  @Nullable SkillTreeService.AbilityPlacement placement) {
        // The bound slot is looked up for every card, but it is used only once the locked and
        // passive cases have returned.
        MmoSlot boundSlot = findBoundSlot(skills, asset.getId());
        if (!unlocked) {
            // The locked hint names the unlock level and skill when the ability sits in a tree;
            // otherwise it says there is no unlock path.
            Message hint = placement != null
                    ? Msg.tr("ability.bind_page.locked_hint", placement.levelRequired(), Messages.skillNameMsg(placement.skillId()))
                    : Msg.tr("ability.bind_page.no_unlock_path");
            cmd.set(cardSel + " #CardStatus.TextSpans", hint);
            cmd.set(cardSel + " #CardStatus.Style.TextColor", "#ffaa4a");
            cmd.set(cardSel + " #CardOuter.Background", "#1a1f26");
            cmd.set(cardSel + " #CardName.Style.TextColor", "#6e7da1");
            return;
        }
        if (isPassiveFlag) {
            cmd.set(cardSel + " #CardStatus.TextSpans", Msg.tr("ability.bind_page.passive_tag"));
            cmd.set(cardSel + " #CardStatus.Style.TextColor", "#b380ff");
            cmd.set(cardSel + " #CardStatus.Style.RenderBold", true);
            cmd.set(cardSel + " #CardOuter.Background", "#2a1a3d");
            return;
        }
        if (boundSlot != null) {
            cmd.set(cardSel + " #CardStatus.TextSpans", Msg.tr("ability.bind_page.bound_tag", slotLabelMsg(boundSlot)));
            cmd.set(cardSel + " #CardStatus.Style.TextColor", "#4a9eff");
            cmd.set(cardSel + " #CardStatus.Style.RenderBold", true);
            cmd.set(cardSel + " #CardOuter.Background", "#1a3d5a");
            return;
        }
        cmd.set(cardSel + " #CardStatus.TextSpans", Msg.raw(""));
        cmd.set(cardSel + " #CardOuter.Background", "#252f3a");
    }

    /** Rich, colored hover description for an ability's icon tile. */
    private static String buildAbilityDescription(SkillComponent skills, AbilityAsset asset,
                                                  @Nullable Store<EntityStore> store,
                                                  @Nullable Ref<EntityStore> ref) {
        // The body comes from the chain renderer, then a blank line and the unlock requirement.
        // The unlock line is plain when unlocked, recoloured while still locked, and italic when
        // the ability has no tree placement.
        Message body = ChainDescriptionRenderer.renderMsg(skills, asset, store, ref);
        SkillTreeService.AbilityPlacement placement = SkillTreeService.findAbilityPlacement(asset.getId());
        Message unlock = placement != null
                ? (skills.hasUnlockedAbility(asset.getId())
                ? Msg.tr("ability.desc.unlock", placement.levelRequired(), Messages.skillNameMsg(placement.skillId()))
                : Msg.color(Msg.tr("ability.desc.unlock", placement.levelRequired(), Messages.skillNameMsg(placement.skillId())), "#ffaa4a"))
                : Msg.italic(Msg.tr("ability.desc.no_unlock_path"));
        // TooltipMarkup.description turns the joined message into the string the icon tile takes.
        return TooltipMarkup.description(Msg.join(body, Msg.raw("\n\n"), unlock));
    }

    /**
     * Returns the first slot in MmoSlot.all() order whose bound id equals abilityId, or null when
     * no slot holds it.
     */
    @Nullable
    private static MmoSlot findBoundSlot(SkillComponent skills, String abilityId) {
        for (MmoSlot s : MmoSlot.all()) {
            if (abilityId.equals(skills.getAbilityForSlot(s))) return s;
        }
        return null;
    }

    /** Rebuilds the page preserving the current filter state. */
    private void openRefresh(Player player, Ref<EntityStore> ref, Store<EntityStore> store, @Nullable MmoSlot nextPending) {
        // Carries every current filter and the search query unchanged; only the staged slot may
        // differ.
        openRefresh(player, ref, store, nextPending, filterCategory, hideLocked, hidePassives, searchQuery, filterSkillId, sortMode);
    }

    /** Rebuilds with an explicit filter state — used when a filter button changes a single field. */
    private void openRefresh(Player player, Ref<EntityStore> ref, Store<EntityStore> store,
                             @Nullable MmoSlot nextPending, @Nullable SkillCategory nextCategory,
                             boolean nextHideLocked, boolean nextHidePassives,
                             @Nullable String nextSearchQuery, @Nullable String nextSkillId,
                             @Nonnull SortMode nextSort) {
        // A null player opens nothing.
        if (player != null) {
            // A new page instance is created with the given state and opened, and its own build
            // paints everything; this instance's fields are not touched.
            player.getPageManager().openCustomPage(ref, store,
                    new AbilityBindPage(playerRef, nextPending, nextCategory, nextHideLocked,
                            nextHidePassives, nextSearchQuery, nextSkillId, nextSort));
        }
    }

    /**
     * Narrow update: repaints the banner and slot rows, then rebuilds the ability cards only when staging
     * changed, else patches the one card that flipped. False when the page has not been built yet.
     */
    private boolean sendPendingSlotUpdate(SkillComponent skills, boolean stagingChanged,
                                          @Nullable String narrowUpdateAbilityId,
                                          @Nullable Store<EntityStore> store,
                                          @Nullable Ref<EntityStore> ref) {
        // False until a full build has filled the lists, since the index-based selectors below
        // would point at nothing; the caller then rebuilds.
        if (!listsPopulated) return false;
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();

        if (pendingSlot != null) {
            cmd.set("#SelectionBanner.TextSpans", Msg.tr("ability.bind_page.selecting_banner", slotLabelMsg(pendingSlot)));
        } else {
            // Here the banner is cleared through empty TextSpans, while build clears its plain
            // Text; either way it reads empty.
            cmd.set("#SelectionBanner.TextSpans", Msg.raw(""));
        }
        // Slot rows always repaint, because the staged tag, bound names and unbind buttons can all
        // change.
        refreshSlotList(cmd, events, skills);

        // When staging starts or ends, every card's SELECT state changes, so the list is cleared
        // and rebuilt, which also refills the selector map. Otherwise only the named ability's
        // card is patched, and only if it is currently shown and still in the catalog.
        if (stagingChanged) {
            cmd.clear("#AbilityList");
            populateAbilityList(cmd, events, skills, store, ref);
        } else if (narrowUpdateAbilityId != null) {
            String cardSel = cardSelectorByAbilityId.get(narrowUpdateAbilityId);
            if (cardSel != null) {
                AbilityAsset asset = AbilityCatalog.getInstance().getAbility(narrowUpdateAbilityId);
                if (asset != null) {
                    renderCardStatus(cmd, cardSel, asset, skills, skills.hasUnlockedAbility(asset.getId()),
                            isPassive(asset), SkillTreeService.findAbilityPlacement(narrowUpdateAbilityId));
                }
            }
        }

        // Sent as an update to the open page, together with the bindings for the newly appended
        // rows and cards.
        sendUpdate(cmd, events, false);
        return true;
    }

    /**
     * Targeted update after changing one slot's input: rebuilds only the slot rows, leaving the
     * ability list and filter/sort toolbar untouched.
     */
    private boolean sendSlotListOnlyUpdate(SkillComponent skills) {
        // Same build gate as the other narrow updates; the caller rebuilds on false.
        if (!listsPopulated) return false;
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        refreshSlotList(cmd, events, skills);
        sendUpdate(cmd, events, false);
        return true;
    }

    /** Clears and repopulates the slot rows. */
    private void refreshSlotList(UICommandBuilder cmd, UIEventBuilder events, SkillComponent skills) {
        // Clearing first is required because populateSlotList appends and addresses rows by index;
        // without it the new rows would land after the old ones.
        cmd.clear("#SlotList");
        populateSlotList(cmd, events, skills);
    }

    /** Re-renders only the shared cast-item grant button's label after a click. */
    private boolean sendRestoreCastItemsUpdate(SkillComponent skills) {
        if (!listsPopulated) return false; // only valid after the page has been built
        UICommandBuilder cmd = new UICommandBuilder();
        // Only the label changes here and no new binding is added; the button's binding from build
        // is not part of this update.
        renderRestoreCastItemsButton(cmd, skills);
        sendUpdate(cmd, new UIEventBuilder(), false);
        return true;
    }

    /** Shows a localized toast whose kind is mapped from {@code rgbColour}. */
    private void notify(SkillComponent skills, String key, int rgbColour, Object... args) {
        // The tone only chooses the toast kind through toastKindForRgb; args become the
        // translation's arguments.
        showToast(toastKindForRgb(rgbColour), Msg.tr(key, args));
    }

    /** Maps an RGB tone to the themed {@link ToastKind} the standard toast slot renders. */
    @Nonnull
    private static ToastKind toastKindForRgb(int rgb) {
        // The three tones used on this page map to success, error and warning; any other value
        // shows as info.
        return switch (rgb) {
            case 11206570 -> ToastKind.SUCCESS;
            case 16742263 -> ToastKind.ERROR;
            case 16755274 -> ToastKind.WARNING;
            default -> ToastKind.INFO;
        };
    }

    /**
     * Paints the cast-item section header, description and restore button, and binds the button to
     * the restoreCastItems action.
     */
    private void populateCastingModeSection(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder,
                                            SkillComponent skills) {
        commandBuilder.set("#CastingModeHeader.TextSpans", Msg.tr("ability.cast.inputs.header"));
        commandBuilder.set("#CastingModeDesc.TextSpans", Msg.tr("ability.cast.inputs.desc"));
        renderRestoreCastItemsButton(commandBuilder, skills);
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#RestoreCastItemsButton",
                EventData.of("Action", "restoreCastItems"));
    }

    /** Label reflects the remaining shared cast-item cooldown. */
    private void renderRestoreCastItemsButton(UICommandBuilder commandBuilder, SkillComponent skills) {
        // With cooldown left, the label includes the formatted remaining time; at zero or below it
        // shows the plain restore label.
        long cdRemaining = AbilityCastItemService.getInstance().cooldownRemainingMs(skills);
        if (cdRemaining > 0L) {
            ZigRichButton.text(commandBuilder, "#RestoreCastItemsButton",
                    Msg.tr("ability.cast.restore.cooldown", DurationText.cooldown(cdRemaining)));
        } else {
            ZigRichButton.text(commandBuilder, "#RestoreCastItemsButton", Msg.tr("ability.cast.restore"));
        }
    }

    /**
     * Paints the Stance Mode section: a title + explanation and a single state toggle. The button's
     * label reads the current mode and is lit when on; a click flips it via {@code toggleStanceMode}.
     */
    private void populateStanceSection(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder,
                                       SkillComponent skills) {
        // Stance mode is read once and drives both the label and the lit state, so the two always
        // agree.
        boolean on = AbilityStance.of(skills).stanceMode();
        commandBuilder.set("#StanceHeader.TextSpans", Msg.tr("ability.bind_page.stance.header"));
        commandBuilder.set("#StanceDesc.TextSpans", Msg.tr("ability.bind_page.stance.desc"));
        ZigRichButton.text(commandBuilder, "#StanceToggle",
                on ? Msg.tr("ability.bind_page.stance.on") : Msg.tr("ability.bind_page.stance.off"));
        SettingsUiUtil.setTabActive(commandBuilder, "#StanceToggle", on);
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#StanceToggle",
                EventData.of("Action", "toggleStanceMode"));
    }

    /**
     * The toast summarising a stance-mode switch: an Info headline for the new mode plus
     * one {@code slot_moved} line per slot whose input the switch re-mapped.
     */
    @Nonnull
    private static ToastSpec stanceToast(boolean on, @Nonnull Map<MmoSlot, TriggerKey> moved) {
        // One line per re-mapped slot, in the map's iteration order; an empty map gives the
        // headline with no lines.
        List<ToastLine> lines = new ArrayList<>();
        for (Map.Entry<MmoSlot, TriggerKey> move : moved.entrySet()) {
            lines.add(ToastLine.text(Msg.tr("ability.stance.slot_moved",
                    slotLabelMsg(move.getKey()), inputLabelMsg(move.getValue()))));
        }
        Message headline = on ? Msg.tr("ability.stance.mode_on") : Msg.tr("ability.stance.mode_off");
        return ToastSpec.of(ToastKind.INFO, headline).withLines(lines);
    }

    /**
     * A cooldown raises only a warning with the remaining time. When nothing was given and nothing
     * failed to fit, the alreadyOwned success toast is shown. Otherwise the given and full toasts
     * are independent: given 2 and couldNotFit 1 raises the given toast and then the full error
     * toast.
     */
    private void notifyRestoreResult(SkillComponent skills, AbilityCastItemService.RestoreResult result) {
        if (result.isOnCooldown()) {
            notify(skills, "ability.cast.restore.cooldownNotify", 16755274,
                    DurationText.cooldown(result.cooldownRemainingMs));
            return;
        }
        if (result.given == 0 && result.couldNotFit == 0) {
            notify(skills, "ability.cast.restore.alreadyOwned", 11206570);
            return;
        }
        if (result.given > 0) {
            notify(skills, "ability.cast.restore.given", 11206570, result.given);
        }
        if (result.couldNotFit > 0) {
            notify(skills, "ability.cast.restore.full", 16742263, result.couldNotFit);
        }
    }

    /**
     * Holds one decoded client event; a field is set only when its key was present, so absent keys
     * leave it null, which route and the rail check for. Most fields serve only some actions, such
     * as slot for change, unbind and setInput.
     */
    public static class BindEventData {
        public String action;
        public String slot;
        public String abilityId;
        public String category;
        public String searchInput;
        /** Dropdown committed value (the "Shows under skill" selector or a slot's input picker). */
        public String dropdownValue;
        /** Sort mode name (NAME / LEVEL / SKILL) from a sort-toggle button. */
        public String sort;
        /**
         * Read only by the rail in handleDataEvent, before the page's own routing.
         */
        public String menu;

        /**
         * Each entry maps a wire key to a field through a setter and a getter; the keys must match
         * those used in EventData.of, in withSearch and in the dropdown binding, or the value
         * arrives as null.
         */
        public static final BuilderCodec<BindEventData> CODEC = BuilderCodec.builder(BindEventData.class, BindEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (d, v, i) -> d.action = v, (d, i) -> d.action).add()
                .append(new KeyedCodec<>("Slot", Codec.STRING), (d, v, i) -> d.slot = v, (d, i) -> d.slot).add()
                .append(new KeyedCodec<>("AbilityId", Codec.STRING), (d, v, i) -> d.abilityId = v, (d, i) -> d.abilityId).add()
                .append(new KeyedCodec<>("Category", Codec.STRING), (d, v, i) -> d.category = v, (d, i) -> d.category).add()
                .append(new KeyedCodec<>(SEARCH_KEY, Codec.STRING), (d, v, i) -> d.searchInput = v, (d, i) -> d.searchInput).add()
                .append(new KeyedCodec<>("@DropdownValue", Codec.STRING), (d, v, i) -> d.dropdownValue = v, (d, i) -> d.dropdownValue).add()
                .append(new KeyedCodec<>("Sort", Codec.STRING), (d, v, i) -> d.sort = v, (d, i) -> d.sort).add()
                .append(new KeyedCodec<>("Menu", Codec.STRING), (d, v, i) -> d.menu = v, (d, i) -> d.menu).add()
                .build();
    }
}
