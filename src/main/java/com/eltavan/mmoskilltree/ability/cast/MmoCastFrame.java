package com.eltavan.mmoskilltree.ability.cast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.interaction.param.CastScope;
import com.eltavan.common.interaction.param.CastScopes;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.ability.util.AbilityCostUtil;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The payload of a {@link CastScope}: the per-cast state (caster, player,
 * skills, param fold table, splices, request, charged costs) captured once
 * when the scope is built.
 *
 * <p>The scope's {@code scopeId()} is the ability id; the {@code casterId} is the
 * caster uuid. {@link #attribution} is the attribution handle
 * ({@code AbilityDamageOrigin.Payload}) carried as a plain {@code Object}.</p>
 */
public final class MmoCastFrame {

    @Nonnull
    private final String abilityId;
    @Nonnull
    private final Store<EntityStore> store;
    @Nonnull
    private final Ref<EntityStore> caster;
    @Nullable
    private final UUID casterUuid;
    @Nullable
    private final PlayerRef playerRef;
    @Nullable
    private final SkillComponent skills;
    @Nonnull
    private final ParamFoldTable foldTable;
    @Nullable
    private final Object attribution;
    @Nonnull
    private final Map<String, List<String>> splices;
    @Nonnull
    private final CastRequest request;
    @Nullable
    private final String costStat;
    private final int costAmount;
    @Nonnull
    private final List<EffectiveAbility.SecondaryCost> secondaryCosts;
    /**
     * One-shot commit marker. Set by {@link #markCommitted} or by
     * {@link #failCast}; {@link #failCast} no-ops once set.
     */
    private final AtomicBoolean committed = new AtomicBoolean(false);

    private MmoCastFrame(@Nonnull Builder b) {
        this.abilityId = b.abilityId;
        this.store = b.store;
        this.caster = b.caster;
        // Without an explicit uuid, the key falls back to the UUIDComponent only, with no
        // PlayerRef fallback, so it can be null.
        this.casterUuid = b.casterUuid != null
                ? b.casterUuid : CasterContext.entityUuid(b.store, b.caster);
        this.playerRef = b.playerRef;
        this.skills = b.skills;
        this.foldTable = b.foldTable != null ? b.foldTable : ParamFoldTable.empty();
        this.attribution = b.attribution;
        // The splices map is shallow-copied; Map.copyOf throws on null keys or values, and the
        // inner lists are shared.
        this.splices = b.splices != null ? Map.copyOf(b.splices) : Map.of();
        // An omitted request means the fully gated defaults, so notifyResult is then true.
        this.request = b.request != null ? b.request : CastRequest.defaults(b.abilityId);
        this.costStat = b.costStat;
        // A negative charged cost is stored as 0, which skips the primary refund.
        this.costAmount = Math.max(0, b.costAmount);
        this.secondaryCosts = b.secondaryCosts != null
                ? List.copyOf(b.secondaryCosts) : Collections.emptyList();
    }

    @Nonnull
    public static Builder builder(@Nonnull String abilityId,
            @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> caster) {
        return new Builder(abilityId, store, caster);
    }

    /** The {@link CastScope} scopeId: the ability id. */
    @Nonnull
    public String scopeId() {
        return abilityId;
    }

    @Nonnull
    public Ref<EntityStore> caster() {
        return caster;
    }

    @Nonnull
    public Store<EntityStore> store() {
        return store;
    }

    @Nullable
    public PlayerRef playerRef() {
        return playerRef;
    }

    @Nullable
    public SkillComponent skills() {
        return skills;
    }

    /** Fold a numeric baseline over this cast's param fold table. */
    public double fold(@Nullable String[] paramKeys, double base) {
        return foldTable.fold(paramKeys, base);
    }

    /** The attribution handle ({@code AbilityDamageOrigin.Payload}), opaque here. */
    @Nullable
    public Object attribution() {
        return attribution;
    }

    /** The splices registered at {@code anchor} (empty when none). */
    @Nonnull
    public List<String> splicesFor(@Nonnull String anchor) {
        return splices.getOrDefault(anchor, List.of());
    }

    /** The provoking hit's victim, from the request. */
    @Nullable
    public Ref<EntityStore> victim() {
        return request.victim();
    }

    /** The consumed ability id from the request, or null. */
    @Nullable
    public String consumedAbilityId() {
        return request.consumedAbilityId();
    }

    /** Whether the provoking hit was a finisher. */
    public boolean finisher() {
        return request.finisher();
    }

    /** The {@link CastRequest} this frame was built with. */
    @Nonnull
    public CastRequest request() {
        return request;
    }

    /**
     * The commit-failure refund. Restores the primary cost and each secondary
     * stat cost, clears the ability's cooldown, and sends a condition-failed
     * result when the request asks for notification. Idempotent via
     * {@link #committed}: a second call, or a call after {@link #markCommitted},
     * is a no-op. A failing refund step is logged.
     */
    public void failCast(@Nonnull String reason) {
        // The check and the final set are separate steps, not one compare-and-set, so two
        // concurrent callers could both refund.
        if (committed.get()) return;
        try {
            // A primary refund happens only when a stat was recorded and a positive amount was
            // charged.
            if (costStat != null && costAmount > 0) {
                AbilityCostUtil.restore(store, caster, costStat, costAmount);
            }
            for (EffectiveAbility.SecondaryCost sec : secondaryCosts) {
                AbilityCostUtil.restore(store, caster, sec.stat, sec.amount);
            }
            // An identity frame has an empty ability id, so it never clears a cooldown.
            if (skills != null && !abilityId.isEmpty()) {
                skills.clearCooldown(abilityId);
            }
            if (playerRef != null && skills != null && request.notifyResult()) {
                ActiveAbilityService.notifyResult(playerRef, skills, abilityId,
                        AbilityResult.conditionFailed(reason));
            }
        } catch (Throwable t) {
            SafeLog.warn("MmoCastFrame.failCast('" + abilityId + "', '" + reason
                    + "') refund step failed: " + t.getMessage());
        } finally {
            // The frame is marked done even when the refund threw, so the refund is never retried.
            committed.set(true);
        }
    }

    /** Marks the cast committed, so a later {@link #failCast} does nothing. */
    public void markCommitted() {
        committed.set(true);
    }

    /** Whether the cast has been committed or failed. */
    public boolean isCommitted() {
        return committed.get();
    }

    /**
     * Build the {@link CastScope} descriptor carrying this frame: {@code scopeId} =
     * ability id, {@code casterId} = caster uuid, payload = this frame.
     */
    @Nonnull
    public CastScope toScope() {
        return CastScope.builder()
                .scopeId(abilityId)
                .casterId(casterUuid)
                .payload(this)
                .build();
    }

    // ===== Transport helpers =====

    /** A minimal frame with an empty ability id and default state. */
    @Nonnull
    public static MmoCastFrame identity(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> caster) {
        // An identity frame has no player, skills or costs and uses the default request, so
        // failCast on it only marks it committed.
        return builder("", store, caster).build();
    }

    /**
     * The frame carried by the context's cast scope, or an {@link #identity identity}
     * frame for {@code caster} when the context has no scope carrying a frame.
     */
    @Nonnull
    public static MmoCastFrame readOrIdentity(@Nullable InteractionContext ctx, @Nonnull Ref<EntityStore> caster) {
        CastScope scope = CastScopes.read(ctx);
        if (scope != null && scope.payload() instanceof MmoCastFrame frame) {
            return frame;
        }
        // The identity frame uses the caster ref's own store, not a store taken from ctx.
        return identity(caster.getStore(), caster);
    }

    @Override
    @Nonnull
    public String toString() {
        return "MmoCastFrame{abilityId='" + abilityId + "', committed=" + committed.get() + "}";
    }

    /** Fluent builder; unset fields fall back to defaults in the frame constructor. */
    public static final class Builder {
        @Nonnull
        private final String abilityId;
        @Nonnull
        private final Store<EntityStore> store;
        @Nonnull
        private final Ref<EntityStore> caster;
        @Nullable
        private UUID casterUuid;
        @Nullable
        private PlayerRef playerRef;
        @Nullable
        private SkillComponent skills;
        @Nullable
        private ParamFoldTable foldTable;
        @Nullable
        private Object attribution;
        @Nullable
        private Map<String, List<String>> splices;
        @Nullable
        private CastRequest request;
        @Nullable
        private String costStat;
        private int costAmount;
        @Nullable
        private List<EffectiveAbility.SecondaryCost> secondaryCosts;

        private Builder(@Nonnull String abilityId, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> caster) {
            this.abilityId = abilityId;
            this.store = store;
            this.caster = caster;
        }

        @Nonnull
        public Builder casterUuid(@Nullable UUID v) { this.casterUuid = v; return this; }

        @Nonnull
        public Builder playerRef(@Nullable PlayerRef v) { this.playerRef = v; return this; }

        @Nonnull
        public Builder skills(@Nullable SkillComponent v) { this.skills = v; return this; }

        @Nonnull
        public Builder foldTable(@Nullable ParamFoldTable v) { this.foldTable = v; return this; }

        @Nonnull
        public Builder attribution(@Nullable Object v) { this.attribution = v; return this; }

        @Nonnull
        public Builder splices(@Nullable Map<String, List<String>> v) { this.splices = v; return this; }

        @Nonnull
        public Builder request(@Nullable CastRequest v) { this.request = v; return this; }

        @Nonnull
        public Builder costStat(@Nullable String v) { this.costStat = v; return this; }

        @Nonnull
        public Builder costAmount(int v) { this.costAmount = v; return this; }

        @Nonnull
        public Builder secondaryCosts(@Nullable List<EffectiveAbility.SecondaryCost> v) {
            this.secondaryCosts = v; return this;
        }

        @Nonnull
        public MmoCastFrame build() {
            return new MmoCastFrame(this);
        }
    }
}
