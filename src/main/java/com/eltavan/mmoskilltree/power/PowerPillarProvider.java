package com.eltavan.mmoskilltree.power;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.data.SkillComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One contribution to the additive power-level formula. The {@code statStore}/{@code statRef} pair may be {@code null}
 * when the player's stats are unavailable, so every read through them must be {@code null}-guarded.
 */
@FunctionalInterface
public interface PowerPillarProvider {

    /**
     * @param statStore the player's entity-stat store, or {@code null} where unavailable
     * @param statRef   the player entity ref, or {@code null}
     * @param skill     the player's skill component
     * @param settings  the active power-level settings
     * @return the pillar's raw contribution to the power rating
     */
    double contribution(@Nullable Store<EntityStore> statStore, @Nullable Ref<EntityStore> statRef,
                        @Nonnull SkillComponent skill, @Nonnull PowerLevelSettings settings);
}
