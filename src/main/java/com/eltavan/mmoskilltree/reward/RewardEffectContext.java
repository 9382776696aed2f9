/*
 * Carries what a reward effect handler's onClaim and onRemove need: the entity store and ref, the
 * player's skill component and an optional skill id, with the player reference resolved once, when
 * the context is built.
 */
package com.eltavan.mmoskilltree.reward;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.data.SkillComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Context object passed to reward effect handlers.
 * Contains all the information needed to apply/remove a reward effect.
 */
public class RewardEffectContext {

    private final Store<EntityStore> store;
    private final Ref<EntityStore> ref;
    @Nullable
    private final PlayerRef playerRef;
    private final SkillComponent skills;
    private final String skillId;

    public RewardEffectContext(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull SkillComponent skills,
            @Nullable String skillId) {
        this.store = store;
        this.ref = ref;
        // Resolved only here, so getPlayerRef returns the value found at construction; the field
        // is nullable, so handlers must check for null before using it.
        this.playerRef = PlayerAccess.playerRef(store, ref);
        this.skills = skills;
        this.skillId = skillId;
    }

    @Nonnull
    public Store<EntityStore> getStore() {
        return store;
    }

    @Nonnull
    public Ref<EntityStore> getRef() {
        return ref;
    }

    @Nullable
    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    @Nonnull
    public SkillComponent getSkills() {
        return skills;
    }

    /**
     * Stored as given with no check, so handlers must allow for null.
     */
    @Nullable
    public String getSkillId() {
        return skillId;
    }
}
