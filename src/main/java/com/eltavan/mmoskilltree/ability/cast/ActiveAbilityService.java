package com.eltavan.mmoskilltree.ability.cast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.common.camera.CameraShakeService;
import com.eltavan.common.cast.ModelParticleService;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;
import com.eltavan.mmoskilltree.ability.event.AbilityCastEvents;
import com.eltavan.mmoskilltree.ability.modifier.AbilityChannels;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifier;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifierService;
import com.eltavan.mmoskilltree.ability.modifier.ModifierContext;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.ability.util.AbilityAnimationUtil;
import com.eltavan.mmoskilltree.ability.util.AbilityCostUtil;
import com.eltavan.mmoskilltree.ability.util.AbilitySoundUtil;
import com.eltavan.mmoskilltree.ability.util.AbilityVfx;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.asset.type.Presentation;
import com.eltavan.mmoskilltree.classes.ClassService;
import com.eltavan.mmoskilltree.config.AbilitySettingsConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.feedback.FeedbackContext;
import com.eltavan.mmoskilltree.feedback.FeedbackEvent;
import com.eltavan.mmoskilltree.feedback.FeedbackService;
import com.eltavan.mmoskilltree.feedback.NotificationThrottle;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.ui.hud.AbilityCooldownHud;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.world.WorldScope;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * The player-ability execution pipeline for casts that name an ability by id.
 *
 * <p>Runs a staged gate pipeline and fires a {@link PlayerAbilityUsedEvent} on
 * success so cast observers run. Cost / cooldown / gate logic lives in one place.
 *
 * <h2>Pipeline ({@link #gates}, evaluated in registration order)</h2>
 * <ol>
 *   <li><strong>enabled</strong> — the master ability switch.</li>
 *   <li><strong>world_rules</strong> — the resolved world's {@code abilitiesEnabled}.</li>
 *   <li><strong>known</strong> — the id resolves to a declared ability asset.</li>
 *   <li><strong>not_passive</strong> — passives are never cast.</li>
 *   <li><strong>unlocked</strong> — when {@link CastRequest#requireUnlock()}.</li>
 *   <li><strong>class_allowed</strong> — when {@link CastRequest#requireClass()}.</li>
 *   <li><strong>cooldown</strong> — ability-cooldown pool, when
 *       {@link CastRequest#useAbilityCooldownPool()}.</li>
 *   <li><strong>resolve_modifiers</strong> — fold the ability's
 *       {@link EffectiveAbility envelope} and param-fold table (never vetoes).</li>
 *   <li><strong>primary_cost</strong> — primary stat cost, when {@link CastRequest#payCost()}.</li>
 *   <li><strong>secondary_costs</strong> — secondary stat costs.</li>
 *   <li><strong>cast_conditions</strong> — {@code Casting} predicates (self HP range,
 *       held weapon categories).</li>
 * </ol>
 *
 * <p>After the gates pass, the ability body fires, costs are drained, the cooldown is
 * stamped, the cast presentation plays and observers are notified. Public entry points
 * are {@link #tryActivate(Store, Ref, SkillComponent, CastRequest)} and {@link #notifyResult}.
 */
public final class ActiveAbilityService {

    /** Working state threaded through every gate so each gate stays small and single-purpose. */
    static final class CastAttempt {
        @Nonnull final Store<EntityStore> store;
        @Nonnull final Ref<EntityStore> playerEntityRef;
        @Nullable final PlayerRef playerRef;
        @Nullable final SkillComponent skills;
        @Nonnull final CastRequest request;

        /** Resolved by {@code known}; later gates read it directly. */
        AbilitySpec spec;
        /** Folded effective numbers; passthrough when there is no skills component or modifiers are not applied. */
        EffectiveAbility envelope;
        /** Fold table handed to the cast frame. */
        ParamFoldTable foldTable = ParamFoldTable.empty();
        /** The cost we actually drain, after modifiers folded in. */
        int effectiveCost;

        CastAttempt(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerEntityRef,
                    @Nullable SkillComponent skills, @Nonnull CastRequest request) {
            this.store = store;
            this.playerEntityRef = playerEntityRef;
            // The player ref is looked up once here; gates and the post-gate steps use this field,
            // and it is null when the entity has no player ref.
            this.playerRef = PlayerAccess.playerRef(store, playerEntityRef);
            this.skills = skills;
            this.request = request;
        }
    }

    /**
     * One veto point. {@link #check} returns {@code null} to continue, or an
     * {@link AbilityResult} to block the cast. Gates may read and write the
     * {@link CastAttempt} working state.
     */
    interface Gate {
        @Nullable AbilityResult check(@Nonnull CastAttempt attempt);
    }

    /** A registered gate — {@code id} is the stable name listed by {@link #gateIdsInOrder()}. */
    record GateRegistration(@Nonnull String id, @Nonnull Gate gate) { }

    private static final ActiveAbilityService INSTANCE = new ActiveAbilityService();

    /** The gate registry, in evaluation order. Built once from {@link #buildGates()}. */
    private final List<GateRegistration> gates = buildGates();

    private ActiveAbilityService() { }

    public static ActiveAbilityService getInstance() {
        return INSTANCE;
    }

    /**
     * Builds the ordered gate list. Kept as a dedicated static method so the ordering
     * can be checked without the singleton's live gate list.
     */
    @Nonnull
    static List<GateRegistration> buildGates() {
        List<GateRegistration> g = new ArrayList<>();
        // Gate order matters: "known" must precede every gate that reads attempt.spec, and
        // "resolve_modifiers" must precede "primary_cost" and "secondary_costs", which read the
        // folded spec and envelope.
        g.add(new GateRegistration("enabled", attempt ->
                AbilitySettingsConfig.getInstance().isEnabledFor(attempt.playerRef)
                        ? null
                        : AbilityResult.disabled()));

        g.add(new GateRegistration("world_rules", attempt ->
                WorldScope.rulesFor(attempt.store).abilitiesEnabled()
                        ? null
                        : AbilityResult.disabled()));

        g.add(new GateRegistration("known", attempt -> {
            final AbilityAsset asset = AbilityCatalog.getInstance().getAbility(attempt.request.abilityId());
            if (asset == null) {
                return AbilityResult.unknownAbility();
            }
            // Every gate after this one dereferences spec, so this is the only gate allowed to
            // leave it unset, and only by refusing.
            attempt.spec = AbilitySpec.fromAsset(asset);
            return null;
        }));

        // A passive ability refuses here before any unlock, class, cooldown or cost check runs.
        g.add(new GateRegistration("not_passive", attempt ->
                attempt.spec.passive() ? AbilityResult.passive() : null));

        // Unlock check; skipped when not required or when there is no skills component.
        g.add(new GateRegistration("unlocked", attempt -> {
            if (!attempt.request.requireUnlock()) {
                return null;
            }
            if (attempt.skills == null) {
                SafeLog.fine("ActiveAbilityService: 'unlocked' gate auto-skipped, no SkillComponent for caster");
                return null;
            }
            // Unlock is checked against the spec id, not the raw request id.
            return attempt.skills.hasUnlockedAbility(attempt.spec.id()) ? null : AbilityResult.notUnlocked();
        }));

        // Class membership. Skipped when not required or when there is no skills component.
        g.add(new GateRegistration("class_allowed", attempt -> {
            if (!attempt.request.requireClass()) {
                return null;
            }
            if (attempt.skills == null) {
                SafeLog.fine("ActiveAbilityService: 'class_allowed' gate auto-skipped, no SkillComponent for caster");
                return null;
            }
            // The "class" detail is what blockedGateId maps back to the class_allowed gate, so the
            // two strings must stay in step.
            return ClassService.getInstance().isAbilityAllowed(attempt.skills, attempt.spec.id())
                    ? null
                    : AbilityResult.conditionFailed("class");
        }));

        // Read-only — stamping happens after the gates pass.
        g.add(new GateRegistration("cooldown", attempt -> {
            if (!attempt.request.useAbilityCooldownPool()) {
                return null;
            }
            if (attempt.skills == null) {
                // Caller could not resolve skills; pass rather than block.
                return null;
            }
            // Only a ready-at timestamp still in the future blocks; the remaining time passed on
            // is then always positive.
            final long readyAt = attempt.skills.getAbilityReadyAtMs(attempt.spec.id());
            final long remainingMs = readyAt - System.currentTimeMillis();
            return remainingMs > 0L ? AbilityResult.onCooldown(remainingMs) : null;
        }));

        // Folds envelope + param table for cost/cooldown.
        g.add(new GateRegistration("resolve_modifiers", attempt -> {
            if (attempt.skills == null || !attempt.request.applyPlayerModifiers()) {
                // Without a fold, the envelope is built straight from the spec, so the primary
                // cost and cooldown stay at their declared values.
                attempt.envelope = EffectiveAbility.passthrough(attempt.spec);
                attempt.foldTable = ParamFoldTable.empty();
                return null;
            }
            final ModifierContext ctx = ModifierContext.DEFAULT;
            // Caller-supplied modifiers plus every granted external channel,
            // folded into the envelope and the ParamFoldTable.
            final List<AbilityModifier> extra = new ArrayList<>(attempt.request.extraModifiers());
            // A new list is built so the caller's extraModifiers are not extended with the channel
            // modifiers.
            extra.addAll(AbilityChannels.collectFor(attempt.store, attempt.playerEntityRef));
            attempt.envelope = AbilityModifierService.getInstance()
                    .resolveEnvelope(attempt.skills, attempt.spec, ctx, extra);
            attempt.foldTable = AbilityModifierService.getInstance()
                    .foldTable(attempt.skills, attempt.spec, ctx, extra);
            // Later gates and the drain read the folded primary cost / cooldown off the spec.
            attempt.spec = attempt.spec.withFold(attempt.envelope.cooldownMs(), attempt.envelope.costAmount());
            return null;
        }));

        // Primary stat cost: records the effective cost and checks the caster can pay it.
        g.add(new GateRegistration("primary_cost", attempt -> {
            if (!attempt.request.payCost()) {
                // Zero is recorded so the cast frame and the observer event report nothing paid.
                attempt.effectiveCost = 0;
                return null;
            }
            attempt.effectiveCost = attempt.spec.hasCost() ? attempt.spec.costAmount() : 0;
            if (!attempt.spec.hasCost()) {
                return null;
            }
            Float current = AbilityCostUtil.getCurrentStatValue(attempt.store, attempt.playerEntityRef, attempt.spec.costStat());
            if (current == null) {
                // An unreadable primary stat blocks the cast, unlike secondary costs, which pass
                // when unreadable.
                return AbilityResult.error("No stat component for cost stat " + attempt.spec.costStat());
            }
            // Equal is enough: a current value of 20 against a cost of 20 passes.
            return current < attempt.effectiveCost
                    ? AbilityResult.insufficientResource(attempt.spec.costStat(), attempt.effectiveCost, current)
                    : null;
        }));

        // Validate every secondary stat cost from the envelope.
        g.add(new GateRegistration("secondary_costs", attempt -> {
            if (!attempt.request.payCost()) {
                return null;
            }
            // Costs are only checked here; nothing is drained until the body has fired.
            for (EffectiveAbility.SecondaryCost sec : attempt.envelope.secondaryCosts()) {
                Float cur = AbilityCostUtil.getCurrentStatValue(attempt.store, attempt.playerEntityRef, sec.stat);
                // Null = stat unreadable — pass (never block on an unresolvable secondary).
                if (cur != null && cur < sec.amount) {
                    return AbilityResult.insufficientResource(sec.stat, sec.amount, cur);
                }
            }
            return null;
        }));

        // Casting predicates (self HP range, held weapon categories). Runs after every
        // cost gate.
        g.add(new GateRegistration("cast_conditions", attempt -> {
            if (!attempt.request.checkConditions()) {
                return null;
            }
            // Runs last, so a cast with too little resource reports the cost refusal, not the
            // condition refusal.
            AbilityResult conditionResult = CastConditionEvaluator.evaluate(
                    attempt.store, attempt.playerEntityRef, attempt.spec.casting(), attempt.spec.id());
            // Any non-success result, including an error, is passed up as the refusal.
            return conditionResult.isSuccess() ? null : conditionResult;
        }));

        return g;
    }

    /** The registered gate ids, in evaluation order. */
    @Nonnull
    List<String> gateIdsInOrder() {
        final List<String> ids = new ArrayList<>(gates.size());
        for (GateRegistration g : gates) {
            ids.add(g.id());
        }
        return ids;
    }

    /** Convenience activate — uses {@link CastRequest#defaults(String)}. */
    @Nonnull
    public AbilityResult tryActivate(@Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> playerEntityRef,
                                     @Nonnull SkillComponent skills,
                                     @Nonnull String abilityId) {
        return tryActivate(store, playerEntityRef, skills, CastRequest.defaults(abilityId));
    }

    /**
     * Run the full activation pipeline and, on success, fire the ability body, drain
     * costs, stamp the cooldown and play the cast presentation. The
     * {@code playerEntityRef} is the ECS entity that owns the {@link SkillComponent}.
     */
    @Nonnull
    public AbilityResult tryActivate(@Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> playerEntityRef,
                                     @Nullable SkillComponent skills,
                                     @Nonnull CastRequest request) {
        final CastAttempt attempt = new CastAttempt(store, playerEntityRef, skills, request);

        // The first gate that returns non-null wins; later gates are not run.
        for (GateRegistration g : gates) {
            AbilityResult blocked = g.gate().check(attempt);
            if (blocked != null) {
                return blocked;
            }
        }

        // Caller asked for gate-only validation. Stop here without stamping cooldowns,
        // draining costs, or dispatching effects.
        if (request.gateOnly()) {
            // A gate-only call has still run every gate, including resolve_modifiers, and can
            // still have written attempt state.
            return AbilityResult.success();
        }

        // This is the folded spec from resolve_modifiers when modifiers were applied.
        final AbilitySpec spec = attempt.spec;

        // Damage from this cast is attributed to the ability's xpSkills (minus its held
        // exclusions). A caller that awards no XP casts with an empty, id-less attribution.
        Object attribution = request.awardXp()
                ? new AbilityDamageOrigin.Payload(
                        spec.xpSkills(), spec.heldExclude(), spec.id())
                : new AbilityDamageOrigin.Payload(List.of(), List.of(), null);
        // Body splices from the caller's modifiers, collected once per cast. A passthrough
        // cast (no skills, or modifiers not applied) gets an empty map.
        Map<String, List<String>> splices = (skills != null && request.applyPlayerModifiers())
                ? AbilityModifierService.getInstance().collectSplices(skills, spec, ModifierContext.DEFAULT, request.extraModifiers())
                : Map.of();
        final MmoCastFrame frame = MmoCastFrame.builder(spec.id(), store, playerEntityRef)
                .playerRef(attempt.playerRef).skills(skills).foldTable(attempt.foldTable)
                .attribution(attribution).splices(splices).request(request)
                .costStat(spec.costStat()).costAmount(attempt.effectiveCost)
                .secondaryCosts(attempt.envelope.secondaryCosts()).build();

        AbilityResult bodyResult = AbilityBodyFire.fire(store, playerEntityRef, spec, frame);
        // A non-null body result aborts before any drain, cooldown stamp, presentation or event,
        // so a failed body costs nothing.
        if (bodyResult != null) {
            return bodyResult;
        }

        // Typed cast event, after the body fired and before the cost drain.
        AbilityCastEvents.fireCast(spec.id(), playerEntityRef, spec.xpSkills(), System.currentTimeMillis());

        // Drain stat costs (primary + secondary)
        int drainedAmount = 0;
        String drainedStat = null;
        // Uses the effective cost recorded by the primary_cost gate, which matches what that gate
        // checked.
        if (request.payCost() && spec.hasCost()) {
            AbilityCostUtil.drain(store, playerEntityRef, spec.costStat(), attempt.effectiveCost);
            drainedAmount = attempt.effectiveCost;
            drainedStat = spec.costStat();
        }
        if (request.payCost()) {
            for (EffectiveAbility.SecondaryCost sec : attempt.envelope.secondaryCosts()) {
                AbilityCostUtil.drain(store, playerEntityRef, sec.stat, sec.amount);
            }
        }

        // Apply the ability cooldown pool, reduced by the caster's cooldown reduction.
        long effectiveCooldown = 0L;
        // Without skills no cooldown is stamped, so observers see a cooldown of 0.
        if (request.useAbilityCooldownPool() && skills != null) {
            final long baseCooldown = spec.cooldownMs();
            final double cdr = SkillTreeService.resolveCooldownReduction(
                    store, playerEntityRef, skills, spec.id());
            // The reduction comes from the skill tree, separate from the modifier fold already
            // applied to the base.
            effectiveCooldown = AbilityChannels.applyCooldownReductionPercent(baseCooldown, cdr);
            skills.stampAbilityCooldown(spec.id(), effectiveCooldown);

            if (attempt.playerRef != null) {
                // Marks the skills data as changed so the new cooldown timestamp gets saved.
                MMOSkillTreePlugin.getInstance().players().markDirty(attempt.playerRef, PlayerDataDomain.SKILLS);
            }
        }

        // Cast presentation (sound + particle + animation + camera + feedback);
        // skipped when the ability declares none.
        playCastMoment(store, playerEntityRef, skills, spec.presentation());

        // Observers fire only when requested and the caster has a player ref and skills.
        if (request.fireObservers() && attempt.playerRef != null && skills != null) {
            AbilityCastObserverRegistry.getInstance().fire(new PlayerAbilityUsedEvent(
                    store, playerEntityRef, skills, spec,
                    System.currentTimeMillis(), effectiveCooldown, drainedStat, drainedAmount));
        }

        // Push the new cooldown panel to the player's screen.
        if (skills != null) {
            refreshCooldownHud(store, playerEntityRef, skills);
        }

        // Typed resolve event fires last, after the cooldown and HUD refresh are settled.
        AbilityCastEvents.fireResolved(spec.id(), playerEntityRef, /* success */ true, null,
                System.currentTimeMillis());

        return AbilityResult.success();
    }

    /** Plays the ability-level presentation at the caster, if declared.
     *  Sound + particle play at the caster's position only when a transform is present;
     *  animation, camera shake and the feedback event are dispatched regardless. */
    static void playCastMoment(@Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> casterRef,
                               @Nullable SkillComponent skills,
                               @Nullable Presentation p) {
        // A null presentation skips sound, particles, animation, camera shake and feedback alike.
        if (p == null) return;
        final PlayerRef playerRef = PlayerAccess.playerRef(store, casterRef);

        // Sound + particle at the caster's position from its TransformComponent
        if (p.getSound() != null || p.getParticles() != null) {
            final TransformComponent transform = store.getComponent(
                    casterRef, TransformComponent.getComponentType());
            if (transform != null) {
                Vector3d pos = transform.getPosition();
                AbilitySoundUtil.playSound(p.getSound(), pos, store, "ABILITY_CAST");
                // Uses a 4.0-second default when the presentation sets no maximum.
                ModelParticleService.spawnAt(store, p.getParticles(), pos, p.maxSecondsOrDefault(AbilityVfx.MOMENT_PARTICLE_MAX_SECONDS));
            }
        }

        // Animation, scoped to the presentation's animation slot.
        AbilityAnimationUtil.tryPlay(store, casterRef,
                p.getAnimationItem(),
                p.getAnimation(),
                p.getAnimationSlot());

        // Camera shake at intensity 1.0.
        CameraShakeService.shake(playerRef, p.getCamera(), 1.0f);

        // Feedback event, anchored at the caster.
        FeedbackEvent feedbackEvent = FeedbackEvent.fromString(p.getFeedback());
        if (feedbackEvent != null) {
            FeedbackService.emit(feedbackEvent, FeedbackContext.builder(store)
                    .anchor(casterRef).playerRef(playerRef).skills(skills).build());
        }
    }

    /**
     * Push a fresh cooldown panel to the player's HUD so the new cooldown
     * starts visibly counting down on the same tick as the cast. A no-op when
     * the player has no {@link AbilityCooldownHud} yet.
     */
    private static void refreshCooldownHud(@Nonnull Store<EntityStore> store,
                                           @Nonnull Ref<EntityStore> playerEntityRef,
                                           @Nonnull SkillComponent skills) {
        try {
            Player player = store.getComponent(playerEntityRef, Player.getComponentType());
            if (player == null) {
                return;
            }
            AbilityCooldownHud cooldownHud = AbilityCooldownHud.get(player);
            if (cooldownHud == null) {
                return;
            }
            cooldownHud.pushUpdate(skills, true);
        } catch (Throwable t) {
            SafeLog.warn("Failed to refresh cooldown HUD: " + t.getMessage());
        }
    }

    /**
     * Posts the player-visible notification for a non-success activation result.
     * Gate-block texts are resolved from the {@code ability.cast.blocked.<gateId>} keys,
     * throttled through {@link NotificationThrottle} for the gates that flood on held
     * input, and colored by gate ({@link #colorForBlockedGate}).
     * {@link AbilityResult.Status#DISABLED} stays silent so pressing a disabled
     * ability's slot does not spam toasts.
     */
    public static void notifyResult(@Nonnull PlayerRef playerRef,
                                    @Nonnull SkillComponent skills,
                                    @Nonnull String abilityId,
                                    @Nonnull AbilityResult result) {
        // Success is silent and fires no resolved event here; tryActivate already fired it.
        if (result.getStatus() == AbilityResult.Status.SUCCESS) {
            return;
        }
        final AbilityAsset asset = AbilityCatalog.getInstance().getAbility(abilityId);
        // A null asset is tolerated; blockedGateId then treats an insufficient-resource refusal as
        // the primary cost.
        String gateId = blockedGateId(result, asset);

        // Fire the cast-resolved event for any non-success result so observers still
        // hear about blocked casts, even when the toast is suppressed for DISABLED.
        Ref<EntityStore> casterRef = playerRef.getReference();
        if (casterRef != null) {
            AbilityCastEvents.fireResolved(abilityId, casterRef, /* success */ false, gateId,
                    System.currentTimeMillis());
        }

        // Disabled results still get the resolved event above, but never a toast.
        if (result.getStatus() == AbilityResult.Status.DISABLED) {
            return;
        }

        Message text;
        Color color;
        if (gateId != null) {
            // Throttle the gates that flood on held input, keyed per gate family and ability.
            if (isThrottledGate(gateId)
                    && NotificationThrottle.accumulate(playerRef,
                    throttleKeyPrefix(gateId) + abilityId, 1.0) < 0.0) {
                return;
            }
            text = messageForBlockedGate(gateId, result);
            color = colorForBlockedGate(gateId);
            NotificationUtil.sendNotification(
                    playerRef.getPacketHandler(),
                    text.color(color));
            return;
        }
        // Results that map to no gate fall back to the no-target or generic error text.
        switch (result.getStatus()) {
            case NO_TARGET -> {
                text = Msg.tr("ability.no_target");
                color = new Color(0xAAAAAA);
            }
            default -> {
                text = Msg.tr("ability.error", result.getErrorDetail() != null ? result.getErrorDetail() : "unknown");
                color = new Color(0xFF5555);
            }
        }

        NotificationUtil.sendNotification(
                playerRef.getPacketHandler(),
                text.color(color));
    }

    /**
     * Gates whose refusals are throttled to avoid spamming the toast stream on held input;
     * {@link #throttleKeyPrefix} scopes the key.
     */
    private static boolean isThrottledGate(@Nonnull String gateId) {
        return switch (gateId) {
            // weapon_category has no gate of its own; it is recovered from a condition refusal's
            // detail.
            case "cooldown", "primary_cost", "secondary_costs", "class_allowed", "cast_conditions",
                 "weapon_category" -> true;
            default -> false;
        };
    }

    /**
     * Per gate-family throttle-key namespace. Primary and secondary costs share
     * {@code ability_cost:}; class, cast-condition and weapon-category refusals share
     * {@code ability_condition:}. The ability id is appended by the caller.
     */
    @Nonnull
    private static String throttleKeyPrefix(@Nonnull String gateId) {
        return switch (gateId) {
            case "cooldown" -> "ability_cooldown:";
            case "primary_cost", "secondary_costs" -> "ability_cost:";
            case "class_allowed", "cast_conditions" -> "ability_condition:";
            // Shares the condition key with class and cast-condition refusals, so they throttle
            // together per ability.
            case "weapon_category" -> "ability_condition:";
            default -> "ability_blocked:" + gateId + ":";
        };
    }

    /**
     * The blocked-gate id recovered from the refusal's status and detail, or {@code null}
     * when the result maps to no gate.
     */
    @Nullable
    static String blockedGateId(@Nonnull AbilityResult result, @Nullable AbilityAsset asset) {
        return switch (result.getStatus()) {
            case UNKNOWN_ABILITY -> "known";
            case PASSIVE -> "not_passive";
            case NOT_UNLOCKED -> "unlocked";
            case ON_COOLDOWN -> "cooldown";
            case CONDITION_FAILED -> {
                final String detail = result.getErrorDetail();
                // The detail disambiguates the class gate and the weapon-category condition.
                yield "class".equals(detail) ? "class_allowed"
                        : (detail != null && detail.startsWith("weapon:")) ? "weapon_category"
                        : "cast_conditions";
            }
            case INSUFFICIENT_RESOURCE ->
                    isPrimaryCostRefusal(result, asset) ? "primary_cost" : "secondary_costs";
            default -> null;
        };
    }

    /** An insufficient-resource refusal is the PRIMARY cost when the asset or the required
     *  stat is unknown, when the ability has no primary cost stat, or when the required stat
     *  equals the primary cost stat; otherwise it is a secondary cost. */
    private static boolean isPrimaryCostRefusal(@Nonnull AbilityResult result, @Nullable AbilityAsset asset) {
        final String required = result.getRequiredCostStat();
        if (asset == null || required == null) {
            return true;
        }
        final String primaryStat = AbilitySpec.fromAsset(asset).costStat();
        // The stat names are compared ignoring case.
        return primaryStat == null || primaryStat.equalsIgnoreCase(required);
    }

    /**
     * Per-gate blocked message ({@code ability.cast.blocked.<gateId>}). A primary-cost block
     * passes the localized name of the required stat; a weapon-category block passes the
     * accepted categories.
     */
    @Nonnull
    private static Message messageForBlockedGate(@Nonnull String gateId, @Nonnull AbilityResult result) {
        final String key = "ability.cast.blocked." + gateId;
        if ("primary_cost".equals(gateId)) {
            final String statKey = result.getRequiredCostStat() != null
                    ? "stat." + result.getRequiredCostStat().toLowerCase(Locale.ROOT)
                    : "stat.mana";
            return Msg.tr(key, Msg.tr(statKey));
        }
        if ("weapon_category".equals(gateId)) {
            return Msg.tr(key, weaponCategoriesArg(result.getErrorDetail()));
        }
        return Msg.tr(key);
    }

    /**
     * The accepted categories from a {@code weapon:}-prefixed, {@code /}-separated detail,
     * as localized skill names joined with {@code " / "}; empty when there are none.
     */
    @Nonnull
    private static Message weaponCategoriesArg(@Nullable String errorDetail) {
        final String accepted = errorDetail != null && errorDetail.startsWith("weapon:")
                ? errorDetail.substring("weapon:".length()) : "";
        final List<Message> parts = new ArrayList<>();
        // For "weapon:sword/axe" this gives "sword / axe" with localized names; blank entries are
        // skipped.
        for (String category : accepted.split("/")) {
            if (category == null || category.isBlank()) continue;
            if (!parts.isEmpty()) parts.add(Msg.raw(" / "));
            parts.add(Messages.skillNameMsg(category));
        }
        return parts.isEmpty() ? Msg.raw("") : Msg.cat(parts.toArray(new Message[0]));
    }

    /**
     * Tone by gate: the cooldown line is a dim neutral gray; every other refusal is light red.
     */
    @Nonnull
    private static Color colorForBlockedGate(@Nonnull String gateId) {
        return "cooldown".equals(gateId) ? new Color(0xAAAAAA) : new Color(0xFF7777);
    }
}
