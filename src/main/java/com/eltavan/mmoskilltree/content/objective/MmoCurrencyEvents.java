/*
 * Installs the shared currency engine over the currency catalog, with an observer that turns
 * currency changes into objective progress. Each earn or spend with a positive amount by a subject
 * that resolves to a Player goes to ProgressEvents.fire. The currency id is the event target and
 * the changed amount is the event amount. An earn also sends the player a notification with the
 * amount and new balance, unless the currency is item-backed. Every step catches Throwable and
 * logs it, so an error here never escapes into the engine's call.
 */
package com.eltavan.mmoskilltree.content.objective;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.commerce.fold.CommerceCatalogs;
import com.eltavan.common.commerce.fold.CommerceDefaults;
import com.eltavan.common.currency.CurrencyDef;
import com.eltavan.common.currency.CurrencyEngine;
import com.eltavan.common.currency.CurrencyObserver;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.feedback.MmoNotify;
import com.eltavan.mmoskilltree.feedback.NotificationCategory;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.CostRenderer;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;

/**
 * MMO's {@link CurrencyObserver}. It does three things:
 * <ol>
 *   <li>installs the {@link CurrencyEngine} via {@link CommerceDefaults#installCurrencyEngine};</li>
 *   <li>fires an {@code EARN_CURRENCY} / {@code SPEND_CURRENCY} progress event (with the amount) on a
 *       gain/spend; and</li>
 *   <li>shows the gain toast with the new balance — but not for an item-backed currency.</li>
 * </ol>
 *
 * <p>The progress event routes through {@link ProgressEvents#fire}.
 */
public final class MmoCurrencyEvents {

    private MmoCurrencyEvents() {
    }

    /**
     * Install the MMO currency engine over the currency catalog, with its objective observer. A
     * failure is logged and not rethrown.
     */
    public static void install() {
        // Catching Throwable also covers linkage errors. A failed install is logged as severe, the
        // engine is left uninstalled and startup continues.
        try {
            CommerceDefaults.installCurrencyEngine(CurrencyEngine.builder()
                    .catalog(CommerceCatalogs.currencies())
                    .observer(new Observer())
                    .build());
        } catch (Throwable t) {
            SafeLog.severe("Failed to install the MMO currency observer: " + t.getMessage());
        }
    }

    private static final class Observer implements CurrencyObserver {
        @Override
        public void earned(@Nonnull Subject subject, @Nonnull CurrencyDef currency, long amount, long balance) {
            // Zero or negative amounts produce no progress event and no toast.
            if (amount <= 0) return;
            // Subjects that do not resolve to a Player are ignored.
            Player player = subject.handleAs(Player.class);
            if (player == null) return;
            fire(player, ObjectiveType.EARN_CURRENCY, currency.id(), amount);
            // The progress event always fires before the toast, so a toast failure cannot block
            // progress. Item-backed currencies skip only the toast.
            if (!currency.isItemBacked()) toastGain(player, currency, amount, balance);
        }

        @Override
        public void spent(@Nonnull Subject subject, @Nonnull CurrencyDef currency, long amount) {
            // Spends never show a toast. They only fire SPEND_CURRENCY when the amount is positive
            // and the subject is a Player.
            if (amount <= 0) return;
            Player player = subject.handleAs(Player.class);
            if (player != null) fire(player, ObjectiveType.SPEND_CURRENCY, currency.id(), amount);
        }
    }

    private static void fire(@Nonnull Player player, @Nonnull ObjectiveType type,
            @Nonnull String currencyId, long amount) {
        try {
            PlayerRef pref = PermissionUtil.playerRefOf(player);
            Ref<EntityStore> ref = player.getReference();
            // Nothing fires when the player has no PlayerRef or its entity reference is missing or
            // no longer valid. The event is dropped silently.
            if (pref == null || ref == null || !ref.isValid()) return;
            // The store comes from the entity reference itself, so the event is dispatched against
            // the store that owns this entity.
            ProgressEvents.fire(ref.getStore(), null, ref, type, currencyId, null, amount);
        } catch (Throwable t) {
            SafeLog.fine("[currency] the " + type + " dispatch for '" + currencyId + "' did not run: "
                    + t.getMessage());
        }
    }

    private static void toastGain(@Nonnull Player player, @Nonnull CurrencyDef currency, long amount,
            long balance) {
        try {
            PlayerRef pref = PermissionUtil.playerRefOf(player);
            // Without a packet handler there is no connection to send the notification to.
            if (pref == null || pref.getPacketHandler() == null) return;
            // For example, earning 50 with a resulting balance of 320 fills the primary line with
            // 50 and the currency's display name, and the secondary line with 320.
            Message primary = Msg.tr("notify.currency_gained", amount, CostRenderer.currencyNameMsg(currency.id()));
            Message secondary = Msg.tr("notify.currency_balance", balance);
            String iconItemId = currency.iconItemId();
            // A currency with no icon item gets a plain notification. Otherwise the notification
            // carries an item icon built from that id.
            if (iconItemId == null) {
                MmoNotify.send(null, pref, NotificationCategory.ITEM_REWARD, primary, secondary,
                        NotificationCategory.ITEM_REWARD.feedTag(currency.id()));
                return;
            }
            ItemWithAllMetadata icon = new ItemWithAllMetadata();
            icon.itemId = iconItemId;
            // The icon stack carries only the item id, with its quantity set to 0.
            icon.quantity = 0;
            MmoNotify.withItem(null, pref, NotificationCategory.ITEM_REWARD, primary, secondary, icon,
                    NotificationCategory.ITEM_REWARD.feedTag(currency.id()));
        } catch (Throwable t) {
            // Any failure building or sending the toast is logged at fine level and swallowed.
            SafeLog.fine("[currency] the gain toast for '" + currency.id() + "' did not show: " + t.getMessage());
        }
    }
}
