package com.eltavan.mmoskilltree.ui.hud;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.util.MessageUtil;
import com.eltavan.common.ui.hud.HudPosition;
import com.eltavan.common.ui.hud.KeyedCustomHud;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.input.AbilityStance;
import com.eltavan.mmoskilltree.ability.input.MmoSlot;
import com.eltavan.mmoskilltree.ability.input.TriggerKey;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.config.HudLayoutConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.DurationText;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Ability HUD: a row of bound-ability tiles with cooldown overlays plus a stance pip, anchored
 * bottom-center by default. See {@link StanceBadge} for the stance pip's contents.
 */
public final class AbilityCooldownHud extends KeyedCustomHud {

    /** 200ms tick. */
    private static final long UPDATE_INTERVAL_MS = 200L;

    // Panel size in pixels.
    private static final int BAR_HEIGHT_PX = 76;
    /**
     * The 328x76 panel size is what panelWidth and panelHeight report, so it should match the
     * panel laid out in the .ui template.
     */
    private static final int BAR_WIDTH_PX = 328;

    /** Fixed ability pips in the row template (pip 9 is the fixed Stance-Swap pip). */
    private static final int MAX_PIP_COUNT = 4;

    /** Fixed Stance-Swap pip index — always the last pip in the fixed 4-pip row. */
    private static final int STANCE_BADGE_PIP = 3;

    /** Designed #CooldownFill height (the dim-wash drain window). */
    private static final int PIP_FILL_HEIGHT_PX = 68;

    /** Item icon shown for an ability that has no icon of its own. */
    private static final String DEFAULT_ABILITY_ICON = "Weapon_Staff_Mithril";

    /** Key identifying this HUD. */
    public static final String HUD_KEY = "mmoskilltree.ability_cooldown";

    /**
     * Registers under HUD_KEY, the same key get and refreshPositionForAllOnline use to find this
     * HUD.
     */
    public AbilityCooldownHud(@Nonnull PlayerRef playerRef) {
        super(playerRef, HUD_KEY);
    }

    /** Bottom-center; a configured position in {@link HudLayoutConfig} takes precedence. */
    @Nonnull
    public static HudPosition defaultPosition() {
        // The last two numbers are passed straight to HudPosition. They apply only when
        // HudLayoutConfig has no position stored for HUD_KEY.
        return new HudPosition(HudPosition.AnchorEdge.BOTTOM, HudPosition.HorizontalEdge.CENTER, 900, 164);
    }

    @Nonnull
    @Override
    protected String rootSelector() {
        // This selector must be the template's root row. pushUpdate hides the same id when no slot
        // is bound.
        return "#MmoAbilityHudRow";
    }

    @Override
    protected int panelWidth() {
        return BAR_WIDTH_PX;
    }

    @Override
    protected int panelHeight() {
        return BAR_HEIGHT_PX;
    }

    @Override
    protected long updateIntervalMs() {
        return UPDATE_INTERVAL_MS;
    }

    @Nonnull
    @Override
    protected HudPosition configuredPosition() {
        // Looked up on each call, so a changed layout config is picked up the next time the
        // position is applied.
        return HudLayoutConfig.getInstance().getPosition(HUD_KEY, defaultPosition());
    }

    @Override
    protected void build(@Nonnull UICommandBuilder commandBuilder) {
        // Appending the template has to come first, because the position is applied to elements
        // the template creates.
        commandBuilder.append("Hud/MmoSkillTreeAbilityCooldown.ui");
        // Apply the configured position as part of the build.
        applyConfiguredPosition(commandBuilder);
    }

    /** An empty cooldown fill. */
    private static Anchor zeroFillAnchor() {
        return fillAnchor(0);
    }

    /** A cooldown fill of the given height anchored to the bottom edge. */
    private static Anchor fillAnchor(int height) {
        // Pinned to bottom, left and right, so only the height changes and the fill drains toward
        // the bottom edge.
        Anchor anchor = new Anchor();
        anchor.setBottom(Value.of(0));
        anchor.setLeft(Value.of(0));
        anchor.setRight(Value.of(0));
        anchor.setHeight(Value.of(height));
        return anchor;
    }

    /** Equipped ability slots ⇒ tiles (cooldown overlay bottom-up); a Stance pip; hide the row when empty. */
    public void pushUpdate(@Nonnull SkillComponent skills, boolean force) {
        pushUpdate(skills, force, true);
    }

    /**
     * @param canCast when false, every ability pip and the stance pip are hidden.
     */
    public void pushUpdate(@Nonnull SkillComponent skills, boolean force, boolean canCast) {
        // Returns early when acquirePush refuses the push. force is handed to it, and nothing is
        // sent on that path.
        if (!acquirePush(force)) return;
        // One timestamp is read per push, so every pip's remaining time is measured against the
        // same instant.
        long now = System.currentTimeMillis();
        UICommandBuilder cmd = new UICommandBuilder();

        List<MmoSlot> slots = MmoSlot.all();
        boolean anyBound = false;
        // Caps the row at MAX_PIP_COUNT even when MmoSlot.all() lists more slots. Any extra slots
        // are not shown.
        int pipCount = Math.min(slots.size(), MAX_PIP_COUNT);
        for (int i = 0; i < MAX_PIP_COUNT; i++) {
            // Pip ids are offset by 6, so pips 0..3 map to #MmoPip6..#MmoPip9.
            int pipIdx = 6 + i;
            String pipSel = "#MmoPip" + pipIdx;
            // Every field of a hidden pip is reset, so nothing from an earlier push stays on the
            // cell.
            if (!canCast || i >= pipCount) {
                // Casting not enabled, or a pip beyond the available slots: nothing shown.
                cmd.set(pipSel + ".Visible", false);
                cmd.set(pipSel + " #Icon.Slots", Collections.emptyList());
                cmd.set(pipSel + " #Cooldown.Text", "");
                cmd.set(pipSel + " #Slot.TextSpans", Msg.raw(""));
                cmd.setObject(pipSel + " #CooldownFill.Anchor", zeroFillAnchor());
                continue;
            }
            MmoSlot slot = slots.get(i);

            // The trigger key bound to this slot.
            TriggerKey input = skills.getInputForSlot(slot);
            // The key label is set even when the slot turns out to be unbound. A null input gives
            // an empty label.
            cmd.set(pipSel + " #Slot.TextSpans",
                    input != null ? Msg.tr(input.hudLabelKey()) : Msg.raw(""));

            String abilityId = skills.getAbilityForSlot(slot);
            // A null or empty ability id counts as unbound.
            if (abilityId == null || abilityId.isEmpty()) {
                // Unbound slot — hide the cell entirely.
                cmd.set(pipSel + ".Visible", false);
                cmd.set(pipSel + " #Icon.Slots", Collections.emptyList());
                cmd.set(pipSel + " #Cooldown.Text", "");
                cmd.setObject(pipSel + " #CooldownFill.Anchor", zeroFillAnchor());
                continue;
            }

            // Bound.
            anyBound = true;
            cmd.set(pipSel + ".Visible", true);

            // An id with no catalog asset still shows a tile. Its name falls back to the raw id
            // and its icon to the default.
            AbilityAsset asset = AbilityCatalog.getInstance().getAbility(abilityId);
            AbilityAsset.Identity identity = asset != null ? asset.getIdentity() : null;
            String display = asset != null
                    ? MessageUtil.formatMessageToPlainString(Messages.abilityNameMsg(asset).getFormattedMessage())
                    : abilityId;
            // Fall back to the default icon when the ability has none.
            String icon = identity != null ? identity.getIcon() : null;
            String iconId = (icon == null || icon.isEmpty()) ? DEFAULT_ABILITY_ICON : icon;
            // The icon is rendered as a one-item grid slot. setName carries the ability's display
            // name on the slot.
            ItemGridSlot iconSlot = new ItemGridSlot(new ItemStack(iconId, 1));
            iconSlot.setName(display);
            cmd.set(pipSel + " #Icon.Slots", List.of(iconSlot));

            // Countdown seconds + a bottom-up cooldown-dim fill; ready = clear.
            long readyAt = skills.getAbilityReadyAtMs(abilityId);
            long remainingMs = readyAt - now;
            // A missing cooldown or missing ms counts as 0, and 0 puts the pip on the ready
            // branch.
            long totalCdMs = asset != null && asset.getCooldown() != null && asset.getCooldown().getMs() != null
                    ? asset.getCooldown().getMs() : 0L;

            // All three checks must hold. readyAt 0 means no recorded cooldown, remaining 0 or
            // less means it has expired, and a total of 0 would divide by zero below.
            if (readyAt > 0 && remainingMs > 0 && totalCdMs > 0) {
                // On cooldown: live-ticking seconds in the centered countdown slot + a bottom-up fill
                // whose height shrinks as the cooldown burns off.
                cmd.set(pipSel + " #Cooldown.TextSpans", DurationText.seconds(remainingMs));
                // For example, 3000 ms left of a 6000 ms cooldown gives round(68 * 0.5) = 34 px.
                // The min caps the ratio at 1, so a readyAt further out than the asset's cooldown
                // still fills at most 68 px.
                int fillHeight = (int) Math.round(PIP_FILL_HEIGHT_PX * Math.min(1.0, (double) remainingMs / totalCdMs));
                cmd.setObject(pipSel + " #CooldownFill.Anchor", fillAnchor(fillHeight));
            } else {
                // Ready (or no cooldown): clear the countdown and empty the fill.
                cmd.set(pipSel + " #Cooldown.TextSpans", Msg.raw(""));
                cmd.setObject(pipSel + " #CooldownFill.Anchor", zeroFillAnchor());
            }
        }

        // Stance-Swap pip: shown only in stance mode, with the stance's icon and label.
        StanceBadge badge = StanceBadge.of(AbilityStance.of(skills));
        // When the badge is not visible, the last pip keeps the state the loop gave it.
        if (canCast && badge.visible()) {
            String badgeSel = "#MmoPip" + (6 + STANCE_BADGE_PIP);
            cmd.set(badgeSel + ".Visible", true);
            // The badge shows the fourth ability key's label.
            cmd.set(badgeSel + " #Slot.TextSpans", Msg.tr(TriggerKey.ABILITY_4.hudLabelKey()));
            cmd.set(badgeSel + " #Icon.Slots", List.of(new ItemGridSlot(new ItemStack(badge.iconItemId(), 1))));
            cmd.set(badgeSel + " #Cooldown.TextSpans", Msg.tr(badge.labelKey()));
            cmd.setObject(badgeSel + " #CooldownFill.Anchor", zeroFillAnchor());
        }

        // Fully-unbound row → hide the whole panel.
        cmd.set("#MmoAbilityHudRow.Visible", anyBound);
        // Everything is sent in one update, so the client never sees a half-updated row.
        update(false, cmd);
    }

    /** The registry-tracked instance for this player, or null if absent. */
    @javax.annotation.Nullable
    public static AbilityCooldownHud get(@Nonnull Player player) {
        // Returns null when this player has no registered HUD under HUD_KEY.
        return KeyedCustomHud.get(player, HUD_KEY, AbilityCooldownHud.class);
    }

    /** Re-apply a position live to every online player's HUD. */
    public static void refreshPositionForAllOnline(@Nonnull HudPosition position) {
        KeyedCustomHud.refreshPositionForAllOnline(HUD_KEY, position);
    }
}
