package com.eltavan.mmoskilltree.pages.skill;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.MessageUtil;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;
import com.eltavan.mmoskilltree.pages.render.SkillFilterUtil;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Single Skill Reset Page.
 *
 * <p>Lets the player pick exactly one skill they have claims in and refunds every
 * claim for that skill in one shot via
 * {@link SkillTreeService#resetRewardsByName(Store, Ref, SkillComponent, String)}.
 * One scroll item is consumed from the hotbar when the reset is confirmed.
 */
public class SingleSkillResetPage extends InteractiveCustomUIPage<SingleSkillResetPage.SingleSkillResetEventData> {

    private static final String CARD_TEMPLATE = "Pages/SkillResetCard.ui";
    private static final long ACTION_COOLDOWN_MS = 500L;

    private final String scrollItemId;

    /** Currently selected skill name (the one the user is about to reset). {@code null} = no selection. */
    private String selectedSkillId = null;

    /** Debounce: timestamp of last action to prevent double-firing. */
    private long lastActionTime = 0L;

    public SingleSkillResetPage(@Nonnull PlayerRef playerRef, @Nonnull String scrollItemId) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, SingleSkillResetEventData.CODEC);
        this.scrollItemId = scrollItemId;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {

        commandBuilder.append("Pages/SingleSkillResetPage.ui");

        // Falls back to an empty component so the page still renders. Every card then shows zero
        // claims and is disabled.
        SkillComponent skillComp = MMOSkillTreeAPI.getSkillComponent(store, ref);
        if (skillComp == null) {
            skillComp = new SkillComponent();
        }
        // player may be null here. buildSkillCards takes it as @Nullable and passes it on to the
        // availability filter.
        Player player = store.getComponent(ref, Player.getComponentType());

        // Set static texts
        commandBuilder.set("#PanelTitle.TextSpans", Msg.tr("ui.singlereset.title"));
        commandBuilder.set("#Subtitle.TextSpans", Msg.tr("ui.singlereset.subtitle"));
        commandBuilder.set("#ConfirmButton.Text", Msg.tr("ui.singlereset.confirm"));
        commandBuilder.set("#CancelButton.Text", Msg.tr("ui.singlereset.cancel"));

        // Build skill cards (one per skill available to the player).
        buildSkillCards(commandBuilder, eventBuilder, skillComp, player);

        // Confirmation panel — visible only when a skill is selected
        boolean hasSelection = selectedSkillId != null;
        commandBuilder.set("#ConfirmPanel.Visible", hasSelection);
        // The count is read from live state on every build, so a reset done elsewhere shows up the
        // next time the page is refreshed.
        if (hasSelection) {
            // Re-derive the count from live state.
            int count = SkillTreeService.getClaimedRewardsForSkillByName(skillComp, selectedSkillId).size();
            Message confirmMsg = Msg.tr("ui.singlereset.confirm_prompt",
                Messages.skillNameMsg(selectedSkillId), count);
            commandBuilder.set("#ConfirmLabel.TextSpans", confirmMsg);
        } else {
            // Cleared explicitly so that text from an earlier selection does not stay on the
            // hidden label.
            commandBuilder.set("#ConfirmLabel.TextSpans", Msg.raw(""));
        }

        // Events
        UIUtil.bindButton(eventBuilder, "#CloseButton", "close");
        UIUtil.bindButton(eventBuilder, "#ConfirmButton", "confirm");
        UIUtil.bindButton(eventBuilder, "#CancelButton", "cancel");
    }

    // ==================== Skill Cards ====================

    /**
     * Build the per-skill picker cards, one per skill available to the player. The
     * "(N claimed)" label and the disabled styling reflect the live claimed-reward count.
     */
    private void buildSkillCards(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                                 @Nonnull SkillComponent skillComp, @Nullable Player player) {
        // The grid is cleared before cards are appended so that the positional selectors
        // "#SkillGrid[i]" line up with the indexes in skillIds on every rebuild.
        cmd.clear("#SkillGrid");

        // Only skills available to this player are shown in the reset picker.
        List<String> skillIds = SkillFilterUtil.getAvailableSkillIds(player, null);
        for (int i = 0; i < skillIds.size(); i++) {
            String skillName = skillIds.get(i);
            cmd.append("#SkillGrid", CARD_TEMPLATE);
            // The selector depends on the card's index within this build. Appending any other
            // child to #SkillGrid would shift every index after it.
            String sel = "#SkillGrid[" + i + "]";

            int claimedCount = SkillTreeService.getClaimedRewardsForSkillByName(skillComp, skillName).size();
            boolean isSelected = skillName.equals(selectedSkillId);
            // The disabled check comes before the selected check. A selected skill whose claims
            // dropped to zero therefore renders as disabled, not highlighted.
            boolean isDisabled = claimedCount == 0;

            String iconItemId = SkillDisplayUtil.resolveSkillIconItemId(skillName);
            Message skillTitle = Messages.skillNameMsg(skillName);
            ItemGridSlot gridSlot = new ItemGridSlot(new ItemStack(iconItemId, 1));
            // ItemGridSlot takes a plain string name, so the localized title is flattened here. A
            // null result from the formatter becomes "".
            gridSlot.setName(flatten(skillTitle));
            cmd.set(sel + " #CardIconRow.Visible", true);
            cmd.set(sel + " #CardIconGrid.Slots", java.util.List.of(gridSlot));

            // This assumes the registry returns a category for every available skill id. A null
            // category would throw here.
            cmd.set(sel + " #CategoryStrip.Background", SkillRegistry.getInstance().getCategory(skillName).color());

            cmd.set(sel + " #CardName.TextSpans", skillTitle);
            cmd.set(sel + " #CardCount.TextSpans", Msg.tr("ui.singlereset.claimed_count", claimedCount));

            // Style the select button so the user can see at a glance which (if any) skill
            // they currently have highlighted. Disabled = no claims to refund, so we grey it out.
            Message btnText;
            String btnBg;
            String btnFg;
            if (isDisabled) {
                btnText = Msg.tr("ui.singlereset.btn_none");
                btnBg = "#1a2028";
                btnFg = "#4a5562";
            } else if (isSelected) {
                btnText = Msg.tr("ui.singlereset.btn_selected");
                btnBg = "#5a1a1a";
                btnFg = "#ffd0d0";
            } else {
                btnText = Msg.tr("ui.singlereset.btn_select");
                btnBg = "#2b3542";
                btnFg = "#b0c4d8";
            }
            cmd.set(sel + " #SelectBtn.Text", btnText);
            cmd.set(sel + " #SelectBtn.Style.Default.Background", btnBg);
            cmd.set(sel + " #SelectBtn.Style.Default.LabelStyle.TextColor", btnFg);

            // Pass the skill NAME as the button value — handleDataEvent stores it directly as
            // selectedSkillId.
            UIUtil.bindButton(events, sel + " #SelectBtn", "select", "Value", skillName);
        }
    }

    // ==================== Event Handling ====================

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull SingleSkillResetEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // Events without an action, or with an empty action, are dropped before the debounce, so
        // they do not stamp lastActionTime.
        if (player == null || data.action == null || data.action.isEmpty()) return;

        // Close is always allowed
        if ("close".equals(data.action)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }

        // Debounce all other actions
        long now = System.currentTimeMillis();
        // Only the close action bypasses this check. Select, cancel, confirm and unknown actions
        // all stamp lastActionTime, so two clicks within 500 ms (for example at t=1000 and t=1400)
        // drop the second one. A rejected select still resets the window.
        if (now - lastActionTime < ACTION_COOLDOWN_MS) return;
        lastActionTime = now;

        switch (data.action) {
            case "select" -> {
                // A select event without a Value is ignored, but the debounce window has already
                // been consumed above.
                if (data.value == null) return;
                SkillComponent skillComp = MMOSkillTreeAPI.getSkillComponent(store, ref);
                if (skillComp == null) return;
                // Refuse to select a skill with zero claims — there's nothing to refund.
                // The button is only styled as disabled, so this check is the real guard.
                int count = SkillTreeService.getClaimedRewardsForSkillByName(skillComp, data.value).size();
                // Select buttons are bound even on disabled cards, so the server has to reject
                // zero-claim skills itself. A skill name the player has no claims for is ignored
                // without any feedback.
                if (count == 0) return;
                // The value is stored exactly as the client sent it. Every later lookup, including
                // doReset, recounts claims under this name instead of trusting the earlier check.
                selectedSkillId = data.value;
                refreshPage(ref, store, player);
            }
            case "cancel" -> {
                selectedSkillId = null;
                refreshPage(ref, store, player);
            }
            // The confirm action does not clear selectedSkillId. The page closes on every path
            // except the stale-claims path, which clears it and refreshes.
            case "confirm" -> doReset(ref, store, player);
            default -> {
            }
        }
    }

    private void doReset(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        // Guards against a confirm arriving with no selection, for example a stale client event
        // after a cancel.
        if (selectedSkillId == null) return;
        SkillComponent skillComp = MMOSkillTreeAPI.getSkillComponent(store, ref);
        if (skillComp == null) return;

        // Defensive recheck — if the skill no longer has any claims, bail rather than
        // consuming the scroll for a no-op reset.
        int claimedCount = SkillTreeService.getClaimedRewardsForSkillByName(skillComp, selectedSkillId).size();
        // The claims may have changed since the selection was made, for example by another reset.
        // Clearing the selection here keeps the confirm panel from showing a zero count.
        if (claimedCount == 0) {
            // Just refresh the panel to clear the stale selection — no reset needed.
            selectedSkillId = null;
            refreshPage(ref, store, player);
            return;
        }

        PlayerRef playerRefLocal = PlayerAccess.playerRef(store, ref);
        // Without a PlayerRef the reset does not proceed. The page is simply closed and the scroll
        // is kept.
        if (playerRefLocal == null) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }

        // The scroll must still be in the hotbar for the reset to go ahead.
        InventoryComponent.Hotbar hotbar = PlayerAccess.hotbar(store, ref);
        ItemStack scroll = new ItemStack(scrollItemId, 1);
        // Checks that the scroll can be removed before resetting, so the reset and the consumption
        // only happen together. If the scroll is gone, the page closes and no claims are touched.
        if (hotbar == null || !hotbar.getInventory().canRemoveItemStack(scroll)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }

        // Only reset the selected skill — every other skill is untouched.
        SkillTreeService.resetRewardsByName(store, ref, skillComp, selectedSkillId);

        // Consume one scroll from hotbar.
        hotbar.getInventory().removeItemStack(scroll);

        player.getPageManager().setPage(ref, store, Page.None);
    }

    // ==================== Helpers ====================

    private void refreshPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Player player) {
        // Reopens this same instance so that selectedSkillId and lastActionTime carry over, and
        // build runs again against the live component state.
        player.getPageManager().openCustomPage(ref, store, this);
    }

    /** Flatten a localized {@link Message} to its plain string for {@link ItemGridSlot} name. */
    @Nonnull
    private static String flatten(@Nonnull Message msg) {
        String s = MessageUtil.formatMessageToPlainString(msg.getFormattedMessage());
        return s != null ? s : "";
    }

    // ==================== Event Data ====================

    public static class SingleSkillResetEventData {
        public String action;
        public String value;

        /**
         * The wire keys "Action" and "Value" must match the names the UI binds. UIUtil.bindButton
         * passes "Value" explicitly for select. Missing keys leave the fields null, which the
         * handler treats as no action.
         */
        public static final BuilderCodec<SingleSkillResetEventData> CODEC =
            BuilderCodec.builder(SingleSkillResetEventData.class, SingleSkillResetEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING),
                    (d, val, info) -> d.action = val, (d, info) -> d.action).add()
                .append(new KeyedCodec<>("Value", Codec.STRING),
                    (d, val, info) -> d.value = val, (d, info) -> d.value).add()
                .build();
    }
}
