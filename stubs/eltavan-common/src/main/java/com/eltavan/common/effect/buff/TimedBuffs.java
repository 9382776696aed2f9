// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.effect.buff;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * The buff rail: every registered {@link TimedBuffSource}'s live buffs for a player, shown as timed entity
 * effects that end with the buff. Buffs without a loaded effect use {@value #DEFAULT_EFFECT}.
 */
public final class TimedBuffs {

    /** The effect tile of a buff that names none (or an unknown one). */
    public static final String DEFAULT_EFFECT = "Zig_Buff_Default";

    private static final Logger LOG = Logger.getLogger(TimedBuffs.class.getName());
    private static final List<TimedBuffSource> SOURCES = new CopyOnWriteArrayList<>();

    private TimedBuffs() {}

    public static void register(@Nonnull TimedBuffSource source) {
        if (!SOURCES.contains(source)) SOURCES.add(source);
    }

    /** The player's unexpired buffs from every source, soonest ending first. */
    @Nonnull
    public static List<TimedBuff> buffsOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        long now = System.currentTimeMillis();
        List<TimedBuff> out = new ArrayList<>();
        for (TimedBuffSource source : SOURCES) {
            try {
                for (TimedBuff b : source.buffsOf(store, ref)) if (b != null && b.endsAtMs() > now) out.add(b);
            } catch (RuntimeException e) {
                LOG.warning("Buff source " + source.getClass().getSimpleName() + " failed: " + e.getMessage());
            }
        }
        out.sort(Comparator.comparingLong(TimedBuff::endsAtMs));
        return out;
    }

    /** Re-shows the rail of every online player (on each player's world thread). */
    public static void refreshAllOnline() {
        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref == null || !ref.isValid()) continue;
            Store<EntityStore> store = ref.getStore();
            store.getExternalData().getWorld().execute(() -> refresh(store, ref));
        }
    }

    /** Shows the player's buffs as effects lasting until each buff ends; returns how many were shown. */
    public static int refresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        if (!ref.isValid()) return 0;
        EffectControllerComponent controller = store.getComponent(ref, EffectControllerComponent.getComponentType());
        if (controller == null) return 0;
        long now = System.currentTimeMillis();
        int shown = 0;
        for (TimedBuff buff : buffsOf(store, ref)) {
            EntityEffect effect = buff.effectId() == null ? null : EntityEffect.getAssetMap().getAsset(buff.effectId());
            if (effect == null) effect = EntityEffect.getAssetMap().getAsset(DEFAULT_EFFECT);
            if (effect == null) continue;
            if (controller.addEffect(ref, effect, buff.secondsLeft(now), OverlapBehavior.OVERWRITE, store)) shown++;
        }
        return shown;
    }
}
