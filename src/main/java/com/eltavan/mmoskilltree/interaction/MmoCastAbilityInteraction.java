package com.eltavan.mmoskilltree.interaction;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.asset.type.item.config.CoreItemAbility;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.UnarmedInteractions;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.interaction.ChainWalk;
import com.eltavan.common.interaction.NativeChainFire;
import com.eltavan.common.interaction.NativeInputGate;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.ability.cast.AbilityResult;
import com.eltavan.mmoskilltree.ability.cast.ActiveAbilityService;
import com.eltavan.mmoskilltree.ability.cast.CastRequest;
import com.eltavan.mmoskilltree.ability.cast.CasterContext;
import com.eltavan.mmoskilltree.ability.input.AbilityStance;
import com.eltavan.mmoskilltree.ability.input.AbilityStanceService;
import com.eltavan.mmoskilltree.ability.input.DisplacedRoot;
import com.eltavan.mmoskilltree.ability.input.KeyOwnership;
import com.eltavan.mmoskilltree.ability.input.MmoSlot;
import com.eltavan.mmoskilltree.ability.input.TriggerKey;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifier;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifierJson;
import com.eltavan.mmoskilltree.ability.modifier.GearAbilityModSource;
import com.eltavan.mmoskilltree.asset.OpaqueDocumentCodec;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Interaction node that casts an MMO ability from any interaction chain through
 * {@link ActiveAbilityService}. The ability is addressed by exactly one of {@code Ability},
 * {@code Slot} or {@code Trigger}; every nested tunable object is optional and defaults when absent.
 * The whole action runs inside {@link InteractionOutcome#guard}; client simulation is a no-op.
 *
 * <pre>
 * // One key, everything else default
 * { "Type": "MmoCastAbility", "Ability": "emberbolt" }
 *
 * // Explicit
 * { "Type": "MmoCastAbility",
 *   "Ability": "emberbolt",
 *   "Chance": 1.0,
 *   "Gates": { "RequireUnlock": true, "RequireClass": true, "PayCost": true, "CheckConditions": true },
 *   "Cooldown": { "UseAbilityPool": true, "LocalMs": 0 },
 *   "Caster": { "From": "Owner" },
 *   "Victim": { "From": "InteractionTarget" },
 *   "Modifiers": { "FromPlayer": true, "FromStack": false, "Inline": [ ... ] },
 *   "Progression": { "FireObservers": true, "AwardXp": true, "Notify": true },
 *   "Chain": { "FailOnBlocked": false, "GateOnly": true } }
 * </pre>
 *
 * <p><b>FailOnBlocked</b> (default false): when true, a press that does not cast (no caster, no
 * resolved ability, local rate limit, or a refused activation) ends the node {@code Failed} instead of
 * {@code Finished}.
 *
 * <p><b>GateOnly</b>: builds a gate-only {@link CastRequest} that checks the gates honoring this node's
 * own {@code Gates}/{@code Cooldown} knobs. {@code Failed} on refusal, {@code Finished} on pass,
 * regardless of {@code FailOnBlocked}.
 */
public final class MmoCastAbilityInteraction extends SimpleInstantInteraction {

    public static final String TYPE_NAME = "MmoCastAbility";

    /**
     * Relaxed extended JSON used to re-emit each {@code Modifiers.Inline} document as a JSON string
     * for Gson parsing by {@link AbilityModifierJson}.
     */
    private static final JsonWriterSettings RELAXED_JSON =
            JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    // -------------------------------------------------------------------
    // Addressing (exactly one of Ability/Slot/Trigger - resolution order in resolveAbilityId).
    // -------------------------------------------------------------------
    @Nullable
    protected String ability;
    @Nullable
    protected String slot;
    @Nullable
    protected String trigger;

    // -------------------------------------------------------------------
    // Top-level knob.
    // -------------------------------------------------------------------
    /** Roll chance [0,1]. Absent == 1.0 (always cast). Roll-miss is a soft success, not a failure. */
    @Nullable
    protected Float chance;

    // -------------------------------------------------------------------
    // Optional tunable objects - omitted ones use their defaults.
    // -------------------------------------------------------------------

    /** Which engine activation gates run. */
    @Nullable
    protected Gates gates;

    /** Cooldown pool routing + a local pre-gate. */
    @Nullable
    protected Cooldown cooldown;

    /** The acting entity. */
    @Nullable
    protected Caster caster;

    /** The victim. */
    @Nullable
    protected Victim victim;

    /** Ability-modifier injection. */
    @Nullable
    protected Modifiers modifiers;

    /** Engine-owned progression fan-out (observers / XP / result toast). */
    @Nullable
    protected Progression progression;

    /** Maps the outcome to {@code Finished}/{@code Failed}. */
    @Nullable
    protected Chain chain;

    /** How a press shares the key with its native move (Defer/Fallback). Absent == neither. */
    @Nullable
    protected NativeInput nativeInput;

    /** Per-caster expiry times of the local rate limit. */
    private final ConcurrentHashMap<UUID, Long> localCooldowns = new ConcurrentHashMap<>();

    /** Lazily built codec. */
    private static final class Holder {
        /**
         * Every field uses appendInherited, so a child asset that leaves a key out inherits the
         * parent's value for it. Nested objects inherit as a whole.
         */
        static final BuilderCodec<MmoCastAbilityInteraction> CODEC =
                BuilderCodec.builder(MmoCastAbilityInteraction.class, MmoCastAbilityInteraction::new,
                                SimpleInstantInteraction.CODEC)
                        .appendInherited(new KeyedCodec<>("Ability", Codec.STRING),
                                (i, v) -> i.ability = v, i -> i.ability, (i, p) -> i.ability = p.ability)
                        .documentation("Direct ability id ref. Exactly one of Ability/Slot/Trigger.")
                        .add()
                        .appendInherited(new KeyedCodec<>("Slot", Codec.STRING),
                                (i, v) -> i.slot = v, i -> i.slot, (i, p) -> i.slot = p.slot)
                        .documentation("An authored MMO slot (SLOT_1/SLOT_2/SLOT_3) - resolves to "
                                + "whatever ability the caster has bound there.")
                        .add()
                        .appendInherited(new KeyedCodec<>("Trigger", Codec.STRING),
                                (i, v) -> i.trigger = v, i -> i.trigger, (i, p) -> i.trigger = p.trigger)
                        .documentation("A Hytale TriggerKey id, any case: ABILITY_1 to ABILITY_4 or "
                                + "PICK, each with a crouch variant (ABILITY_1_CROUCH to ABILITY_4_CROUCH, "
                                + "PICK_CROUCH). Resolves through the caster's own slot-input binding. "
                                + "ABILITY_1 to ABILITY_3 and their crouch variants (Q, E and R) are "
                                + "stance keys: they cast only in stance mode's MMO stance. With stance "
                                + "mode on, plain ABILITY_4 (H) flips the stance instead of casting. A "
                                + "press that casts nothing (no slot bound to this key and crouch state, "
                                + "or a stance key outside the MMO stance) goes to the key's native move "
                                + "under NativeInput Fallback, and is otherwise a silent skip.")
                        .add()
                        .appendInherited(new KeyedCodec<>("Chance", Codec.FLOAT),
                                (i, v) -> i.chance = v, i -> i.chance, (i, p) -> i.chance = p.chance)
                        .documentation("Roll chance in [0,1]. Defaults to 1.0.")
                        .add()
                        .appendInherited(new KeyedCodec<>("Gates", Gates.getCODEC()),
                                (i, v) -> i.gates = v, i -> i.gates, (i, p) -> i.gates = p.gates)
                        .add()
                        .appendInherited(new KeyedCodec<>("Cooldown", Cooldown.getCODEC()),
                                (i, v) -> i.cooldown = v, i -> i.cooldown, (i, p) -> i.cooldown = p.cooldown)
                        .add()
                        .appendInherited(new KeyedCodec<>("Caster", Caster.getCODEC()),
                                (i, v) -> i.caster = v, i -> i.caster, (i, p) -> i.caster = p.caster)
                        .add()
                        .appendInherited(new KeyedCodec<>("Victim", Victim.getCODEC()),
                                (i, v) -> i.victim = v, i -> i.victim, (i, p) -> i.victim = p.victim)
                        .add()
                        .appendInherited(new KeyedCodec<>("Modifiers", Modifiers.getCODEC()),
                                (i, v) -> i.modifiers = v, i -> i.modifiers, (i, p) -> i.modifiers = p.modifiers)
                        .add()
                        .appendInherited(new KeyedCodec<>("Progression", Progression.getCODEC()),
                                (i, v) -> i.progression = v, i -> i.progression,
                                (i, p) -> i.progression = p.progression)
                        .add()
                        .appendInherited(new KeyedCodec<>("Chain", Chain.getCODEC()),
                                (i, v) -> i.chain = v, i -> i.chain, (i, p) -> i.chain = p.chain)
                        .add()
                        .appendInherited(new KeyedCodec<>("NativeInput", NativeInput.getCODEC()),
                                (i, v) -> i.nativeInput = v, i -> i.nativeInput,
                                (i, p) -> i.nativeInput = p.nativeInput)
                        .add()
                        .build();
    }

    @Nonnull
    public static BuilderCodec<MmoCastAbilityInteraction> getCODEC() {
        return Holder.CODEC;
    }

    /**
     * Waits for the server whenever this node can end {@code Failed} (FailOnBlocked, GateOnly, or a
     * Failed target set), so the outcome is observable; otherwise no wait.
     */
    @Override
    @Nonnull
    public WaitForDataFrom getWaitForDataFrom() {
        boolean canFail = (chain != null && Boolean.TRUE.equals(chain.failOnBlocked))
                || (chain != null && Boolean.TRUE.equals(chain.gateOnly)) // gateOnly Fails on refusal
                || failed != null;
        // Failed is only reachable through FailOnBlocked, GateOnly or an authored Failed target;
        // in those cases the client waits on the server, because client simulation never runs the
        // cast and cannot predict the verdict.
        return canFail ? WaitForDataFrom.Server : WaitForDataFrom.None;
    }

    /** Server-authoritative side effect; a no-op under client simulation. */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType interactionType,
                                    @Nonnull InteractionContext ctx,
                                    @Nonnull CooldownHandler cooldownHandler) {
        // Intentionally empty.
    }

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        // Capture as locals for the InteractionOutcome guard lambda.
        final boolean failOnBlocked = chain != null && Boolean.TRUE.equals(chain.failOnBlocked);
        // These values are captured as finals before the guard runs, so the lambda sees a single
        // consistent reading of the Chain knobs.
        final boolean gateOnly = chain != null && Boolean.TRUE.equals(chain.gateOnly);
        InteractionOutcome.guard(ctx, TYPE_NAME, () -> {
            Ref<EntityStore> casterRef = resolveCasterRef(ctx);
            if (casterRef == null) {
                // No caster: a gate-only node fails; a normal node soft-passes unless FailOnBlocked.
                return gateOnly ? false : !failOnBlocked;
            }
            Store<EntityStore> store = casterRef.getStore();
            // The component is only peeked at. It may be null for a caster that has no skill data.
            SkillComponent skills = MMOSkillTreePlugin.getInstance().players().peekComponent(store, casterRef);

            // A gate-only node resolves no native root, so it never defers to or falls back on the
            // key's native move.
            DisplacedRoot nativeRoot = gateOnly ? null : displacedNativeRoot(ctx, interactionType);
            // DEFER: when the native move's chain can pay its stat cost right now, the press is the
            // move's and the cast is skipped entirely.
            if (nativeRoot != null && deferToNativeInput() && nativeRoot.mayDefer()
                    && NativeInputGate.probe(store, casterRef, ctx.getOriginalItemType(), ctx.getHeldItem(),
                            nativeRoot.rootId()).readyToSpend()) {
                // Deferring counts as a success for the node. The native move fires and no
                // CastRequest is built, so no ability cooldown is spent.
                fireNativeInput(store, casterRef, nativeRoot.rootId(), interactionType);
                return true;
            }
            // STANCE FLIP: a node whose own Trigger toggles the stance flips it instead of casting.
            if (!gateOnly && skills != null && AbilityStance.of(skills).togglesOn(nodeTrigger())) {
                AbilityStanceService.flip(store, casterRef, skills);
                return true;
            }
            // CHANCE ROLL: a lost roll is a soft success; the press may still go to the native move.
            float rollChance = chance != null ? chance : 1.0f;
            // A Chance of 0 always misses, because nextFloat() is in [0,1). A Chance of 1.0 or
            // more skips the roll entirely. For example, with Chance 0.25 a draw of 0.25 or higher
            // misses, so about 75% of presses soft-pass without casting.
            if (rollChance < 1.0f && ThreadLocalRandom.current().nextFloat() >= rollChance) {
                fallBackToNativeInput(store, casterRef, nativeRoot, interactionType);
                return true;
            }
            String abilityId = resolveAbilityId(skills);
            if (abilityId == null || abilityId.isBlank()) {
                // Nothing bound for this key: the press goes to the key's own move.
                fallBackToNativeInput(store, casterRef, nativeRoot, interactionType);
                // An empty or blank resolved id takes the same path as "no caster": GateOnly
                // fails, and a normal node fails only under FailOnBlocked. The native fallback has
                // already fired in either case.
                return gateOnly ? false : !failOnBlocked;
            }

            UUID casterUuid = CasterContext.entityUuid(store, casterRef);

            // Local per-caster rate limit, checked before the engine. Inert unless LocalMs > 0.
            if (!checkAndStampLocalCooldown(casterUuid)) {
                fallBackToNativeInput(store, casterRef, nativeRoot, interactionType);
                return gateOnly ? false : !failOnBlocked;
            }

            PlayerRef playerRef = InteractionCtx.player(ctx, casterRef);
            // A gate-only request carries no victim, since the full request shape is the only one
            // with victim, observer and XP settings.
            Ref<EntityStore> victimRef = gateOnly ? null : resolveVictimRef(ctx);
            List<AbilityModifier> extra = collectExtraModifiers(store, casterRef);

            // The returned list may be the immutable List.of() when Modifiers is absent.
            // buildRequest only reads it.
            CastRequest request = buildRequest(abilityId, extra, victimRef, gateOnly);
            ActiveAbilityService svc = ActiveAbilityService.getInstance();
            // skills may be null here, for example when an Ability is authored directly.
            // tryActivate receives it as it is.
            AbilityResult result = svc.tryActivate(store, casterRef, skills, request);

            // A refused cast hands the press to the key's own move when Fallback is on.
            if (!result.isSuccess()) {
                String detail = result.getErrorDetail();
                // For non-player casters the UUID is logged instead. String.valueOf turns a null
                // UUID into "null" rather than throwing.
                String casterIdentity = playerRef != null ? playerRef.getUsername() : String.valueOf(casterUuid);
                SafeLog.fine("MmoCastAbility '%s' refused for %s: %s%s", abilityId, casterIdentity,
                        result.getStatus(), detail != null ? " (" + detail + ")" : "");
                // Fallback fires on a refused cast, but the node's return value still depends only
                // on GateOnly and FailOnBlocked.
                fallBackToNativeInput(store, casterRef, nativeRoot, interactionType);
            }

            // Engine-owned result toast, unless Progression.Notify is false.
            boolean notify = progression == null || isTrueOrDefault(progression.notify);
            if (notify && playerRef != null && skills != null) {
                ActiveAbilityService.notifyResult(playerRef, skills, abilityId, result);
            }

            // A gate-only node reports exactly the gate verdict; a normal node fails on refusal only
            // under FailOnBlocked.
            return result.isSuccess() || !gateOnly && !failOnBlocked;
        });
    }

    /** Whether the native move may take the press before the cast (see the {@code Defer} doc). */
    private boolean deferToNativeInput() {
        return nativeInput != null && Boolean.TRUE.equals(nativeInput.defer);
    }

    /** Whether a press that casts nothing hands the swing to the key's own move (see {@code Fallback}). */
    private boolean fallsBackToNativeInput() {
        return nativeInput != null && Boolean.TRUE.equals(nativeInput.fallback);
    }

    /**
     * The native move this node displaces on the key: the held item's interactions, the cast root of
     * a rune attached to the held item, or the unarmed interactions for an empty hand.
     */
    @Nullable
    private DisplacedRoot displacedNativeRoot(@Nonnull InteractionContext ctx,
                                              @Nonnull InteractionType interactionType) {
        Item original = ctx.getOriginalItemType();
        // Cast root of a rune ability attached to the held item, if any.
        String runeCastRoot = original != null && original.getAbility() instanceof CoreItemAbility rune
                ? rune.getCastRootId() : null;
        // An empty hand uses the unarmed interactions.
        return DisplacedRoot.of(ctx.getHeldItemSectionId(), original != null ? original.getInteractions() : null,
                runeCastRoot, original == null ? unarmedInteractions() : null, InteractionCtx.isCarryingBlock(ctx),
                interactionType);
    }

    /** The interactions of the "Empty" unarmed asset. */
    @Nullable
    private static Map<InteractionType, String> unarmedInteractions() {
        // A missing asset gives null interactions.
        UnarmedInteractions unarmed = UnarmedInteractions.getAssetMap().getAsset("Empty");
        return unarmed != null ? unarmed.getInteractions() : null;
    }

    /** Fires the native move when Fallback is on and there is a native root to fire. */
    private void fallBackToNativeInput(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> casterRef,
                                       @Nullable DisplacedRoot nativeRoot, @Nonnull InteractionType interactionType) {
        // A gate-only node has a null root, so fallback never fires for it.
        if (nativeRoot != null && fallsBackToNativeInput()) {
            fireNativeInput(store, casterRef, nativeRoot.rootId(), interactionType);
        }
    }

    private void fireNativeInput(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> casterRef,
                                 @Nonnull String nativeRoot, @Nonnull InteractionType interactionType) {
        // Every native firing goes through this single call, whether it comes from defer or from
        // fallback.
        NativeChainFire.fire(store, casterRef, nativeRoot, interactionType, null, true);
    }

    /** The caster ref: the interaction target when {@code Caster.From == InteractionTarget}, else the owner. */
    @Nullable
    private Ref<EntityStore> resolveCasterRef(@Nonnull InteractionContext ctx) {
        String from = caster != null ? caster.from : null;
        // The match ignores case. Any other value, including a misspelling or absence, falls back
        // to the owner.
        if ("InteractionTarget".equalsIgnoreCase(from)) {
            return InteractionCtx.target(ctx);
        }
        return InteractionCtx.owner(ctx);
    }

    /** The victim ref, or null unless {@code Victim.From == InteractionTarget}. */
    @Nullable
    private Ref<EntityStore> resolveVictimRef(@Nonnull InteractionContext ctx) {
        String from = victim != null ? victim.from : null;
        // Only InteractionTarget sets a victim. Any other value leaves the victim unset.
        if ("InteractionTarget".equalsIgnoreCase(from)) {
            return InteractionCtx.target(ctx);
        }
        return null;
    }

    /**
     * Resolve the cast ability id by precedence: direct {@code Ability} -> {@code Slot} (via
     * {@link SkillComponent#getAbilityForSlot}) -> {@code Trigger} (via the caster's slot bound to
     * that input).
     */
    @Nullable
    private String resolveAbilityId(@Nullable SkillComponent skills) {
        // Ability wins over Slot, and Slot wins over Trigger. A blank string counts as not
        // authored, so the next address is tried.
        if (ability != null && !ability.isBlank()) {
            return ability;
        }
        if (slot != null && !slot.isBlank()) {
            // A Slot or Trigger needs the caster's SkillComponent. Without one, nothing is
            // resolved and no warning is logged.
            if (skills == null) return null;
            MmoSlot mmoSlot = parseSlot(slot);
            if (mmoSlot == null) {
                SafeLog.warn("MmoCastAbility: unrecognized Slot '" + slot + "'");
                return null;
            }
            return skills.getAbilityForSlot(mmoSlot);
        }
        if (trigger != null && !trigger.isBlank()) {
            if (skills == null) return null;
            TriggerKey key = parseTrigger(trigger);
            if (key == null) {
                SafeLog.warn("MmoCastAbility: unrecognized Trigger '" + trigger + "'");
                return null;
            }
            // Stance keys outside the MMO stance resolve to nothing. The caller then treats the
            // press as "nothing bound".
            if (!KeyOwnership.casts(key, AbilityStance.of(skills))) {
                return null; // a stance key outside the MMO stance casts nothing
            }
            MmoSlot mmoSlot = skills.getSlotForInput(key);
            return mmoSlot == null ? null : skills.getAbilityForSlot(mmoSlot);
        }
        SafeLog.warn("MmoCastAbility: none of Ability/Slot/Trigger authored on this node");
        return null;
    }

    /** The node's Trigger key, only when neither Ability nor Slot is authored. */
    @Nullable
    private TriggerKey nodeTrigger() {
        // This applies the same precedence as resolveAbilityId, so a Trigger that is shadowed by
        // Ability or Slot never flips the stance.
        if ((ability != null && !ability.isBlank()) || (slot != null && !slot.isBlank())) {
            return null;
        }
        return trigger == null || trigger.isBlank() ? null : parseTrigger(trigger);
    }

    @Nullable
    private static MmoSlot parseSlot(@Nonnull String raw) {
        try {
            // Parsing trims the value and ignores case by using the ROOT locale. An unknown name
            // returns null instead of throwing.
            return MmoSlot.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nullable
    private static TriggerKey parseTrigger(@Nonnull String raw) {
        TriggerKey.Type type;
        try {
            // Trigger names are matched case-insensitively against the enum constants. An
            // unrecognized name returns null, and the caller logs a warning for it.
            type = TriggerKey.Type.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
        return TriggerKey.of(type);
    }

    /**
     * Check and stamp the local rate limit; returns true when the caster is off cooldown or there is
     * no local limit. Stores an absolute expiry per caster.
     */
    private boolean checkAndStampLocalCooldown(@Nullable UUID casterUuid) {
        Long ms = cooldown != null ? cooldown.localMs : null;
        // The limiter is off for LocalMs null, zero or negative, and when no caster UUID can be
        // resolved.
        if (ms == null || ms <= 0 || casterUuid == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        // get followed by put is not atomic. Two concurrent presses from the same caster can both
        // pass.
        Long readyAt = localCooldowns.get(casterUuid);
        if (readyAt != null && readyAt > now) {
            return false;
        }
        // Expiry is absolute wall-clock time. With LocalMs 500 and a press at t=1000, the next
        // press is allowed from t=1500 onward, because readyAt > now is strict. Entries are never
        // removed, so the map holds one entry per caster that has ever been stamped.
        localCooldowns.put(casterUuid, now + ms);
        return true;
    }

    // -------------------------------------------------------------------
    // Modifier collection
    // -------------------------------------------------------------------

    @Nonnull
    private List<AbilityModifier> collectExtraModifiers(@Nonnull Store<EntityStore> store,
                                                        @Nonnull Ref<EntityStore> casterRef) {
        if (modifiers == null) {
            return List.of();
        }
        List<AbilityModifier> extra = new ArrayList<>();
        if (isTrue(modifiers.fromStack)) {
            extra.addAll(GearAbilityModSource.collectFor(store, casterRef));
        }
        if (modifiers.inline != null) {
            for (BsonDocument doc : modifiers.inline) {
                if (doc == null) continue;
                try {
                    // Each BSON document is written out as relaxed extended JSON and then re-read
                    // by Gson, because AbilityModifierJson parses Gson objects. Null array entries
                    // are skipped.
                    JsonObject json = JsonParser.parseString(doc.toJson(RELAXED_JSON)).getAsJsonObject();
                    AbilityModifier m = AbilityModifierJson.parse(json);
                    if (m != null) extra.add(m);
                } catch (Throwable t) {
                    // A bad inline mod never crashes the cast, but it warns.
                    SafeLog.warn("MmoCastAbility: an Inline modifier failed to parse: " + t.getMessage());
                }
            }
        }
        return extra;
    }

    /** Build the {@link CastRequest} from the knobs, defaulting every gate flag to fire. */
    @Nonnull
    private CastRequest buildRequest(@Nonnull String abilityId,
                                     @Nonnull List<AbilityModifier> extra,
                                     @Nullable Ref<EntityStore> victimRef,
                                     boolean gateOnly) {
        // The gate flags are shared by both request shapes, so compute them once.
        GateFlags f = resolveGateFlags();
        boolean notify = progression == null || isTrueOrDefault(progression.notify);
        // Player mods apply unless explicitly opted out; any extra modifiers also turn the player pass on.
        boolean fromPlayer = modifiers == null || isTrueOrDefault(modifiers.fromPlayer);
        // Any extra modifier, from the stack or inline, forces the player modifier pass on, even
        // when FromPlayer is explicitly false.
        boolean applyPlayerModifiers = fromPlayer || !extra.isEmpty();

        if (gateOnly) {
            return CastRequest.gateOnly(abilityId,
                    f.requireUnlock, f.requireClass, f.payCost, f.checkConditions, f.useAbilityPool,
                    extra, applyPlayerModifiers, notify);
        }

        // Observer/XP/victim settings only exist on the full request shape.
        boolean fireObservers = progression == null || isTrueOrDefault(progression.fireObservers);
        boolean awardXp = progression == null || isTrueOrDefault(progression.awardXp);
        return new CastRequest(
                abilityId,
                f.requireUnlock, f.requireClass, f.payCost, f.checkConditions, f.useAbilityPool,
                fireObservers, awardXp, notify,
                applyPlayerModifiers,
                extra,
                victimRef,
                null,
                false,
                false);
    }

    /** Gate flags shared by both request shapes, computed once per {@link #buildRequest} call. */
    private record GateFlags(boolean requireUnlock, boolean requireClass, boolean payCost,
                             boolean checkConditions, boolean useAbilityPool) {}

    /** The gate/cost/cooldown-pool flags shared by the full and the gate-only {@link CastRequest}. */
    @Nonnull
    private GateFlags resolveGateFlags() {
        // An absent Gates object, or any absent flag within it, defaults to running that gate.
        boolean requireUnlock = gates == null || isTrueOrDefault(gates.requireUnlock);
        boolean requireClass = gates == null || isTrueOrDefault(gates.requireClass);
        boolean payCost = gates == null || isTrueOrDefault(gates.payCost);
        boolean checkConditions = gates == null || isTrueOrDefault(gates.checkConditions);
        // The cooldown pool is used by default, and only an explicit false opts out of it.
        boolean useAbilityPool = cooldown == null || isTrueOrDefault(cooldown.useAbilityPool);
        return new GateFlags(requireUnlock, requireClass, payCost, checkConditions, useAbilityPool);
    }

    // -------------------------------------------------------------------
    // Engine knobs
    // -------------------------------------------------------------------

    public boolean isGateOnly() {
        return chain != null && Boolean.TRUE.equals(chain.gateOnly);
    }

    /**
     * The node's cast address key ({@code ability:/slot:/trigger:}) used by
     * {@link #danglingGateKeys(ChainWalk)}; {@code null} when the node authors no address.
     */
    @Nullable
    private String castKey() {
        if (ability != null && !ability.isBlank()) {
            // Ability ids are lowercased, while slot and trigger names are uppercased. Two nodes
            // that differ only in letter case therefore get the same key. The prefix keeps an
            // ability named like a slot from colliding with that slot.
            return "ability:" + ability.toLowerCase(Locale.ROOT);
        }
        if (slot != null && !slot.isBlank()) {
            return "slot:" + slot.toUpperCase(Locale.ROOT);
        }
        if (trigger != null && !trigger.isBlank()) {
            return "trigger:" + trigger.toUpperCase(Locale.ROOT);
        }
        return null;
    }

    /**
     * A (cast-address key, {@code Chain.GateOnly}) pair, the engine-free input to
     * {@link GateEntry#danglingGateKeys(List)}.
     *
     * @param key the node's cast address key; never {@code null}.
     */
    public record GateEntry(@Nonnull String key, boolean gateOnly) {

        /**
         * The keys that appear on a {@code Chain.GateOnly} node but on no real cast node.
         * Order-preserving and deduplicated.
         */
        @Nonnull
        public static List<String> danglingGateKeys(@Nonnull List<GateEntry> entries) {
            LinkedHashSet<String> gateOnlyKeys = new LinkedHashSet<>();
            LinkedHashSet<String> realCastKeys = new LinkedHashSet<>();
            for (GateEntry e : entries) {
                // A key that appears on both a gate-only node and a real node is not dangling, no
                // matter what order the nodes come in.
                if (e.gateOnly()) {
                    gateOnlyKeys.add(e.key());
                } else {
                    realCastKeys.add(e.key());
                }
            }
            List<String> dangling = new ArrayList<>();
            // LinkedHashSet keeps first-seen order and removes duplicates. For example, gate keys
            // [a, b, a] with real keys [b] give [a].
            for (String key : gateOnlyKeys) {
                if (!realCastKeys.contains(key)) {
                    dangling.add(key); // a gate whose address has no real cast in this chain.
                }
            }
            return dangling;
        }
    }

    /**
     * Collects the {@link MmoCastAbilityInteraction} nodes of the walked chain and returns the
     * gate-only keys with no real cast, via {@link GateEntry#danglingGateKeys(List)}.
     */
    @Nonnull
    public static List<String> danglingGateKeys(@Nonnull ChainWalk walk) {
        List<MmoCastAbilityInteraction> nodes = walk.nodesOfType(MmoCastAbilityInteraction.class);
        List<GateEntry> entries = new ArrayList<>();
        for (MmoCastAbilityInteraction node : nodes) {
            String key = node.castKey();
            // Nodes with no address are left out, because there is no key that a cast could match.
            if (key != null) {
                entries.add(new GateEntry(key, node.isGateOnly()));
            }
        }
        return GateEntry.danglingGateKeys(entries);
    }

    /** Absent Boolean == default-on. */
    private static boolean isTrueOrDefault(@Nullable Boolean b) {
        // An absent Boolean counts as true. Only an explicit false turns the feature off.
        return b == null || b;
    }

    /** Explicit-only check for the opt-in knobs. */
    private static boolean isTrue(@Nullable Boolean b) {
        // An absent Boolean counts as false. This is used for knobs that have to be turned on
        // explicitly, such as FromStack.
        return Boolean.TRUE.equals(b);
    }

    // =======================================================================
    // Tunable sub-objects.
    // =======================================================================

    /** Which engine activation gates run - all default-FIRE (absent knob == true). */
    public static final class Gates {
        @Nullable protected Boolean requireUnlock;
        @Nullable protected Boolean requireClass;
        @Nullable protected Boolean payCost;
        @Nullable protected Boolean checkConditions;

        private static final class Holder {
            static final BuilderCodec<Gates> CODEC =
                    BuilderCodec.builder(Gates.class, Gates::new)
                            .appendInherited(new KeyedCodec<>("RequireUnlock", Codec.BOOLEAN),
                                    (o, v) -> o.requireUnlock = v, o -> o.requireUnlock, (o, p) -> o.requireUnlock = p.requireUnlock)
                            .add()
                            .appendInherited(new KeyedCodec<>("RequireClass", Codec.BOOLEAN),
                                    (o, v) -> o.requireClass = v, o -> o.requireClass, (o, p) -> o.requireClass = p.requireClass)
                            .add()
                            .appendInherited(new KeyedCodec<>("PayCost", Codec.BOOLEAN),
                                    (o, v) -> o.payCost = v, o -> o.payCost, (o, p) -> o.payCost = p.payCost)
                            .add()
                            .appendInherited(new KeyedCodec<>("CheckConditions", Codec.BOOLEAN),
                                    (o, v) -> o.checkConditions = v, o -> o.checkConditions, (o, p) -> o.checkConditions = p.checkConditions)
                            .add()
                            .build();
        }

        @Nonnull
        static BuilderCodec<Gates> getCODEC() {
            return Holder.CODEC;
        }
    }

    /**
     * {@code UseAbilityPool} is forwarded to the {@link CastRequest} (default true); {@code LocalMs} is a
     * per-caster rate limit kept on this node and checked before the engine.
     */
    public static final class Cooldown {
        @Nullable protected Boolean useAbilityPool;
        /**
         * LocalMs is in milliseconds, and values of zero or below turn the limiter off.
         */
        @Nullable protected Long localMs;

        private static final class Holder {
            static final BuilderCodec<Cooldown> CODEC =
                    BuilderCodec.builder(Cooldown.class, Cooldown::new)
                            .appendInherited(new KeyedCodec<>("UseAbilityPool", Codec.BOOLEAN),
                                    (o, v) -> o.useAbilityPool = v, o -> o.useAbilityPool, (o, p) -> o.useAbilityPool = p.useAbilityPool)
                            .add()
                            .appendInherited(new KeyedCodec<>("LocalMs", Codec.LONG),
                                    (o, v) -> o.localMs = v, o -> o.localMs, (o, p) -> o.localMs = p.localMs)
                            .add()
                            .build();
        }

        @Nonnull
        static BuilderCodec<Cooldown> getCODEC() {
            return Holder.CODEC;
        }
    }

    /** Which {@link Ref} is the caster. */
    public static final class Caster {
        /**
         * Matched case-insensitively. Any value other than InteractionTarget resolves to the
         * owner.
         */
        @Nullable protected String from; // "Owner" (default) | "InteractionTarget"

        private static final class Holder {
            static final BuilderCodec<Caster> CODEC =
                    BuilderCodec.builder(Caster.class, Caster::new)
                            .appendInherited(new KeyedCodec<>("From", Codec.STRING),
                                    (o, v) -> o.from = v, o -> o.from, (o, p) -> o.from = p.from)
                            .add()
                            .build();
        }

        @Nonnull
        static BuilderCodec<Caster> getCODEC() {
            return Holder.CODEC;
        }
    }

    /** Which {@link Ref} is the victim. */
    public static final class Victim {
        /**
         * Any value other than InteractionTarget, matched case-insensitively, leaves the victim
         * unset.
         */
        @Nullable protected String from; // "InteractionTarget" to set; absent == never set

        private static final class Holder {
            static final BuilderCodec<Victim> CODEC =
                    BuilderCodec.builder(Victim.class, Victim::new)
                            .appendInherited(new KeyedCodec<>("From", Codec.STRING),
                                    (o, v) -> o.from = v, o -> o.from, (o, p) -> o.from = p.from)
                            .add()
                            .build();
        }

        @Nonnull
        static BuilderCodec<Victim> getCODEC() {
            return Holder.CODEC;
        }
    }

    /** Ability-modifier injection. */
    public static final class Modifiers {
        @Nullable protected Boolean fromPlayer; // default true
        @Nullable protected Boolean fromStack;  // default false
        @Nullable
        protected BsonDocument[] inline;

        private static final class Holder {
            static final BuilderCodec<Modifiers> CODEC =
                    BuilderCodec.builder(Modifiers.class, Modifiers::new)
                            .appendInherited(new KeyedCodec<>("FromPlayer", Codec.BOOLEAN),
                                    (o, v) -> o.fromPlayer = v, o -> o.fromPlayer, (o, p) -> o.fromPlayer = p.fromPlayer)
                            .add()
                            .appendInherited(new KeyedCodec<>("FromStack", Codec.BOOLEAN),
                                    (o, v) -> o.fromStack = v, o -> o.fromStack, (o, p) -> o.fromStack = p.fromStack)
                            .add()
                            .appendInherited(new KeyedCodec<>("Inline", OpaqueDocumentCodec.ARRAY),
                                    (o, v) -> o.inline = v, o -> o.inline, (o, p) -> o.inline = p.inline)
                            .add()
                            .build();
        }

        @Nonnull
        static BuilderCodec<Modifiers> getCODEC() {
            return Holder.CODEC;
        }
    }

    /** Engine-owned progression fan-out + the result toast. */
    public static final class Progression {
        @Nullable protected Boolean fireObservers; // default true
        @Nullable protected Boolean awardXp;       // default true
        @Nullable protected Boolean notify;        // default true

        private static final class Holder {
            static final BuilderCodec<Progression> CODEC =
                    BuilderCodec.builder(Progression.class, Progression::new)
                            .appendInherited(new KeyedCodec<>("FireObservers", Codec.BOOLEAN),
                                    (o, v) -> o.fireObservers = v, o -> o.fireObservers, (o, p) -> o.fireObservers = p.fireObservers)
                            .add()
                            .appendInherited(new KeyedCodec<>("AwardXp", Codec.BOOLEAN),
                                    (o, v) -> o.awardXp = v, o -> o.awardXp, (o, p) -> o.awardXp = p.awardXp)
                            .add()
                            .appendInherited(new KeyedCodec<>("Notify", Codec.BOOLEAN),
                                    (o, v) -> o.notify = v, o -> o.notify, (o, p) -> o.notify = p.notify)
                            .add()
                            .build();
        }

        @Nonnull
        static BuilderCodec<Progression> getCODEC() {
            return Holder.CODEC;
        }
    }

    /**
     * Outcome -> {@code Finished}/{@code Failed}. {@code FailOnBlocked} ends the node {@code Failed} when
     * a press does not cast; {@code GateOnly} checks the gates only and reports their verdict,
     * overriding {@code FailOnBlocked}.
     */
    public static final class Chain {
        /**
         * This flag is ignored when GateOnly is true. See the return in firstRun.
         */
        @Nullable protected Boolean failOnBlocked; // default false
        @Nullable protected Boolean gateOnly; // default false

        private static final class Holder {
            static final BuilderCodec<Chain> CODEC =
                    BuilderCodec.builder(Chain.class, Chain::new)
                            .appendInherited(new KeyedCodec<>("FailOnBlocked", Codec.BOOLEAN),
                                    (o, v) -> o.failOnBlocked = v, o -> o.failOnBlocked, (o, p) -> o.failOnBlocked = p.failOnBlocked)
                            .add()
                            .appendInherited(new KeyedCodec<>("GateOnly", Codec.BOOLEAN),
                                    (o, v) -> o.gateOnly = v, o -> o.gateOnly, (o, p) -> o.gateOnly = p.gateOnly)
                            .documentation("Checks the full gate ladder (unlock/class/cooldown/cost/cast-"
                                    + "conditions per this node's own Gates/Cooldown knobs) but fires/consumes/"
                                    + "stamps NOTHING - a pure predicate. Failed on any refusal, Finished on "
                                    + "pass, unconditionally (FailOnBlocked is ignored when this is true). "
                                    + "Pairs with a real (non-GateOnly) MmoCastAbility node placed AFTER a "
                                    + "native consume/Charging hold: gate BEFORE the hold so a doomed cast "
                                    + "never starts it, cast for real AFTER the hold so a damage-interrupt "
                                    + "refunds cleanly and never produces a free cast.")
                            .add()
                            .build();
        }

        @Nonnull
        static BuilderCodec<Chain> getCODEC() {
            return Holder.CODEC;
        }
    }

    /** How a press shares the key with its native move. */
    public static final class NativeInput {
        @Nullable protected Boolean defer;
        @Nullable protected Boolean fallback;

        private static final class Holder {
            static final BuilderCodec<NativeInput> CODEC =
                    BuilderCodec.builder(NativeInput.class, NativeInput::new)
                            .appendInherited(new KeyedCodec<>("Defer", Codec.BOOLEAN),
                                    (o, v) -> o.defer = v, o -> o.defer, (o, p) -> o.defer = p.defer)
                            .documentation("Let the key's native move win the press whenever its own "
                                    + "chain opens with a stat cost it can currently pay: a held item's full "
                                    + "signature bar, a magazine with room to reload. The native move is what the key does without the "
                                    + "player's claim: the held item's own interaction, or the unarmed move "
                                    + "for an empty hand. A rune slotted "
                                    + "on E or R never wins a press this way, only through Fallback. The cast "
                                    + "is then skipped entirely: no cooldown spent and no refusal message. A move whose chain spends nothing (gated only on "
                                    + "durability, or on nothing at all) is never ready in this sense and never wins the key this way, because "
                                    + "it would win every press forever.")
                            .add()
                            .appendInherited(new KeyedCodec<>("Fallback", Codec.BOOLEAN),
                                    (o, v) -> o.fallback = v, o -> o.fallback, (o, p) -> o.fallback = p.fallback)
                            .documentation("Hand the press to the key's native move whenever the cast "
                                    + "does not happen: a lost Chance roll, nothing bound for this key and crouch state, a stance key outside "
                                    + "the MMO stance, still on this node's rate limit, or refused by a gate. "
                                    + "The native move is the held item's own interaction, the unarmed move for an empty hand, or on E and R "
                                    + "with an item in hand the cast of the rune slotted for that key. That move "
                                    + "re-checks its own conditions, so a press that reaches it with nothing "
                                    + "available plays its own failure feedback rather than nothing at all.")
                            .add()
                            .build();
        }

        @Nonnull
        static BuilderCodec<NativeInput> getCODEC() {
            return Holder.CODEC;
        }
    }
}
