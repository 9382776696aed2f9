package com.eltavan.mmoskilltree.ability.input;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Changes to the ability-stance state: stance mode on/off and rune stance flipped within it.
 *
 * <p>Turning stance mode on or off moves the affected slots' inputs as computed by {@link StanceMoves}.</p>
 */
public final class AbilityStanceService {

    private AbilityStanceService() {}

    /**
     * Turn stance mode on or off. Applies the slot input moves, clears rune stance, flushes the skills
     * data and reconciles the trigger roots.
     *
     * @return the slot input moves applied; empty when the mode already had the requested value.
     */
    @Nonnull
    public static Map<MmoSlot, TriggerKey> setStanceMode(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                         @Nonnull SkillComponent skills, boolean on) {
        // Asking for the current mode is a no-op: no moves, no flush, no reconcile.
        if (skills.isAbilityStanceMode() == on) return Map.of();
        Map<MmoSlot, TriggerKey> moves = on
                ? StanceMoves.onEnable(skills.getMmoSlotInputs())
                : StanceMoves.onDisable(skills.getMmoSlotInputs());
        // All moves were computed from one snapshot of the inputs above; apply them afterwards.
        for (Map.Entry<MmoSlot, TriggerKey> move : moves.entrySet()) {
            skills.setInputForSlot(move.getKey(), move.getValue());
        }
        // The flag changes after the moves are applied, and rune stance is always cleared on both
        // entering and leaving.
        skills.setAbilityStanceMode(on);
        skills.setAbilityRuneStance(false);
        MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(store, ref, PlayerDataDomain.SKILLS);
        AbilityInputOverrides.reconcile(store, ref, skills);
        return moves;
    }

    /**
     * Flip rune stance. The flag flips on the caller's thread; the trigger-root reconcile is queued on
     * the world.
     */
    public static void flip(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                            @Nonnull SkillComponent skills) {
        // Only marked dirty, not flushed; the reconcile runs later on the world thread, so the
        // roots lag the flag until that task runs.
        skills.setAbilityRuneStance(!skills.isAbilityRuneStance());
        MMOSkillTreePlugin.getInstance().players().markDirty(store, ref, PlayerDataDomain.SKILLS);
        store.getExternalData().getWorld()
                .execute(() -> AbilityInputOverrides.reconcile(store, ref, skills));
    }
}
