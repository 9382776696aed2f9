package com.eltavan.mmoskilltree.pages.skill;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.ui.ZigRichButton;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.CappedStatText;
import com.eltavan.mmoskilltree.reward.StatSourceAggregator;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Shows the stat bonuses that apply to the currently held item: the held item, the skill it
 * resolves to, and every stat for which
 * {@link StatSourceAggregator#sum(com.eltavan.mmoskilltree.data.SkillComponent,
 * StatSourceAggregator.StatKey, String)} filtered to that skill is nonzero.
 *
 * <p><b>Only stats with a nonzero sum are shown</b>; if none are, a message is shown instead
 * of an empty list.
 */
public final class HeldItemStatPanel {

    private static final String TEMPLATE = "Pages/HeldItemStatPanel.ui";
    private static final String STAT_ROW_TEMPLATE = "Pages/HeldItemStatRow.ui";
    private static final String UNARMED = "UNARMED";
    private static final String POSITIVE_COLOR = "#4aff7f";
    private static final String NEGATIVE_COLOR = "#ff7f7f";

    private HeldItemStatPanel() {
    }

    /**
     * Append the panel into {@code parentContainerSelector}. Always appends
     * {@link #TEMPLATE} exactly once, so the stable child id is always
     * {@code parentContainerSelector + "[0]"}.
     *
     * @param skills                 the acting player's skill component.
     * @param parentContainerSelector the container the panel is appended into.
     * @param includeStatSourcesButton whether to show the stat sources button at the bottom.
     */
    public static void render(@Nonnull UICommandBuilder cmd,
                              @Nonnull UIEventBuilder events,
                              @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull SkillComponent skills,
                              @Nonnull String parentContainerSelector,
                              boolean includeStatSourcesButton) {
        cmd.append(parentContainerSelector, TEMPLATE);
        // Valid only because the template is the single child appended here; appending anything
        // before it to the same container would shift this index.
        String sel = parentContainerSelector + "[0]";

        Player player = store.getComponent(ref, Player.getComponentType());
        // With no Player component the stack stays null, which the resolver is then handed like
        // any other empty hand.
        ItemStack stack = player != null ? PlayerAccess.activeHotbarItem(store, ref) : null;
        CombatWeaponUtil.CombatSkillResult res = CombatWeaponUtil.resolveCombatSkillFromItem(stack);
        String skillId = res.getSkillId();
        // An empty hand and a held item that resolves to the unarmed skill are treated alike: no
        // icon, empty-hands text and no skill click binding.
        boolean unarmed = UNARMED.equals(skillId);

        cmd.set(sel + " #HeldItemHeader.TextSpans", Msg.tr("held_item_panel.header"));

        if (stack != null && !unarmed) {
            String rawItemId = stack.getItemId();
            String prettyName = prettifyItemId(rawItemId);
            // Icon: a single-item ItemGridSlot carrying the readable name.
            ItemGridSlot slot = new ItemGridSlot(new ItemStack(rawItemId, 1));
            slot.setName(prettyName);
            cmd.set(sel + " #HeldItemIcon.Slots", List.of(slot));
            cmd.set(sel + " #HeldItemIconSlot.Visible", true);
            cmd.set(sel + " #HeldItemName.TextSpans", Msg.raw(prettyName));
        } else {
            cmd.set(sel + " #HeldItemIconSlot.Visible", false);
            cmd.set(sel + " #HeldItemName.TextSpans", Msg.tr("held_item_panel.empty_hands"));
        }

        // Held skill name is clickable (except when unarmed) and sends "selectHeldSkill".
        ZigRichButton.text(cmd, sel + " #HeldSkillName",
                Msg.cat(Msg.raw("> "), Messages.skillNameMsg(skillId)));
        if (!unarmed) {
            // The skill id is sent under both "Skill" and "SkillId" keys, so handlers reading
            // either one receive it.
            events.addEventBinding(CustomUIEventBindingType.Activating, sel + " #HeldSkillName",
                    EventData.of("Action", "selectHeldSkill")
                            .append("Skill", skillId)
                            .append("SkillId", skillId));
        }

        // Stat list — only stats with a nonzero sum for the held skill.
        int rowIdx = 0;
        boolean anyBonus = false;
        for (StatSourceAggregator.StatKey key : StatSourceAggregator.StatKey.values()) {
            double value = StatSourceAggregator.sum(skills, key, skillId);
            // Exact comparison is intended: only sums that are exactly zero are hidden, so a tiny
            // nonzero bonus still gets a row.
            if (value == 0.0) continue;
            anyBonus = true;
            cmd.append(sel + " #HeldStatList", STAT_ROW_TEMPLATE);
            // Row indices count only appended rows, not enum positions, so skipped stats leave no
            // gaps; e.g. if only the third and fifth keys are nonzero they land at [0] and [1].
            String rowSel = sel + " #HeldStatList[" + rowIdx++ + "]";
            cmd.set(rowSel + " #StatLabel.TextSpans", Msg.tr(key.labelKey()));
            cmd.set(rowSel + " #StatValue.TextSpans", CappedStatText.of(value, key));
            // Zero never reaches here, so the >= only matters for positive values, which are
            // green; negatives are red.
            cmd.set(rowSel + " #StatValue.Style.TextColor", value >= 0 ? POSITIVE_COLOR : NEGATIVE_COLOR);
        }
        // Both visibility flags are always set explicitly so the list and the no-bonus label are
        // never shown together.
        if (anyBonus) {
            cmd.set(sel + " #HeldStatList.Visible", true);
            cmd.set(sel + " #NoBonusesLabel.Visible", false);
        } else {
            cmd.set(sel + " #HeldStatList.Visible", false);
            cmd.set(sel + " #NoBonusesLabel.Visible", true);
            cmd.set(sel + " #NoBonusesLabel.TextSpans", Msg.tr("held_item_panel.no_bonuses"));
        }

        if (includeStatSourcesButton) {
            cmd.set(sel + " #StatSourcesBtn.Text", Msg.tr("held_item_panel.stat_sources_btn"));
            events.addEventBinding(CustomUIEventBindingType.Activating, sel + " #StatSourcesBtn",
                    EventData.of("Action", "statSources"));
        } else {
            // When the button is hidden no event binding is added, so its activation cannot fire.
            cmd.set(sel + " #StatSourcesBtn.Visible", false);
        }
    }

    /** Strip everything up to and including the first {@code _} (e.g.
     * "Weapon_Sword_Iron" -> "Sword Iron"), replace {@code _}/{@code -} with spaces, and
     * title-case each word. The result is used both as the {@link ItemGridSlot} name and the
     * visible item label.
     */
    @Nonnull
    private static String prettifyItemId(@Nonnull String id) {
        String rest = id;
        int firstUnder = id.indexOf('_');
        // The strip applies only when '_' is neither the first nor the last char, so "_Sword" and
        // "Sword_" keep their full text rather than becoming empty or losing the only word.
        if (firstUnder > 0 && firstUnder < id.length() - 1) {
            rest = id.substring(firstUnder + 1);
        }
        StringBuilder sb = new StringBuilder(rest.length());
        boolean upper = true;
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            if (c == '_' || c == '-') {
                sb.append(' ');
                upper = true;
                continue;
            }
            // Every letter after the first of a word is lowered, so "IRON_ore" becomes "Iron Ore";
            // runs like "a__b" yield two spaces because each separator emits one.
            if (upper) {
                sb.append(Character.toUpperCase(c));
                upper = false;
            } else {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }
}
