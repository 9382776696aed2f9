package com.eltavan.mmoskilltree.ability.input;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The one-time move of a player's ability inputs onto the free cast keys.
 *
 * <p>The per-slot inputs are seeded to {@link MmoSlot#defaultInputs()}, gated by
 * the persisted {@link SkillComponent#getAbilityInputLayout()} stamp so it runs
 * once per player.
 */
public final class AbilityInputMigration {

    /**
     * {@link SkillComponent#getAbilityInputLayout()} value once the free keys are
     * the default loadout.
     */
    public static final int FREE_KEY_LAYOUT = 1;

    private AbilityInputMigration() {}

    /**
     * Stamp the layout and seed the per-slot inputs with the free-key default.
     *
     * @return true when the previous inputs differed from {@code defaultInputs}
     *         and the player holds an ability in some slot.
     */
    public static boolean migrate(@Nonnull SkillComponent skills) {
        // The layout stamp makes this one-time: once at FREE_KEY_LAYOUT or higher nothing is
        // changed or reported again.
        if (skills.getAbilityInputLayout() >= FREE_KEY_LAYOUT) return false;
        Map<MmoSlot, TriggerKey> inputs = skills.getMmoSlotInputs();
        // Snapshot taken before overwriting, since putAll mutates the component's map in place.
        Map<MmoSlot, TriggerKey> before = new HashMap<>(inputs);
        // Only default slots are overwritten; entries for slots outside the default map are kept.
        inputs.putAll(MmoSlot.defaultInputs());
        skills.setAbilityInputLayout(FREE_KEY_LAYOUT);
        // Compares the whole old map with the defaults, so extra non-default entries also count as
        // a difference; players with no ability equipped are not told.
        return !before.equals(MmoSlot.defaultInputs()) && holdsAnAbility(skills);
    }

    private static boolean holdsAnAbility(@Nonnull SkillComponent skills) {
        for (MmoSlot slot : MmoSlot.all()) {
            String abilityId = skills.getAbilityForSlot(slot);
            if (abilityId != null && !abilityId.isBlank()) return true;
        }
        return false;
    }

    /**
     * The login/ready call site: migrate, and tell the player their keys moved when
     * there was an ability to re-seat.
     *
     * @return true when the migration ran for this player.
     */
    public static boolean migrateOnReady(@Nullable PlayerRef playerRef, @Nullable SkillComponent skills) {
        if (playerRef == null || skills == null) return false;
        // Repeated here so an already migrated player returns false and the caller can tell no
        // migration ran.
        if (skills.getAbilityInputLayout() >= FREE_KEY_LAYOUT) return false;
        if (migrate(skills)) {
            playerRef.sendMessage(Msg.tr("ability.inputs.moved"));
            SafeLog.info("[AbilityInputs] moved " + playerRef.getUsername()
                    + "'s ability keys onto middle mouse, crouch+middle mouse and H");
        }
        // True means the layout was stamped on this call, whether or not the player was messaged.
        return true;
    }
}
