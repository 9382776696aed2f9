package com.eltavan.mmoskilltree.ability.input;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.config.AbilitySettingsConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.world.WorldScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reconciles the player's trigger roots against the inputs their bound slots claim: {@code claimed} is
 * the bound slots' inputs folded through {@link KeyOwnership}. {@link #reconcile} writes the diff:
 * claimed roots are set (idempotent), unclaimed roots that are still ours are removed, which lets the
 * held item answer those inputs again.
 */
public final class AbilityInputOverrides {

    /** Trigger root to stamp per input. */
    @Nonnull
    public static final Map<InteractionType, String> TRIGGER_ROOTS = Collections.unmodifiableMap(new EnumMap<>(Map.of(
            InteractionType.Ability1, "MMO_Trigger_Ability1",
            InteractionType.Ability2, "MMO_Trigger_Ability2",
            InteractionType.Ability3, "MMO_Trigger_Ability3",
            InteractionType.Ability4, "MMO_Trigger_Ability4",
            InteractionType.Pick, "MMO_Trigger_Pick")));

    private AbilityInputOverrides() {}

    /**
     * Reconcile the player's trigger roots with the inputs currently claimed. Any failure is logged and
     * reported as no change.
     *
     * @return {@code true} iff a trigger root was written or removed.
     */
    public static boolean reconcile(@Nullable Store<EntityStore> store,
                                    @Nullable Ref<EntityStore> ref,
                                    @Nullable SkillComponent skills) {
        // A removed or stale entity ref is treated like a missing argument: nothing is read or
        // written and the call reports no change.
        if (store == null || ref == null || !ref.isValid() || skills == null) return false;
        try {
            EnumSet<InteractionType> wanted = claimedInputs(store, ref, skills);

            Interactions interactions = store.getComponent(ref, Interactions.getComponentType());
            if (interactions == null) {
                // No Interactions component. Nothing to claim → nothing to withdraw: don't add a
                // component just to remove from it. Something to claim → add the (empty) container.
                if (wanted.isEmpty()) return false;
                // Only reached when at least one input is claimed, so a player who never claimed
                // anything never gains an Interactions component.
                interactions = store.ensureAndGetComponent(ref, Interactions.getComponentType());
            }

            boolean changed = false;
            // Only the five roots in TRIGGER_ROOTS are ever touched; any other id on an input
            // belongs to something else and is left alone, even when the input is unclaimed.
            for (Map.Entry<InteractionType, String> e : TRIGGER_ROOTS.entrySet()) {
                InteractionType input = e.getKey();
                String rootId = e.getValue();
                String current = interactions.getInteractionId(input);
                if (wanted.contains(input)) {
                    // Idempotent: a root already in place is not rewritten, so repeated reconciles
                    // report false and log nothing.
                    if (!rootId.equals(current)) {
                        interactions.setInteractionId(input, rootId);
                        changed = true;
                    }
                } else if (rootId.equals(current)) {
                    interactions.removeInteractionId(input);
                    changed = true;
                }
            }

            if (changed) {
                PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
                SafeLog.info("[AbilityInputs] " + (playerRef != null ? playerRef.getUsername() : ref)
                        + " now claims " + (wanted.isEmpty() ? "no ability input" : wanted.toString())
                        + " ahead of the held item");
            }
            return changed;
        } catch (Throwable t) {
            SafeLog.warn("AbilityInputOverrides.reconcile failed: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            return false;
        }
    }

    /**
     * The set of {@link InteractionType}s a player's trigger roots should claim right now. Empty when
     * abilities are off for the player or the world; otherwise the bound slots' inputs folded through
     * {@link KeyOwnership}, with the creative flag taken from the player's game mode.
     */
    @Nonnull
    private static EnumSet<InteractionType> claimedInputs(@Nonnull Store<EntityStore> store,
                                                          @Nonnull Ref<EntityStore> ref,
                                                          @Nonnull SkillComponent skills) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // Either switch being off yields an empty set, which makes reconcile withdraw every
        // trigger root it placed.
        if (!AbilitySettingsConfig.getInstance().isEnabledFor(playerRef)) return EnumSet.noneOf(InteractionType.class);
        if (!WorldScope.rulesFor(store).abilitiesEnabled()) return EnumSet.noneOf(InteractionType.class);

        List<TriggerKey> boundInputs = new ArrayList<>();
        for (MmoSlot slot : MmoSlot.all()) {
            String id = skills.getAbilityForSlot(slot);
            // A slot with an input but no ability contributes nothing, so unbinding frees its key
            // for the held item.
            if (id == null || id.isBlank()) continue; // an unbound slot owns no key
            TriggerKey input = skills.getInputForSlot(slot);
            if (input != null) boundInputs.add(input);
        }

        Player player = store.getComponent(ref, Player.getComponentType());
        // A missing Player component counts as non-creative, so Pick can still be claimed.
        boolean creative = player != null && player.getGameMode() == GameMode.Creative;

        return KeyOwnership.claims(boundInputs, AbilityStance.of(skills), creative);
    }
}
