package com.eltavan.mmoskilltree.ability.input;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Slot binding and input changes. Each mutator edits the saved skill fields and then, in the same call,
 * flushes the skills data and reconciles the player's trigger roots.
 */
public final class AbilitySlotBindingService {

    private AbilitySlotBindingService() {}

    /** Bind {@code abilityId} into {@code slot} and reconcile the claimed inputs. */
    public static void bind(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                            @Nonnull SkillComponent skills, @Nonnull MmoSlot slot,
                            @Nonnull String abilityId) {
        // The skill fields change first; land then persists and reconciles from that new state.
        skills.bindAbilityToSlot(slot, abilityId);
        land(store, ref, skills);
    }

    /** Clear {@code slot} and reconcile the claimed inputs; returns what the slot held before. */
    @Nullable
    public static String unbind(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                @Nonnull SkillComponent skills, @Nonnull MmoSlot slot) {
        // The previous value is captured before land runs, and is returned even if the slot was
        // already empty.
        String previous = skills.unbindSlot(slot);
        land(store, ref, skills);
        return previous;
    }

    /** Move {@code slot} onto {@code input} and reconcile the claimed inputs. */
    public static void setInput(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                @Nonnull SkillComponent skills, @Nonnull MmoSlot slot,
                                @Nonnull TriggerKey input) {
        skills.setInputForSlot(slot, input);
        land(store, ref, skills);
    }

    private static void land(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                             @Nonnull SkillComponent skills) {
        // Flush runs before reconcile, so the saved skills data is written even when reconcile
        // fails and returns false.
        MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(store, ref, PlayerDataDomain.SKILLS);
        AbilityInputOverrides.reconcile(store, ref, skills);
    }
}
