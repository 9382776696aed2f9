package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.eltavan.common.ui.ZigRichButton;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.skill.TriggerType;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stateless helpers for the custom-UI pages: event bindings (buttons, text fields, dropdowns,
 * category tabs), button and tab styling, status lines, dropdown filling and item icons.
 */
public final class UIUtil {

    /** Button labels of the trigger toggles, one per {@link TriggerType} in ordinal order. */
    public static final String[] TRIGGER_LABELS = {
            "Break Block",
            "Place Block",
            "Deal Damage",
            "Take Damage",
            "Fall Damage",
            "Craft Item",
            "Kill Entity",
            "Tame Entity",
            "Catch Fish",
            "Sprint",
            "Swim",
            "Safe Landing",
            "Survive Fall"
    };

    /** The trigger types, index-aligned with {@link #TRIGGER_LABELS}. */
    public static final TriggerType[] TRIGGER_TYPES = TriggerType.values();

    /** The skill category ids, in tab order. */
    public static final String[] CATEGORY_IDS = {"GATHERING", "COMBAT", "CRAFTING", "MISC"};

    // Button looks: background and text colour per state.
    private static final String ACTIVE_BG = "#1a2633";
    private static final String ACTIVE_TEXT = "#ffffff";
    private static final String IDLE_BG = "#0a1119";
    private static final String IDLE_TEXT = "#96a9be";
    private static final String IDLE_HOVER_BG = "#141c26";
    private static final String IDLE_HOVER_TEXT = "#c6d9ee";
    private static final String ON_BG = "#1a3d2e";
    private static final String ON_TEXT = "#4aff7f";
    private static final String ON_HOVER_BG = "#2a4d3e";
    private static final String ON_HOVER_TEXT = "#6aff9f";
    private static final String ON_PRESS_BG = "#0a2d1e";
    private static final String OFF_BG = "#1a2633";
    private static final String OFF_TEXT = "#96a9be";
    private static final String OFF_HOVER_BG = "#2a3243";
    private static final String OFF_HOVER_TEXT = "#c6d9ee";
    private static final String LOCKED_BG = "#1b2532";
    private static final String LOCKED_TEXT = "#4a5568";
    private static final String RICH_ACTIVE_BG = "#1a3d2e";
    private static final String RICH_IDLE_BG = "#1a2233";

    private static final String STATUS_OK = "#4aff7f";
    private static final String STATUS_ERROR = "#ff4a4a";

    // Alternating list-row backgrounds, even then odd.
    private static final String ROW_EVEN = "#111a24";
    private static final String ROW_ODD = "#0d141c";

    /** Event key that carries a dropdown's committed value. */
    private static final String DROPDOWN_VALUE = "@DropdownValue";

    private UIUtil() {}

    // ==================== Event bindings ====================

    /**
     * Binds a click on {@code sel} to {@code action}, with extra key/value pairs appended in
     * order (an odd trailing key is ignored).
     */
    public static void bindButton(@Nonnull UIEventBuilder events, @Nonnull String sel,
                                  @Nonnull String action, @Nonnull String... keyValues) {
        // Action always goes in first; each extra pair is appended after it.
        EventData data = EventData.of("Action", action);
        // Pairs are read two at a time, so "Skill", "MINING" becomes Skill=MINING.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            data = data.append(keyValues[i], keyValues[i + 1]);
        }
        events.addEventBinding(CustomUIEventBindingType.Activating, sel, data, false);
    }

    /** Sends the text field's value under {@code key} (an {@code @} key) whenever it changes. */
    public static void bindTextField(@Nonnull UIEventBuilder events, @Nonnull String sel, @Nonnull String key) {
        // The data holds a path, not text: for sel "#Search" it maps the key to "#Search.Value",
        // which refers to the field's current value.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, sel,
                EventData.of(key, sel + ".Value"), false);
    }

    /** Sends {@code action} with the dropdown's new value under {@code @DropdownValue}. */
    public static void bindDropdown(@Nonnull UIEventBuilder events, @Nonnull String sel, @Nonnull String action) {
        bindDropdown(events, sel, EventData.of("Action", action));
    }

    /** Sends {@code data} with the dropdown's new value added under {@code @DropdownValue}. */
    public static void bindDropdown(@Nonnull UIEventBuilder events, @Nonnull String sel, @Nonnull EventData data) {
        // append adds the value after whatever the caller's data already holds, so Action and ids
        // can be put in first.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, sel,
                data.append(DROPDOWN_VALUE, sel + ".Value"), false);
    }

    /** Binds the shared {@code #BackButton} and {@code #CloseButton} to "back" and "close". */
    public static void bindNavigation(@Nonnull UIEventBuilder events) {
        bindButton(events, "#BackButton", "back");
        bindButton(events, "#CloseButton", "close");
    }

    /** Binds each category tab to "selectCategory" with its category under {@code Category}. */
    public static void bindCategoryTabs(@Nonnull UIEventBuilder events, @Nonnull String[] tabIds,
                                        @Nonnull String[] categories) {
        // The arrays are parallel; the shorter one bounds the loop.
        for (int i = 0; i < tabIds.length && i < categories.length; i++) {
            bindButton(events, tabIds[i], "selectCategory", "Category", categories[i]);
        }
    }

    // ==================== Styling ====================

    /** One look for every state (default, hovered, pressed). */
    public static void repaintButtonStates(@Nonnull UICommandBuilder cmd, @Nonnull String sel,
                                           @Nonnull String bg, @Nonnull String text) {
        // The same pair is passed for all three states, so hovering or pressing gives no visual
        // change.
        repaintButtonStates(cmd, sel, bg, text, bg, text, bg, text);
    }

    /** Sets the background and label colour of the default, hovered and pressed states. */
    public static void repaintButtonStates(@Nonnull UICommandBuilder cmd, @Nonnull String sel,
                                           @Nonnull String bg, @Nonnull String text,
                                           @Nonnull String hoverBg, @Nonnull String hoverText,
                                           @Nonnull String pressBg, @Nonnull String pressText) {
        paintState(cmd, sel, "Default", bg, text);
        paintState(cmd, sel, "Hovered", hoverBg, hoverText);
        paintState(cmd, sel, "Pressed", pressBg, pressText);
    }

    private static void paintState(@Nonnull UICommandBuilder cmd, @Nonnull String sel, @Nonnull String state,
                                   @Nonnull String bg, @Nonnull String text) {
        // For sel "#Tab" and state "Hovered" this sets #Tab.Style.Hovered.Background and
        // #Tab.Style.Hovered.LabelStyle.TextColor.
        cmd.set(sel + ".Style." + state + ".Background", bg);
        cmd.set(sel + ".Style." + state + ".LabelStyle.TextColor", text);
    }

    /** A tab button: flat and bright when active, dim with a hover lift otherwise. */
    public static void setTabStyle(@Nonnull UICommandBuilder cmd, @Nonnull String sel, boolean active) {
        if (active) {
            // An active tab looks the same in every state, so hovering the selected tab shows no
            // change.
            repaintButtonStates(cmd, sel, ACTIVE_BG, ACTIVE_TEXT);
        } else {
            // An idle tab lifts on hover; pressing shows its idle colours again.
            repaintButtonStates(cmd, sel, IDLE_BG, IDLE_TEXT, IDLE_HOVER_BG, IDLE_HOVER_TEXT, IDLE_BG, IDLE_TEXT);
        }
    }

    /** Highlights every tab whose category equals {@code current}. */
    public static void updateCategoryTabs(@Nonnull UICommandBuilder cmd, @Nonnull String[] tabIds,
                                          @Nonnull String[] categories, @Nullable String current) {
        for (int i = 0; i < tabIds.length && i < categories.length; i++) {
            // equals is case-sensitive here, unlike buildSkillSelector, and a null current lights
            // no tab.
            setTabStyle(cmd, tabIds[i], categories[i].equals(current));
        }
    }

    /** A toggle button's look only: green when on, slate when off. */
    public static void setToggleStyle(@Nonnull UICommandBuilder cmd, @Nonnull String sel, boolean on) {
        if (on) {
            // Pressing darkens the background but keeps the green caption.
            repaintButtonStates(cmd, sel, ON_BG, ON_TEXT, ON_HOVER_BG, ON_HOVER_TEXT, ON_PRESS_BG, ON_TEXT);
        } else {
            repaintButtonStates(cmd, sel, OFF_BG, OFF_TEXT, OFF_HOVER_BG, OFF_HOVER_TEXT, OFF_BG, OFF_TEXT);
        }
    }

    /** An on/off toggle button: its caption reads the state and its look follows it. */
    public static void paintToggle(@Nonnull UICommandBuilder cmd, @Nonnull String sel, boolean on) {
        cmd.set(sel + ".Text", onOffText(on));
        setToggleStyle(cmd, sel, on);
    }

    /** Greys a button out in every state. It stays bindable, so a click can still explain why. */
    public static void paintButtonLocked(@Nonnull UICommandBuilder cmd, @Nonnull String sel) {
        repaintButtonStates(cmd, sel, LOCKED_BG, LOCKED_TEXT);
    }

    /** A rich (span-labelled) tab button: green caption on a green wash when active. */
    public static void setRichSkillTabStyle(@Nonnull UICommandBuilder cmd, @Nonnull String sel, boolean active) {
        // Rich buttons are labelled with spans, so the caption colour goes through ZigRichButton,
        // not LabelStyle. Only the default background is set; hover and press keep whatever the
        // layout gives them.
        ZigRichButton.color(cmd, sel, active ? ON_TEXT : IDLE_TEXT);
        cmd.set(sel + ".Style.Default.Background", active ? RICH_ACTIVE_BG : RICH_IDLE_BG);
    }

    /** Background of the list row at {@code index}: even and odd rows alternate. */
    @Nonnull
    public static String rowBackground(int index) {
        // Masking the low bit keeps negative indexes alternating too: -1 & 1 is 1, giving the odd
        // colour, where -1 % 2 would give -1.
        return (index & 1) == 0 ? ROW_EVEN : ROW_ODD;
    }

    /** The translated on/off word for a state. */
    @Nonnull
    public static Message onOffText(boolean on) {
        return Msg.tr(on ? "ui.admin.status.state_enabled" : "ui.admin.status.state_disabled");
    }

    /**
     * A status line: hidden for a {@code null} message, otherwise shown in red for an error and
     * green for a success.
     */
    public static void setStatus(@Nonnull UICommandBuilder cmd, @Nonnull String sel,
                                 @Nullable Message message, boolean isError) {
        if (message == null) {
            // Only visibility changes, so the old text and colour stay on the element until the
            // next non-null message.
            cmd.set(sel + ".Visible", false);
            return;
        }
        cmd.set(sel + ".Visible", true);
        cmd.set(sel + ".TextSpans", message);
        cmd.set(sel + ".Style.TextColor", isError ? STATUS_ERROR : STATUS_OK);
    }

    /** Sets an element's width in pixels, keeping its other anchoring to the layout. */
    public static void setFillWidth(@Nonnull UICommandBuilder cmd, @Nonnull String sel, int px) {
        Anchor anchor = new Anchor();
        // A negative width would not lay out; it is clamped to an empty bar.
        anchor.setWidth(Value.of(Math.max(0, px)));
        cmd.setObject(sel + ".Anchor", anchor);
    }

    // ==================== Rich tabs ====================

    /**
     * Appends tab {@code index} of a rich tab strip into {@code container}: its caption, its
     * active look and a click sending {@code action} with {@code key}={@code value}.
     */
    public static void appendRichTab(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                                     @Nonnull String container, @Nonnull String template, int index,
                                     @Nonnull Message label, boolean active, @Nonnull String action,
                                     @Nonnull String key, @Nonnull String value) {
        // Each call adds exactly one element, addressed by position below: the third tab of
        // "#Tabs" is "#Tabs[2]".
        cmd.append(container, template);
        // The index must equal the number of tabs already in the container.
        String sel = container + "[" + index + "]";
        ZigRichButton.text(cmd, sel, label);
        setRichSkillTabStyle(cmd, sel, active);
        // The click carries the pair, e.g. Skill=MINING for a skill tab.
        bindButton(events, sel, action, key, value);
    }

    /**
     * Fills {@code container} with one rich tab per skill, the {@code current} one (ignoring case)
     * lit; a click sends "selectSkill" with the skill id under {@code Skill}.
     */
    public static void buildSkillSelector(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                                          @Nonnull String container, @Nonnull String template,
                                          @Nonnull List<String> skillIds, @Nullable String current) {
        // Cleared first so tab indexes start at 0 on every rebuild.
        cmd.clear(container);
        for (int i = 0; i < skillIds.size(); i++) {
            String skillId = skillIds.get(i);
            // equalsIgnoreCase(null) is false, so a null current lights no tab. Duplicate ids each
            // get a tab, and all of them light when they match.
            appendRichTab(cmd, events, container, template, i, Messages.skillNameMsg(skillId),
                    skillId.equalsIgnoreCase(current), "selectSkill", "Skill", skillId);
        }
    }

    // ==================== Dropdowns ====================

    /** One dropdown entry. */
    @Nonnull
    public static DropdownEntryInfo entry(@Nonnull String label, @Nonnull String value) {
        return new DropdownEntryInfo(LocalizableString.fromString(label), value);
    }

    /**
     * Fills a dropdown from parallel label and value arrays and selects {@code selected}; a value
     * that is not among the entries selects the first one.
     */
    public static void populate(@Nonnull UICommandBuilder cmd, @Nonnull String sel, @Nonnull String[] labels,
                                @Nonnull String[] values, @Nullable String selected) {
        // Only the first n entries are used: with 3 labels and 2 values, the third label is
        // dropped.
        int n = Math.min(labels.length, values.length);
        List<DropdownEntryInfo> entries = new ArrayList<>(n);
        String chosen = null;
        for (int i = 0; i < n; i++) {
            entries.add(entry(labels[i], values[i]));
            // A null selected never matches, so it falls through to the first entry.
            if (values[i].equals(selected)) chosen = values[i];
        }
        // With no entries, chosen stays null: the list is set empty and .Value is left untouched.
        if (chosen == null && n > 0) chosen = values[0];
        cmd.set(sel + ".Entries", entries);
        if (chosen != null) cmd.set(sel + ".Value", chosen);
    }

    /** Fills a dropdown with every {@link SkillRewardType} (display name, enum name). */
    public static void populateRewardTypes(@Nonnull UICommandBuilder cmd, @Nonnull String sel,
                                           @Nullable String selected) {
        SkillRewardType[] types = SkillRewardType.values();
        String[] labels = new String[types.length];
        String[] values = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            labels[i] = types[i].getDisplayName();
            // The dropdown commits enum names, not display names.
            values[i] = types[i].name();
        }
        // A stored value may differ in case from the enum name, so it is matched through fromString.
        SkillRewardType current = selected == null || selected.isBlank() ? null : SkillRewardType.fromString(selected);
        // When selected is blank or fromString yields null, populate gets null and selects the
        // first reward type.
        populate(cmd, sel, labels, values, current != null ? current.name() : null);
    }

    // ==================== Item icons ====================

    /**
     * The value of an item grid's {@code .Slots} showing one item with hover name {@code name};
     * empty for a null or blank item.
     */
    @Nonnull
    public static List<ItemGridSlot> iconSlots(@Nullable String itemId, @Nullable String name) {
        // An empty list rather than null, so setItemIcon can hide the grid by testing isEmpty.
        if (itemId == null || itemId.isBlank()) return List.of();
        ItemGridSlot slot = new ItemGridSlot(new ItemStack(itemId, 1));
        // Only an empty name is skipped; a whitespace-only name is still set.
        if (name != null && !name.isEmpty()) slot.setName(name);
        return List.of(slot);
    }

    /** Shows {@code itemId} in the item grid at {@code sel}, or hides the grid when there is none. */
    public static void setItemIcon(@Nonnull UICommandBuilder cmd, @Nonnull String sel, @Nullable String itemId,
                                   @Nullable String name) {
        List<ItemGridSlot> slots = iconSlots(itemId, name);
        // The grid is hidden and its slots emptied in the same call, so no icon from an earlier
        // item lingers.
        cmd.set(sel + ".Visible", !slots.isEmpty());
        cmd.set(sel + ".Slots", slots);
    }
}
