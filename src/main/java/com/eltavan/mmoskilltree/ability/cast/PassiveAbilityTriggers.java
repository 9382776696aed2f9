package com.eltavan.mmoskilltree.ability.cast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.catalog.ChainDescriptionRenderer;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;
import com.eltavan.mmoskilltree.ability.damage.DotDamageSource;
import com.eltavan.mmoskilltree.ability.effect.AbilityDotService;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModGrants;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifier;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifierService;
import com.eltavan.mmoskilltree.ability.modifier.ModifierContext;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.MmoDescribable;
import com.eltavan.mmoskilltree.mastery.MasteryService;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Passive-with-trigger ability execution.
 *
 * <p>A passive ability with a {@code passiveTrigger} block has no input binding;
 * it fires its own body Interaction in response to a combat event of the
 * player. This holder maps the four authored trigger events to their fire hooks:
 *
 * <ul>
 *   <li>{@link #EVENT_DODGE_ARMED} &rarr; {@link #onDodgeArmed} — arming a dodge.</li>
 *   <li>{@link #EVENT_HIT_DEALT}   &rarr; {@link #onHitDealt}   — player lands a hit.</li>
 *   <li>{@link #EVENT_KILL}        &rarr; {@link #onKill}       — player kills an entity.</li>
 *   <li>{@link #EVENT_FINISHER}    &rarr; {@link #onFinisher}   — player completes a finisher.</li>
 * </ul>
 *
 * <p><b>Eligibility:</b> a passive fires when the player has unlocked the ability
 * ({@link com.eltavan.mmoskilltree.data.SkillComponent#hasUnlockedAbility}), or a
 * mastery or ability-mod grant contributes it, and its trigger's {@code Chance} roll is won.
 *
 * <p><b>Bonus scaling:</b> a trigger whose {@code bonus} group names
 * {@code fromAbility == consumedAbilityId} folds a percent into the trigger
 * body's declared param ({@code bonus.scalesParam}, default
 * {@link #DEFAULT_BONUS_PARAM}) using the same {@link AbilityModifier} chain as
 * a modifier grant.
 *
 * <p><b>Dispatch:</b> on its trigger event the body is fired through
 * {@link AbilityBodyFire} against a fresh {@link MmoCastFrame} carrying the
 * damage attribution, the param fold table, the param splices and a
 * passive-trigger {@link CastRequest}.
 */
public final class PassiveAbilityTriggers {

	/**
	 * Event names are matched case-sensitively against passiveTrigger.on, both when building the
	 * index and in eligible(), so authored values must use exactly these spellings.
	 */
	public static final String EVENT_DODGE_ARMED = "DodgeArmed";
	public static final String EVENT_HIT_DEALT = "HitDealt";
	public static final String EVENT_KILL = "Kill";
	public static final String EVENT_FINISHER = "Finisher";

	/** Fallback param to scale when the trigger has a bonus but no {@code bonus.scalesParam}. */
	private static final String DEFAULT_BONUS_PARAM = "armMultiplier";

	// ── Rending Slam bleed DOT ──────────────────────────────────────────────
	// Hardcoded here (no template, no config knob): 3 damage per tick,
	// 4 ticks at a 1s cadence, Slashing cause.
	private static final String RENDING_SLAM_ABILITY_ID = "rending_slam";
	/**
	 * Damage per tick; four ticks give 12 damage in total, one tick per second.
	 */
	private static final float RENDING_SLAM_BLEED_DAMAGE = 3.0f;
	private static final long RENDING_SLAM_BLEED_TICK_MS = 1_000L;
	private static final int RENDING_SLAM_BLEED_TICKS = 4;
	private static final String RENDING_SLAM_BLEED_TICK_SOUND = "SFX_Sword_T2_Impact";
	private static final String RENDING_SLAM_BLEED_CAUSE = "Slashing";
	/** Stacking key for the bleed's stack cap. */
	private static final String RENDING_SLAM_BLEED_STACK_KEY = "rending_slam";
	/**
	 * Combined with the stack key, a second Rending Slam hit does not add a second bleed stack.
	 */
	private static final int RENDING_SLAM_BLEED_MAX_STACKS = 1;

	/**
	 * Trigger-event &rarr; candidate-passive index: each fire hook consults
	 * {@link #candidatesFor} instead of re-scanning the whole catalog per event.
	 * The volatile swap publishes a new snapshot atomically.
	 */
	private static volatile Map<String, List<AbilityAsset>> triggerIndex = Map.of();

	/**
	 * Key prefix for trigger descriptions; the event segment is appended, for example
	 * "ability.summary.trigger.hit_dealt".
	 */
	private static final String TRIGGER = "ability.summary.trigger.";

	private PassiveAbilityTriggers() {}

	/** Build a fresh index from the shared ability catalog. */
	public static void rebuildIndex() {
		rebuildIndex(AbilityCatalog.getInstance().all().values());
	}

	/** Visible for tests — build the index from an explicit asset set. */
	static void rebuildIndex(@Nonnull Collection<AbilityAsset> assets) {
		// A single volatile write publishes the whole new map, so readers see either the old
		// snapshot or the new one and never a half-built index.
		triggerIndex = buildIndex(assets);
	}

	@Nonnull
	static Map<String, List<AbilityAsset>> buildIndex(@Nonnull Collection<AbilityAsset> assets) {
		// Non-passive assets and assets without a trigger or an on event are never indexed.
		// Several passives on one event keep their catalog iteration order.
		Map<String, List<AbilityAsset>> mutable = new HashMap<>();
		for (AbilityAsset asset : assets) {
			if (!isPassive(asset)) continue;
			AbilityAsset.PassiveTrigger trigger = asset.getPassiveTrigger();
			if (trigger == null) continue;
			String event = trigger.getOn();
			if (event == null) continue;
			mutable.computeIfAbsent(event, k -> new ArrayList<>()).add(asset);
		}
		// Each list is copied immutably and the map is copied as well, so a published snapshot
		// cannot be changed by a fire hook or a later rebuild.
		Map<String, List<AbilityAsset>> frozen = new HashMap<>();
		for (Map.Entry<String, List<AbilityAsset>> e : mutable.entrySet()) {
			frozen.put(e.getKey(), List.copyOf(e.getValue()));
		}
		return Map.copyOf(frozen);
	}

	/** Indexed candidates for {@code event}; empty when none are indexed. */
	@Nonnull
	static List<AbilityAsset> candidatesFor(@Nonnull String event) {
		// Before the first rebuild the index is an empty map, so every hook fires nothing until
		// rebuildIndex has run.
		return triggerIndex.getOrDefault(event, List.of());
	}

	// ─── Public hooks — called from the combat-event seams ─────────────

	/**
	 * Fire passives that listen on {@link #EVENT_DODGE_ARMED}.
	 *
	 * @param currentCombatSkillId the player's equipped combat-skill id at
	 *                             dodge-arm time. Passed to
	 *                             {@link #matchesWeaponSkill} for the
	 *                             {@code passiveTrigger.weaponSkills}
	 *                             multi-skill filter.
	 */
	public static void onDodgeArmed(
			@Nonnull Store<EntityStore> store,
			@Nonnull Ref<EntityStore> playerEntityRef,
			@Nonnull SkillComponent skills,
			@Nullable String dodgingAbilityId,
			@Nullable String currentCombatSkillId) {
		for (AbilityAsset asset : candidatesFor(EVENT_DODGE_ARMED)) {
			if (!eligible(asset, EVENT_DODGE_ARMED, skills)) continue;
			AbilityAsset.PassiveTrigger trigger = asset.getPassiveTrigger();
			if (!matchesFilter(trigger, dodgingAbilityId)) continue;
			if (!matchesWeaponSkill(trigger, currentCombatSkillId)) continue;
			// Dodge arming has no victim and no consumed ability and is never a finisher. The
			// dodging ability id only feeds the filter and the bonus match.
			fireBody(store, playerEntityRef, skills, asset,
					bonusScaleModifiers(trigger, dodgingAbilityId),
					null, null, false);
		}
	}

	/**
	 * Fire passives that listen on {@link #EVENT_HIT_DEALT}, once per landed hit.
	 */
	public static void onHitDealt(
			@Nonnull Store<EntityStore> store,
			@Nonnull Ref<EntityStore> attackerEntityRef,
			@Nonnull SkillComponent attackerSkills,
			@Nullable Ref<EntityStore> victimRef,
			@Nullable String consumedAbilityId,
			boolean isFinisher,
			@Nullable String currentCombatSkillId,
			double selfHpPct,
			double targetHpPct) {
		for (AbilityAsset asset : candidatesFor(EVENT_HIT_DEALT)) {
			if (!eligible(asset, EVENT_HIT_DEALT, attackerSkills)) continue;
			AbilityAsset.PassiveTrigger trigger = asset.getPassiveTrigger();
			if (!matchesFilter(trigger, consumedAbilityId)) continue;
			if (!matchesHp(trigger, selfHpPct, targetHpPct)) continue;
			if (!matchesWeaponSkill(trigger, currentCombatSkillId)) continue;
			// A null comboFinisherOnly counts as false, so the gate applies only when it is
			// explicitly true.
			if (Boolean.TRUE.equals(trigger.getComboFinisherOnly())
					&& !isFinisher) continue;
			fireBody(store, attackerEntityRef, attackerSkills, asset,
					bonusScaleModifiers(trigger, consumedAbilityId),
					victimRef, consumedAbilityId, isFinisher);
		}
		// ─── Rending Slam bleed DOT application ─────────────────────────
		// Hardcoded extra for Rending Slam: when the hit lands on a target
		// with the rending_slam ability id, layer a bleed DOT onto the victim
		// via the ability DOT service.
		maybeApplyRendingSlamBleed(store, attackerEntityRef, victimRef, consumedAbilityId);
	}

	/**
	 * Apply a bleed DOT to {@code victimRef} when Rending Slam lands a hit.
	 * Gated on the source ability id being {@link #RENDING_SLAM_ABILITY_ID}
	 * and on the attacker resolving to a player.
	 *
	 * <p>The {@link #RENDING_SLAM_BLEED_MAX_STACKS} cap of 1 on the
	 * {@link #RENDING_SLAM_BLEED_STACK_KEY} key limits the bleed to a single stack.
	 *
	 * <p>{@link DotDamageSource.Origin} carries the ability id, {@code SWORDS}
	 * attribution and {@code false} as its last flag. Failures are logged and
	 * swallowed.
	 */
	private static void maybeApplyRendingSlamBleed(
			@Nonnull Store<EntityStore> store,
			@Nonnull Ref<EntityStore> attackerEntityRef,
			@Nullable Ref<EntityStore> victimRef,
			@Nullable String effectiveAbilityId) {
		if (victimRef == null) return;
		// equalsIgnoreCase returns false on null, so a hit with no consumed ability id skips the
		// bleed.
		if (!RENDING_SLAM_ABILITY_ID.equalsIgnoreCase(effectiveAbilityId)) return;
		PlayerRef attackerPlayerRef = PlayerAccess.playerRef(store, attackerEntityRef);
		// The UUID of the attacking player is needed for the DOT, so non-player attackers apply no
		// bleed.
		if (attackerPlayerRef == null) return;
		try {
			AbilityDotService.getInstance().apply(
				victimRef,
				attackerEntityRef,
				attackerPlayerRef.getUuid(),
				RENDING_SLAM_BLEED_DAMAGE,
				RENDING_SLAM_BLEED_TICK_MS,
				RENDING_SLAM_BLEED_TICKS,
				RENDING_SLAM_BLEED_TICK_SOUND,
				RENDING_SLAM_BLEED_CAUSE,
				RENDING_SLAM_BLEED_STACK_KEY,
				RENDING_SLAM_BLEED_MAX_STACKS,
				new DotDamageSource.Origin(
					RENDING_SLAM_ABILITY_ID,
					List.of("SWORDS"),
					false));
		} catch (Throwable t) {
			// Only the message is logged, without a stack trace. The exception does not escape, so
			// the hit itself still completes.
			SafeLog.warn("rending_slam bleed DOT apply failed: " + t.getMessage());
		}
	}

	/**
	 * Fire passives that listen on {@link #EVENT_KILL}.
	 */
	public static void onKill(
			@Nonnull Store<EntityStore> store,
			@Nonnull Ref<EntityStore> killerEntityRef,
			@Nonnull SkillComponent killerSkills,
			@Nullable Ref<EntityStore> victimRef,
			@Nullable String lethalAbilityId,
			@Nullable String currentCombatSkillId) {
		for (AbilityAsset asset : candidatesFor(EVENT_KILL)) {
			if (!eligible(asset, EVENT_KILL, killerSkills)) continue;
			AbilityAsset.PassiveTrigger trigger = asset.getPassiveTrigger();
			if (!matchesFilter(trigger, lethalAbilityId)) continue;
			if (!matchesWeaponSkill(trigger, currentCombatSkillId)) continue;
			// Passes false for the finisher flag, so a kill-triggered body never sees the hit as a
			// finisher even if the killing hit was one.
			fireBody(store, killerEntityRef, killerSkills, asset,
					bonusScaleModifiers(trigger, lethalAbilityId),
					victimRef, lethalAbilityId, false);
		}
	}

	/**
	 * Fire passives that listen on {@link #EVENT_FINISHER}. The body is fired
	 * with the finisher flag set.
	 */
	public static void onFinisher(
			@Nonnull Store<EntityStore> store,
			@Nonnull Ref<EntityStore> attackerEntityRef,
			@Nonnull SkillComponent attackerSkills,
			@Nullable Ref<EntityStore> victimRef,
			@Nullable String consumedAbilityId,
			@Nullable String currentCombatSkillId,
			double selfHpPct,
			double targetHpPct) {
		for (AbilityAsset asset : candidatesFor(EVENT_FINISHER)) {
			if (!eligible(asset, EVENT_FINISHER, attackerSkills)) continue;
			AbilityAsset.PassiveTrigger trigger = asset.getPassiveTrigger();
			if (!matchesFilter(trigger, consumedAbilityId)) continue;
			if (!matchesHp(trigger, selfHpPct, targetHpPct)) continue;
			if (!matchesWeaponSkill(trigger, currentCombatSkillId)) continue;
			// The finisher flag is forced to true here, and no comboFinisherOnly check is needed
			// because this event already implies a finisher.
			fireBody(store, attackerEntityRef, attackerSkills, asset,
					bonusScaleModifiers(trigger, consumedAbilityId),
					victimRef, consumedAbilityId, true);
		}
	}

	// ─── Eligibility + matching ────────────────────────────────────────

	private static boolean isPassive(@Nonnull AbilityAsset asset) {
		return asset.isPassive();
	}

	/**
	 * The checks repeat the index conditions so that a stale or hand-built index entry for the
	 * wrong event still does not fire.
	 */
	private static boolean eligible(
			@Nonnull AbilityAsset asset,
			@Nonnull String expectedEvent,
			@Nonnull SkillComponent skills) {
		if (!isPassive(asset)) return false;
		AbilityAsset.PassiveTrigger trigger = asset.getPassiveTrigger();
		if (trigger == null) return false;
		if (!expectedEvent.equals(trigger.getOn())) return false;
		// Proc chance: absent, or 1 and over, always fires. nextDouble() is in [0,1), so a Chance
		// of 0 never fires, and a lost roll fires nothing for this event.
		Double chance = trigger.getChance();
		if (chance != null && chance < 1.0 && ThreadLocalRandom.current().nextDouble() >= chance) return false;
		// Eligible when the player has unlocked this ability directly, or a
		// mastery or ability-mod grant contributes it.
		String id = asset.getId().toLowerCase(Locale.ROOT);
		// The id is lower-cased with Locale.ROOT, so unlock and grant lookups must be stored in
		// lower case.
		if (skills.hasUnlockedAbility(id)) return true;
		if (com.eltavan.mmoskilltree.mastery.MasteryService.getInstance()
				.contributesAbilityViaTrigger(skills, id)) return true;
		return com.eltavan.mmoskilltree.ability.modifier.AbilityModGrants.contributesAbilityViaTrigger(skills, id);
	}

	/**
	 * Trigger filter match.
	 * <ul>
	 *   <li>missing/empty/{@code "any"} — wildcard, matches any source
	 *       ability id (incl. {@code null}).</li>
	 *   <li>otherwise — {@code sourceAbilityId} must
	 *       {@link String#equalsIgnoreCase} the filter.</li>
	 * </ul>
	 */
	private static boolean matchesFilter(
			@Nonnull AbilityAsset.PassiveTrigger trigger,
			@Nullable String sourceAbilityId) {
		String filter = trigger.getFilter();
		if (filter == null || filter.isEmpty() || "any".equalsIgnoreCase(filter)) return true;
		// A concrete filter never matches an event that has no source ability.
		if (sourceAbilityId == null) return false;
		return filter.equalsIgnoreCase(sourceAbilityId);
	}

	/**
	 * Multi-skill weapon-skill match: missing/empty list &rarr; wildcard;
	 * otherwise the player's current combat skill must be in the declared list
	 * (case-insensitive).
	 *
	 * @param currentCombatSkillId the player's equipped combat skill id at
	 *                             fire time. {@code null} never matches a
	 *                             non-empty list.
	 */
	private static boolean matchesWeaponSkill(
			@Nonnull AbilityAsset.PassiveTrigger trigger,
			@Nullable String currentCombatSkillId) {
		String[] required = trigger.getWeaponSkills();
		if (required == null || required.length == 0) return true;
		// A null or blank entry in the list is skipped rather than treated as a wildcard.
		if (currentCombatSkillId == null) return false;
		for (String skillId : required) {
			if (skillId != null && skillId.equalsIgnoreCase(currentCombatSkillId)) return true;
		}
		return false;
	}

	/**
	 * HP-state predicates. Permissive defaults: missing {@code selfHp}/{@code targetHp}
	 * or any missing {@code min}/{@code max} bound means "no constraint on that side"
	 * (min defaults to 0, max to 1). Bounds are inclusive.
	 *
	 * <p>Fractions are in {@code [0..1]} on both sides.
	 */
	private static boolean matchesHp(
			@Nonnull AbilityAsset.PassiveTrigger trigger,
			double selfHpPct,
			double targetHpPct) {
		AbilityAsset.HpRange selfHp = trigger.getSelfHp();
		AbilityAsset.HpRange targetHp = trigger.getTargetHp();
		// Example: selfHp min 0.5 and no max gives the range [0.5, 1.0]. A player at exactly 0.5
		// passes, and a player at 0.49 does not.
		double sMin = or(selfHp == null ? null : selfHp.getMin(), 0.0);
		double sMax = or(selfHp == null ? null : selfHp.getMax(), 1.0);
		double tMin = or(targetHp == null ? null : targetHp.getMin(), 0.0);
		double tMax = or(targetHp == null ? null : targetHp.getMax(), 1.0);
		// Values outside [0..1] are not clamped. A caller passing percents such as 75 would fail
		// every default max of 1.0.
		return selfHpPct >= sMin && selfHpPct <= sMax
			&& targetHpPct >= tMin && targetHpPct <= tMax;
	}

	/**
	 * Build the bonus-scaling modifier list — one entry scaling
	 * {@code bonus.scalesParam} (default {@link #DEFAULT_BONUS_PARAM}) by
	 * {@code bonus.multiplier} when the trigger's {@code bonus.fromAbility}
	 * equals {@code consumedAbilityId}. Returns an empty list when no bonus
	 * applies (no bonus group, multiplier {@code 1.0}, or fromAbility mismatch).
	 *
	 * <p>The resulting modifiers are passed as extra modifiers to
	 * {@link AbilityModifierService#foldTable} when the body fires.
	 */
	@Nonnull
	private static List<AbilityModifier> bonusScaleModifiers(
			@Nonnull AbilityAsset.PassiveTrigger trigger,
			@Nullable String consumedAbilityId) {
		AbilityAsset.PassiveTrigger.Bonus bonus = trigger.getBonus();
		if (bonus == null) return List.of();
		String fromAbility = bonus.getFromAbility();
		if (fromAbility == null || fromAbility.isEmpty()) return List.of();
		// The comparison ignores case. A null consumed id never matches a non-empty fromAbility.
		if (!fromAbility.equalsIgnoreCase(consumedAbilityId)) return List.of();
		double multiplier = or(bonus.getMultiplier(), 1.0);
		// A multiplier of exactly 1.0, whether authored or defaulted, adds no modifier, because it
		// would be a no-op.
		if (multiplier == 1.0) return List.of();
		String paramKey = bonus.getScalesParam();
		if (paramKey == null || paramKey.isEmpty()) paramKey = DEFAULT_BONUS_PARAM;
		// Express the multiplier as a percent modifier on the param.
		return List.of(
			AbilityModifier.percent(paramKey, multiplier - 1.0d).build());
	}

	/**
	 * Compose the trigger condition for {@code asset} from the structured
	 * {@code passiveTrigger} group — {@code on} + the optional filter /
	 * weapon-skill / HP-gate / finisher / bonus qualifiers. Returns {@code null}
	 * for a non-passive or an asset without a trigger event.
	 */
	@Nullable
	public static Message describeTriggerMsg(@Nonnull AbilityAsset asset) {
		if (!isPassive(asset)) return null;
		AbilityAsset.PassiveTrigger trigger = asset.getPassiveTrigger();
		if (trigger == null) return null;
		String on = trigger.getOn();
		if (on == null || on.isBlank()) return null;
		// Unknown events fall back to their lower-cased name as the key segment.
		Message lead = Msg.italic(Msg.tr(TRIGGER + triggerKeySegment(on)));
		// Qualifiers in a fixed order; each optional field appends only when present.
		java.util.List<Message> quals = new java.util.ArrayList<>();
		String filter = trigger.getFilter();
		// This mirrors matchesFilter. The wildcard forms add no qualifier, so the text agrees with
		// the firing rule.
		if (filter != null && !filter.isBlank() && !"any".equalsIgnoreCase(filter)) {
			quals.add(Msg.italic(Msg.tr(TRIGGER + "filter", abilityRefMsg(filter))));
		}
		Message weaponNames = weaponSkillNamesMsg(trigger.getWeaponSkills());
		if (weaponNames != null) {
			quals.add(Msg.italic(Msg.tr(TRIGGER + "requires_weapon", weaponNames)));
		}
		// HpRange is fractional [0..1]; rendered as a percent.
		AbilityAsset.HpRange selfHp = trigger.getSelfHp();
		AbilityAsset.HpRange targetHp = trigger.getTargetHp();
		// Each bound is rendered only when authored. Default bounds of 0 and 1 are not shown even
		// though matchesHp applies them.
		addHpQual(quals, selfHp == null ? null : selfHp.getMin(), TRIGGER + "self_hp_above");
		addHpQual(quals, selfHp == null ? null : selfHp.getMax(), TRIGGER + "self_hp_below");
		addHpQual(quals, targetHp == null ? null : targetHp.getMin(), TRIGGER + "target_hp_above");
		addHpQual(quals, targetHp == null ? null : targetHp.getMax(), TRIGGER + "target_hp_below");
		if (Boolean.TRUE.equals(trigger.getComboFinisherOnly())) {
			quals.add(Msg.italic(Msg.tr(TRIGGER + "finisher_only")));
		}
		String bonusFrom = trigger.getBonus() == null ? null : trigger.getBonus().getFromAbility();
		if (bonusFrom != null && !bonusFrom.isBlank()) {
			// Only fromAbility is shown, and it appears even when the multiplier is 1.0, which
			// contributes no scaling at fire time.
			quals.add(Msg.italic(Msg.tr(TRIGGER + "bonus_from", abilityRefMsg(bonusFrom))));
		}
		MmoDescribable.Facts facts = MmoDescribable.Facts.of(lead, quals.toArray(new Message[0]));
		return ChainDescriptionRenderer.composeLine(facts, null);
	}

	/** Adds the percent qualifier for {@code key} when {@code fraction} is present (HpRange is [0..1]). */
	private static void addHpQual(@Nonnull java.util.List<Message> quals, @Nullable Double fraction, @Nonnull String key) {
		// Example: a fraction of 0.25 is shown as 25.
		if (fraction != null) quals.add(Msg.italic(Msg.tr(key, MmoDescribable.num(fraction * 100d))));
	}

	@Nonnull
	private static String triggerKeySegment(@Nonnull String on) {
		if (EVENT_HIT_DEALT.equals(on)) return "hit_dealt";
		if (EVENT_KILL.equals(on)) return "kill";
		if (EVENT_FINISHER.equals(on)) return "finisher";
		if (EVENT_DODGE_ARMED.equals(on)) return "dodge_armed";
		return on.toLowerCase(java.util.Locale.ROOT);
	}

	/** Slash-joined skill names from the weapon-skill id list, or null when absent. */
	@Nullable
	private static Message weaponSkillNamesMsg(@Nullable String[] weaponSkills) {
		// Returns null if every entry is null or blank, which hides the requires_weapon qualifier.
		if (weaponSkills == null || weaponSkills.length == 0) return null;
		Message out = null;
		for (String skillId : weaponSkills) {
			if (skillId == null || skillId.isBlank()) continue;
			Message name = Messages.skillNameMsg(skillId);
			// The first name stands alone; each later name is joined with a literal "/", for
			// example "Swords/Axes".
			out = (out == null) ? name : Msg.cat(out, Msg.raw("/"), name);
		}
		return out;
	}

	/** Resolve a referenced ability id to its human name (falls back to the raw id). */
	@Nonnull
	private static Message abilityRefMsg(@Nonnull String abilityId) {
		AbilityAsset ref = AbilityCatalog.getInstance().getAbility(abilityId);
		return ref != null ? Messages.abilityNameMsg(ref) : Msg.raw(abilityId);
	}

	// ─── Body-fire: routed through AbilityBodyFire ─────────

	/**
	 * Fire the passive's body Interaction in the player's context. Builds a
	 * fresh {@link AbilitySpec} + {@link MmoCastFrame} and hands them to
	 * {@link AbilityBodyFire}.
	 *
	 * <p>The frame carries an {@link AbilityModifierService#foldTable} fold table,
	 * an {@link AbilityModifierService#collectSplices} splice map, the
	 * {@link com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin.Payload}
	 * for attribution, and a passive-trigger {@link CastRequest} carrying the
	 * victim, the consumed-ability id and the finisher flag. Failures are logged
	 * and swallowed.
	 */
	private static void fireBody(
			@Nonnull Store<EntityStore> store,
			@Nonnull Ref<EntityStore> playerEntityRef,
			@Nonnull SkillComponent skills,
			@Nonnull AbilityAsset asset,
			@Nonnull List<AbilityModifier> extraModifiers,
			@Nullable Ref<EntityStore> victim,
			@Nullable String consumedAbilityId,
			boolean finisher) {
		try {
			// This may be null for a non-player entity. It is passed through to the frame
			// unchanged.
			PlayerRef playerRef = PlayerAccess.playerRef(store, playerEntityRef);
			AbilitySpec spec = AbilitySpec.fromAsset(asset);
			ModifierContext ctx = ModifierContext.DEFAULT;
			AbilityModifierService modifiers = AbilityModifierService.getInstance();
			// The same extra modifiers feed both the fold table and the splices, so the bonus
			// scaling is seen consistently by both.
			ParamFoldTable foldTable = modifiers.foldTable(skills, spec, ctx, extraModifiers);
			Map<String, List<String>> splices =
				modifiers.collectSplices(skills, spec, ctx, extraModifiers);
			Object attribution =
				new com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin.Payload(
					spec.xpSkills(), spec.heldExclude(), spec.id());
			CastRequest request = CastRequest.passiveTrigger(
				spec.id(), extraModifiers, victim, consumedAbilityId, finisher);
			MmoCastFrame frame = MmoCastFrame.builder(spec.id(), store, playerEntityRef)
				.playerRef(playerRef)
				.skills(skills)
				.foldTable(foldTable)
				.attribution(attribution)
				.splices(splices)
				.request(request)
				.build();
			AbilityResult result = AbilityBodyFire.fire(store, playerEntityRef, spec, frame);
			// A non-null result means failure. A null result is the success path.
			if (result != null) {
				SafeLog.warn("Passive '" + spec.id() + "' body-fire failed: " + result.getErrorDetail());
			}
		} catch (Throwable t) {
			// A Throwable is caught so that one failing passive does not stop the remaining
			// candidates in the hook loop.
			SafeLog.warn("Passive '" + asset.getId() + "' execution failed: " + t.getMessage());
		}
	}

	private static double or(@Nullable Double v, double fallback) {
		return v != null ? v : fallback;
	}
}
