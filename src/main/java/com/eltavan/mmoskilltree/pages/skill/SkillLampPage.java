/*
 * Shows a pick-and-confirm page for a skill lamp: one card per skill in the lamp's pool, a counter
 * of picks against the required count, and a two-step confirm button. Each event is decoded into
 * LampEventData and routed to pick, confirm or close. Pick and confirm change the page's own
 * picked list and arm state, then reopen this same instance, so build repaints from that state and
 * the player's current skills. A confirm only reaches SkillLampService.rub after the exact
 * required count is picked and the arm has already been set by an earlier confirm. The rub outcome
 * then decides whether the page closes with a notification or reopens for a new choice.
 */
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
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.common.commerce.page.ConfirmArm;
import com.eltavan.common.ui.toast.ToastKind;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.i18n.TooltipMarkup;
import com.eltavan.mmoskilltree.lamp.SkillLampMeta;
import com.eltavan.mmoskilltree.lamp.SkillLampPool;
import com.eltavan.mmoskilltree.lamp.SkillLampService;
import com.eltavan.mmoskilltree.pages.ToastablePage;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.skill.SkillRegistry;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Skill rub — the player picks {@link SkillLampMeta#getPicks()} skills from
 * the lamp's pool (grid = {@link com.eltavan.mmoskilltree.lamp.SkillLampPool})
 * and confirms twice; the second confirm hands the picks to
 * {@link SkillLampService#rub}.
 *
 * <p>Card layout reuses the reset cards (same {@code Pages/SkillResetCard.ui}),
 * with a per-card eligibility line from {@link SkillLampService#blockOf}.
 * All lang keys under {@code ui.lamp.*}.
 */
public class SkillLampPage extends ToastablePage<SkillLampPage.LampEventData> {

    /**
     * Appended once per pool entry, so the card at grid index i always belongs to pool entry i.
     */
    private static final String CARD_TEMPLATE = "Pages/SkillResetCard.ui";

    /** Confirm-gesture arm key; a second confirm while armed commits the rub. */
    private static final String ARM_RUB = "rub";

    /**
     * Background and text colour pairs for the pick button's three states: choosable but not
     * picked, picked, and blocked.
     */
    private static final String BG_CHOOSE = "#2b3542";
    private static final String FG_CHOOSE = "#b0c4d8";
    private static final String BG_CHOSEN = "#6b5418";
    private static final String FG_CHOSEN = "#ffe7a8";
    private static final String BG_BLOCKED = "#1a2028";
    private static final String FG_BLOCKED = "#6a7582";

    /**
     * Fixed for the page's lifetime; its pool, pick count and amount feed every rebuild and the
     * final rub.
     */
    @Nonnull
    private final SkillLampMeta lamp;

    /** Picked skill ids, in selection order. */
    private final List<String> picked = new ArrayList<>();
    /**
     * Lives across events and rebuilds; any pick or rejected confirm resets it, so a changed
     * selection needs two fresh confirms.
     */
    private final ConfirmArm arm = new ConfirmArm();

    /**
     * The codec turns each client event into a LampEventData before handleDataEvent sees it.
     */
    public SkillLampPage(@Nonnull PlayerRef playerRef, @Nonnull SkillLampMeta lamp) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, LampEventData.CODEC);
        this.lamp = lamp;
    }

    /**
     * Runs again on every reopen and reads the skill component fresh each time, so cards and
     * counter follow level or world changes.
     */
    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store) {
        ThemeRetint.appendThemed(cmd, "Pages/SkillLampPage.ui", ThemeRetint.frame());
        UIUtil.bindButton(events, "#CloseButton", "close");
        UIUtil.bindButton(events, "#ConfirmButton", "confirm");
        // May be null; it is passed on as the nullable player to the pool and block checks.
        Player player = store.getComponent(ref, Player.getComponentType());
        SkillComponent skills = MMOSkillTreePlugin.getInstance().players()
                .peekComponent(store, ref, SkillComponent.TYPE);

        cmd.set("#PageTitle.TextSpans", Msg.tr("ui.lamp.title"));
        Message poolLabel = lamp.pool().label();
        // The pool label is optional; without one the subtitle uses the variant that carries only
        // the pick count and amount.
        cmd.set("#Subtitle.TextSpans", poolLabel == null
                ? Msg.tr("ui.lamp.subtitle", lamp.getPicks(), lamp.getAmount())
                : Msg.tr("ui.lamp.subtitle_from", lamp.getPicks(), lamp.getAmount(), poolLabel));

        // With no skill component nothing is painted and the choosable count is 0, which feeds
        // straight into required.
        int choosable = skills == null ? 0
                : paintCards(cmd, events, store, ref, skills, player);
        int required = SkillLampService.required(lamp, choosable);
        // Shows progress, for example picks 1 of required 2; a non-positive required means nothing
        // can be chosen and gets its own text.
        cmd.set("#Counter.TextSpans", required <= 0
                ? Msg.tr("ui.lamp.counter_none")
                : Msg.tr("ui.lamp.counter", picked.size(), required));

        // The armed label only shows if the arm is still armed at rebuild time.
        boolean armed = arm.isArmed(ARM_RUB, System.currentTimeMillis());
        cmd.set("#ConfirmButton.Text", Msg.tr(armed ? "ui.lamp.confirm_armed" : "ui.lamp.confirm"));
        // The button stays locked unless the pick count matches exactly; confirm repeats the same
        // check on the server side.
        if (required <= 0 || picked.size() != required) {
            UIUtil.paintButtonLocked(cmd, "#ConfirmButton");
        }

        renderToastInto(cmd);
    }

    /** Paints pool cards; returns the choosable count. */
    private int paintCards(@Nonnull UICommandBuilder cmd,
                           @Nonnull UIEventBuilder events,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull SkillComponent skills,
                           @Nullable Player player) {
        // Clearing first makes the appended cards start at index 0, matching the selectors built
        // from i.
        cmd.clear("#SkillGrid");
        // The pool is filtered for this player; blocked skills still get a card but are not
        // counted below.
        List<String> pool = lamp.pool().available(player);
        int choosable = 0;
        for (int i = 0; i < pool.size(); i++) {
            String skillId = pool.get(i);
            cmd.append("#SkillGrid", CARD_TEMPLATE);
            String sel = "#SkillGrid[" + i + "]";

            Message name = Messages.skillNameMsg(skillId);
            ItemGridSlot slot = new ItemGridSlot(
                    new ItemStack(SkillDisplayUtil.resolveSkillIconItemId(skillId), 1));
            // The item slot needs a plain name, so the markup of the card title is flattened.
            slot.setName(TooltipMarkup.flatten(name));
            cmd.set(sel + " #CardIconRow.Visible", true);
            cmd.set(sel + " #CardIconGrid.Slots", List.of(slot));
            cmd.set(sel + " #CategoryStrip.Background",
                    SkillRegistry.getInstance().getCategory(skillId).color());
            cmd.set(sel + " #CardName.TextSpans", name);

            Message label;
            String bg;
            String fg;
            // A null block means the skill can be picked; any non-null value selects the greyed,
            // unbound card.
            SkillLampService.Block block =
                    SkillLampService.blockOf(store, ref, skills, player, skillId);
            // Blocked cards get no pick binding, so clicking them sends no event.
            if (block != null) {
                cmd.set(sel + " #CardCount.TextSpans", blockLine(block));
                label = Msg.tr("ui.lamp.btn_unavailable");
                bg = BG_BLOCKED;
                fg = FG_BLOCKED;
            } else {
                choosable++;
                // Choosable cards show the current level in the line where blocked cards show the
                // reason.
                cmd.set(sel + " #CardCount.TextSpans", Messages.levelMsg(skills.getLevelByName(skillId)));
                // Chosen styling comes from the picked list, so selections stay visible across
                // rebuilds.
                boolean chosen = picked.contains(skillId);
                label = Msg.tr(chosen ? "ui.lamp.btn_chosen" : "ui.lamp.btn_choose");
                bg = chosen ? BG_CHOSEN : BG_CHOOSE;
                fg = chosen ? FG_CHOSEN : FG_CHOOSE;
                // The skill id travels as Value and arrives in LampEventData.value for pick.
                UIUtil.bindButton(events, sel + " #SelectBtn", "pick", "Value", skillId);
            }
            cmd.set(sel + " #SelectBtn.Text", label);
            cmd.set(sel + " #SelectBtn.Style.Default.Background", bg);
            cmd.set(sel + " #SelectBtn.Style.Default.LabelStyle.TextColor", fg);
        }
        return choosable;
    }

    /** Per-card block reason line. */
    @Nonnull
    private static Message blockLine(@Nonnull SkillLampService.Block block) {
        // A switch expression over the enum with no default, so a new Block constant will not
        // compile until it is handled here.
        return switch (block) {
            case MAX_LEVEL -> Msg.tr("ui.lamp.block.max_level");
            case WORLD_OFF -> Msg.tr("ui.lamp.block.world_off");
            case CLASS_LOCKED -> Msg.tr("ui.lamp.block.class_locked");
        };
    }

    // ─── Event routing ───────────────────────────────────────────────────────────

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull LampEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // If the player is missing or routing handles nothing, an empty non-clearing update
        // answers the event instead of a rebuild.
        if (player == null || !route(ref, store, player, data)) answer();
    }

    private boolean route(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                          @Nonnull Player player, @Nonnull LampEventData data) {
        // Switching on a null String throws NullPointerException, so a missing action is mapped to
        // the empty string and falls to default.
        final String action = data.action == null ? "" : data.action;
        return switch (action) {
            case "pick" -> pick(ref, store, player, data.value);
            case "confirm" -> confirm(ref, store, player);
            case "close" -> close(ref, store, player);
            default -> false;
        };
    }

    private boolean close(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Player player) {
        // Clearing the page ends the interaction; all picks and arm state on this instance are
        // simply dropped.
        player.getPageManager().setPage(ref, store, Page.None);
        return true;
    }

    private boolean pick(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                         @Nonnull Player player, @Nullable String skillId) {
        // Blank or missing ids return false, which makes handleDataEvent send the empty answer.
        if (skillId == null || skillId.isBlank()) return false;
        // Any change to the selection disarms, so an armed confirm never applies to a set the
        // player has not seen.
        arm.reset();

        // Un-picking is checked before choosability, so a skill that has since become blocked can
        // still be removed.
        if (picked.remove(skillId)) return reopen(ref, store, player); // toggle off

        SkillComponent skills = MMOSkillTreePlugin.getInstance().players()
                .peekComponent(store, ref, SkillComponent.TYPE);
        if (skills == null) return false;
        // Choosability is recomputed from current state rather than trusting the cards painted
        // earlier.
        List<String> choosable = SkillLampService.choosable(store, ref, skills, player, lamp);
        int required = SkillLampService.required(lamp, choosable.size());
        if (!choosable.contains(skillId)) return reopen(ref, store, player); // not choosable
        // For example, with required 2 and two picks already, a third pick only shows the full
        // warning and changes nothing.
        if (picked.size() >= required) {
            showToast(ToastKind.WARNING, Msg.tr("ui.lamp.toast.full", required));
            return reopen(ref, store, player);
        }
        picked.add(skillId);
        return reopen(ref, store, player);
    }

    private boolean confirm(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Player player) {
        SkillComponent skills = MMOSkillTreePlugin.getInstance().players()
                .peekComponent(store, ref, SkillComponent.TYPE);
        if (skills == null) return false;
        // Required is recomputed here too, since choosable skills may have changed since the page
        // was painted.
        int required = SkillLampService.required(lamp,
                SkillLampService.choosable(store, ref, skills, player, lamp).size());
        if (required <= 0) {
            arm.reset();
            showToast(ToastKind.WARNING, Msg.tr("ui.lamp.counter_none"));
            return reopen(ref, store, player);
        }
        if (picked.size() != required) {
            arm.reset();
            showToast(ToastKind.WARNING, Msg.tr("ui.lamp.toast.choose", required));
            return reopen(ref, store, player);
        }
        // The first valid confirm only arms and lists the amount and the picked names; a second
        // confirm while still armed goes on to the rub.
        if (!arm.confirm(ARM_RUB, System.currentTimeMillis())) {
            showToast(ToastKind.INFO, Msg.tr("ui.lamp.toast.armed",
                    lamp.getAmount(), SkillLampPool.namesOf(picked)));
            return reopen(ref, store, player);
        }

        // The service validates the picks again and may refuse or stop part way; the outcome
        // carries the skills actually paid.
        SkillLampService.Rub rub = SkillLampService.rub(store, ref, lamp, picked);
        return switch (rub.outcome()) {
            case PAID -> {
                // A notification rather than a toast, because the page closes right after and a
                // toast would not be seen.
                notifyPlayer(Msg.tr("ui.lamp.toast.paid",
                        lamp.getAmount(), SkillLampPool.namesOf(rub.paid())).color(Color.GREEN));
                yield close(ref, store, player);
            }
            case NO_LAMP -> {
                notifyPlayer(Msg.tr("ui.lamp.toast.gone").color(Color.RED));
                yield close(ref, store, player);
            }
            case WRONG_COUNT, NOT_CHOOSABLE -> {
                // The picks no longer match what the service accepts; clear
                // them so the player chooses again.
                picked.clear();
                showToast(ToastKind.WARNING, Msg.tr("ui.lamp.toast.changed"));
                yield reopen(ref, store, player);
            }
            // Some skills may have been paid before stopping; an empty paid list picks the message
            // that names none.
            case STOPPED -> {
                notifyPlayer((rub.paid().isEmpty()
                        ? Msg.tr("ui.lamp.toast.stopped_none")
                        : Msg.tr("ui.lamp.toast.stopped", lamp.getAmount(),
                                SkillLampPool.namesOf(rub.paid())))
                        .color(Color.ORANGE));
                yield close(ref, store, player);
            }
            // Closes without any message.
            case NO_PLAYER -> close(ref, store, player);
        };
    }

    private boolean reopen(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Player player) {
        // Opens this same instance again, so picked and arm survive and build repaints from them.
        player.getPageManager().openCustomPage(ref, store, this);
        return true;
    }

    private void notifyPlayer(@Nonnull Message message) {
        // Goes through the player's packet handler, so it shows even after the page is closed.
        NotificationUtil.sendNotification(playerRef.getPacketHandler(), message);
    }

    private void answer() {
        // An empty command set with no clear, so nothing on the page changes.
        sendUpdate(new UICommandBuilder(), new UIEventBuilder(), false);
    }

    // ─── Event data ──────────────────────────────────────────────────────────────

    public static class LampEventData {
        /**
         * Maps the Action and Value keys of an event to the two fields; either may be absent and
         * stay null.
         */
        public static final BuilderCodec<LampEventData> CODEC = BuilderCodec.builder(LampEventData.class, LampEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (d, v, e) -> d.action = v, (d, e) -> d.action)
                .add()
                .append(new KeyedCodec<>("Value", Codec.STRING), (d, v, e) -> d.value = v, (d, e) -> d.value)
                .add()
                .build();

        public String action;
        /** Skill id for {@code pick}; unused otherwise. */
        public String value;
    }
}
