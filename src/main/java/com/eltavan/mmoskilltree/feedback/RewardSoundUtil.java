package com.eltavan.mmoskilltree.feedback;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.ability.util.AbilitySoundUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Plays a sound at the position of the player who earned a reward.
 *
 * <p>Any failure while playing is swallowed, so a missing or broken sound never fails the reward.
 */
public final class RewardSoundUtil {

    /** Skill-tree-node claim sound. */
    public static final String SOUND_SKILL_TREE_CLAIM = "SFX_Memories_Unlock_Local";

    /** Command-reward grant sound. */
    public static final String SOUND_COMMAND_REWARD = "SFX_Coins_Land";

    /** Tier milestone claim sound. */
    public static final String SOUND_MILESTONE_CLAIM = "SFX_Chest_Legendary_Open";

    /** Level-up sound. */
    public static final String SOUND_LEVEL_UP = "SFX_Workbench_Upgrade_Complete_Default";

    /**
     * Static helpers only; the class is never instantiated.
     */
    private RewardSoundUtil() {
    }

    /**
     * Play a sound to this player via their already-resolved ECS ref.
     *
     * @param ref ECS ref of the player.
     * @param store The player's entity store.
     * @param soundEventId Sound id; null/empty no-ops.
     * @param contextLabel Short label passed on to the sound call.
     */
    public static void playToPlayer(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                    @Nullable String soundEventId, @Nonnull String contextLabel) {
        // The check runs before any lookup, so a missing id costs nothing and never touches the
        // store.
        if (soundEventId == null || soundEventId.isEmpty()) return;
        try {
            // A player with no transform has no position to play at, so the sound is skipped
            // without an error.
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null) return;
            AbilitySoundUtil.playSound(soundEventId, transform.getPosition(), store, contextLabel);
        } catch (Throwable ignored) {
            // isolation: a sound miss never fails the reward
        }
    }

    /**
     * Play a sound to this player from a {@link PlayerRef}. Resolves the ECS ref then delegates to
     * {@link #playToPlayer(Ref, Store, String, String)}; a null ref no-ops.
     */
    public static void playToPlayer(@Nonnull PlayerRef playerRef,
                                    @Nullable String soundEventId, @Nonnull String contextLabel) {
        // The same guard as the overload, which skips resolving the ref when there is nothing to
        // play.
        if (soundEventId == null || soundEventId.isEmpty()) return;
        try {
            Ref<EntityStore> ref = playerRef.getReference();
            // A null reference means the player has no live entity at the moment, so nothing is
            // played.
            if (ref == null) return;
            // Any Throwable from the overload has already been caught there, so this catch covers
            // getReference() and getStore().
            playToPlayer(ref, ref.getStore(), soundEventId, contextLabel);
        } catch (Throwable ignored) {
            // isolation: a sound miss never fails the reward
        }
    }
}
