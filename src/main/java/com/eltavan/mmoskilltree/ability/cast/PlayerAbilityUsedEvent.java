package com.eltavan.mmoskilltree.ability.cast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.data.SkillComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event payload describing an authored ability activation: the caster, the
 * ability spec, the cast time, the applied cooldown and the effective cost.
 * The player ref is resolved from the store at construction and may be {@code null}.
 */
public final class PlayerAbilityUsedEvent {
	@Nonnull
	public final Store<EntityStore> store;
	@Nonnull
	public final Ref<EntityStore> playerEntityRef;
	@Nullable
	public final PlayerRef playerRef;
	@Nonnull
	public final SkillComponent skills;
	@Nonnull
	public final AbilitySpec spec;
	/** Cast time in milliseconds. */
	public final long castAtMs;
	/** Cooldown applied for this cast, in milliseconds. */
	public final long cooldownAppliedMs;
	/** Effective cost stat id — {@code null} if no cost stat. */
	@Nullable
	public final String effectiveCostStat;
	/** Effective cost amount. */
	public final int effectiveCostAmount;

	public PlayerAbilityUsedEvent(
		@Nonnull Store<EntityStore> store,
		@Nonnull Ref<EntityStore> playerEntityRef,
		@Nonnull SkillComponent skills,
		@Nonnull AbilitySpec spec,
		long castAtMs,
		long cooldownAppliedMs,
		@Nullable String effectiveCostStat,
		int effectiveCostAmount
	) {
		this.store = store;
		this.playerEntityRef = playerEntityRef;
		// This is resolved once at construction, so listeners see the player ref as it was at cast
		// time, or null for a non-player entity.
		this.playerRef = PlayerAccess.playerRef(store, playerEntityRef);
		this.skills = skills;
		this.spec = spec;
		this.castAtMs = castAtMs;
		this.cooldownAppliedMs = cooldownAppliedMs;
		this.effectiveCostStat = effectiveCostStat;
		// The amount is kept as given, including zero, even when effectiveCostStat is null.
		this.effectiveCostAmount = effectiveCostAmount;
	}
}
