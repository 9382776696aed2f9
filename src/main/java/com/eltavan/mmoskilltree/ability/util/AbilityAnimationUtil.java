/*
 * Plays a named animation on an entity in a parsed slot; a null or empty animation id is a no-op,
 * and any failure is logged as a warning instead of reaching the caller.
 */
package com.eltavan.mmoskilltree.ability.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.entity.AnimationUtils;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class AbilityAnimationUtil {

    private AbilityAnimationUtil() {}

    public static void tryPlay(@Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> entityRef,
                               @Nullable String itemAnimationsId,
                               @Nullable String animationId,
                               @Nullable String slotName) {
        // Returning here, before the slot is parsed, means an absent animation also skips the
        // unknown-slot log.
        if (animationId == null || animationId.isEmpty()) return;
        try {
            AnimationSlot slot = parseSlot(slotName);
            AnimationUtils.playAnimation(entityRef, slot, itemAnimationsId, animationId, true, store);
        } catch (Throwable t) {
            SafeLog.warn("AbilityAnimationUtil: play '" + animationId + "' failed: " + t.getMessage());
        }
    }

    /** Unset or unrecognised slot names fall back to {@link AnimationSlot#Action}. */
    @Nonnull
    private static AnimationSlot parseSlot(@Nullable String slotName) {
        if (slotName == null || slotName.isEmpty()) return AnimationSlot.Action;
        try {
            // valueOf needs the exact constant name, so a differently cased name such as "action"
            // fails and falls back to Action.
            return AnimationSlot.valueOf(slotName);
        } catch (IllegalArgumentException e) {
            SafeLog.fine("AbilityAnimationUtil: unknown slot '" + slotName + "', defaulting to Action");
            return AnimationSlot.Action;
        }
    }

}
