package com.eltavan.mmoskilltree.ability.effect;

import com.hypixel.hytale.builtin.deployables.config.DeployableAoeConfig;
import com.hypixel.hytale.builtin.deployables.config.DeployableConfig;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An ability-schooled variant of Hytale's {@link DeployableAoeConfig} under a
 * dedicated {@code "MmoAoe"} type id, so an ability that places a damaging zone
 * gets its ticks <b>credited to the ability's owning skills</b>.
 *
 * <p>Each tick's per-target damage is re-dispatched by {@link #attackTarget}
 * under the zone's {@link Attribution}, activated as an
 * {@link AbilityDamageOrigin.Payload} (ability id + XpRouting).
 */
public class SchooledDeployableAoeConfig extends DeployableAoeConfig {

    public static final String TYPE_ID = "MmoAoe";

    @Nonnull
    public static final BuilderCodec<SchooledDeployableAoeConfig> CODEC = BuilderCodec
            .builder(
                    SchooledDeployableAoeConfig.class,
                    SchooledDeployableAoeConfig::new,
                    DeployableAoeConfig.CODEC
            )
            .appendInherited(
                    new KeyedCodec<>("Attribution", Attribution.CODEC, false),
                    (o, v) -> o.attribution = v,
                    o -> o.attribution,
                    (o, p) -> o.attribution = p.attribution)
            .documentation("Optional XP-attribution override for this zone's ticks. " +
                    "Omit it: the owning ability's id and XpRouting are stamped on automatically at catalog fold.")
            .add()
            .build();

    /**
     * Register the codec so {@code "Type": "MmoAoe"} deserializes to this class.
     */
    public static void register() {
        // Registering under the base DeployableConfig codec is what lets a "Type": "MmoAoe" entry
        // resolve here; until this runs, such entries cannot be decoded as this class.
        DeployableConfig.CODEC.register(TYPE_ID, SchooledDeployableAoeConfig.class, CODEC);
    }

    /** Instances come from the codec, not callers. */
    protected SchooledDeployableAoeConfig() {
    }

    /** Nullable -- see {@link Attribution}'s stamping contract. */
    @Nullable
    public Attribution getAttribution() {
        return attribution;
    }

    /**
     * Stamps attribution from the owning ability: a missing or previously
     * stamped attribution is derived from {@code owner}; an author-set
     * attribution passes through untouched.
     */
    public void stampAttribution(@Nonnull AbilityAsset owner) {
        // Safe to call more than once: a stamped attribution is re-derived each time, so a later
        // fold picks up changes to the owner's id or routing, while an author-set one is never
        // overwritten.
        this.attribution = Attribution.resolve(this.attribution, owner);
    }

    /** Null until set by the codec or stamped by the owner. */
    @Nullable
    protected Attribution attribution;

    /**
     * One tick's damage, dispatched under the zone's attribution scope. A null
     * attribution dispatches exactly as vanilla does.
     */
    @Override
    protected void attackTarget(
            @Nonnull Ref<EntityStore> targetRef,
            @Nonnull Ref<EntityStore> ownerRef,
            @Nonnull DamageCause damageCause,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Read the field once so the same attribution is used for the whole dispatch even if it is
        // restamped meanwhile.
        Attribution a = this.attribution;
        // The vanilla damage path runs inside the origin scope, so damage it produces during this
        // call carries the zone's ability id and routing.
        Attribution.dispatchUnder(a, () -> super.attackTarget(targetRef, ownerRef, damageCause, commandBuffer));
    }

    /**
     * XP routing for a zone's ticks: the credited ability id and the skill ids
     * the tick XP routes to or excludes.
     */
    public static final class Attribution {

        /** Ability id credited for this zone's ticks (null or blank = none). */
        @Nullable
        protected String abilityId;

        /** Skill ids the tick XP routes to. */
        @Nullable
        protected String[] xpSkills;

        /** Skill ids filtered out when reached through {@code $HELD}. */
        @Nullable
        protected String[] excludeSkills;

        /**
         * Bookkeeping, not a codec field: true when the instance was derived
         * from an owning ability by {@link #derivedFrom}.
         */
        private boolean stamped;

        /**
         * Each key is optional and inherited from a parent asset; the stamped flag is not a key,
         * so every decoded instance starts unstamped and counts as author-set.
         */
        @Nonnull
        public static final BuilderCodec<Attribution> CODEC = BuilderCodec
                .builder(Attribution.class, Attribution::new)
                .appendInherited(
                        new KeyedCodec<>("AbilityId", Codec.STRING, false),
                        (o, v) -> o.abilityId = v,
                        o -> o.abilityId,
                        (o, p) -> o.abilityId = p.abilityId)
                .documentation("Ability id credited for this zone's ticks.")
                .add()
                .appendInherited(
                        new KeyedCodec<>("XpSkills", Codec.STRING_ARRAY, false),
                        (o, v) -> o.xpSkills = v,
                        o -> o.xpSkills,
                        (o, p) -> o.xpSkills = p.xpSkills)
                .documentation("Skill ids the tick XP routes to (the $HELD token is honored).")
                .add()
                .appendInherited(
                        new KeyedCodec<>("ExcludeSkills", Codec.STRING_ARRAY, false),
                        (o, v) -> o.excludeSkills = v,
                        o -> o.excludeSkills,
                        (o, p) -> o.excludeSkills = p.excludeSkills)
                .documentation("Skill ids filtered out when reached through the $HELD token.")
                .add()
                .build();

        @Nonnull
        public static Attribution of(
                @Nullable String abilityId,
                @Nullable String[] xpSkills,
                @Nullable String[] excludeSkills) {
            // The arrays are stored as given, not copied; the getters and toPayload filter them on
            // read.
            Attribution a = new Attribution();
            a.abilityId = abilityId;
            a.xpSkills = xpSkills;
            a.excludeSkills = excludeSkills;
            return a;
        }

        /**
         * Inherit id AND routing from the owning ability. Returns a STAMPED instance.
         */
        @Nonnull
        public static Attribution derivedFrom(@Nonnull AbilityAsset owner) {
            AbilityAsset.XpRouting routing = owner.getXpRouting();
            Attribution a = of(
                    owner.getId(),
                    routing != null ? routing.getSkills() : null,
                    routing != null ? routing.getExcludeSkills() : null);
            // Marks this as owner-derived so a later resolve replaces it instead of keeping it as
            // an author override.
            a.stamped = true;
            return a;
        }

        /**
         * The fold-time stamping primitive: an unstamped (author-set) instance is
         * kept as is; a missing or already stamped one is derived afresh from
         * {@code owner}.
         */
        @Nonnull
        public static Attribution resolve(@Nullable Attribution current, @Nonnull AbilityAsset owner) {
            // An explicit Attribution block wins even when it is partial, for example only
            // ExcludeSkills set; its missing fields are not filled in from the owner.
            if (current != null && !current.stamped) {
                return current; // author-set attribution outranks the owner's routing
            }
            // Null or stamped input always yields a fresh instance and never mutates the one
            // passed in.
            return derivedFrom(owner);
        }

        public boolean isStamped() {
            return stamped;
        }

        @Nullable
        public String getAbilityId() {
            return abilityId;
        }

        @Nonnull
        public List<String> getXpSkills() {
            return copyOf(xpSkills);
        }

        @Nonnull
        public List<String> getExcludeSkills() {
            return copyOf(excludeSkills);
        }

        /**
         * The origin payload for this attribution. A blank id maps to no id.
         */
        @Nonnull
        public AbilityDamageOrigin.Payload toPayload() {
            // Blank ids such as "" or "  " become null, so the payload never credits an empty
            // ability id.
            String id = (abilityId == null || abilityId.isBlank()) ? null : abilityId;
            return new AbilityDamageOrigin.Payload(copyOf(xpSkills), copyOf(excludeSkills), id);
        }

        /**
         * Run {@code dispatch} under the attribution's origin scope. A null
         * attribution runs it directly, which is vanilla behavior.
         */
        public static void dispatchUnder(@Nullable Attribution attribution, @Nonnull Runnable dispatch) {
            // With no attribution there is no origin scope at all, which keeps zones without
            // attribution identical to the base class.
            if (attribution == null) {
                dispatch.run();
                return;
            }
            AbilityDamageOrigin.runAs(attribution.toPayload(), dispatch);
        }

        @Nonnull
        private static List<String> copyOf(@Nullable String[] values) {
            // Null and empty arrays both yield the shared empty list; null and blank entries are
            // dropped, so ["a", "", null] gives ["a"].
            if (values == null || values.length == 0) {
                return List.of();
            }
            List<String> out = new ArrayList<>(values.length);
            for (String v : values) {
                if (v != null && !v.isBlank()) {
                    out.add(v);
                }
            }
            return Collections.unmodifiableList(out);
        }
    }
}
