/*
 * Defines an instant interaction, built from asset data by a codec, that damages the interaction's
 * target on behalf of its owner and can also damage every other entity within a radius of that
 * target. On first run it reads the cast frame and builds a damage attribution payload. It then
 * adds a flat amount to a held-weapon swing component and multiplies the sum by a stat and
 * skill-level factor. Each hit goes through HitResolver, and authored knockback is applied to each
 * hit that lands. The describe and facts methods build summary text from the same fields, resolved
 * against a ParamFoldTable, without touching world state. The nested WeaponDamage and Scaling
 * types have their own codecs and compute the weapon component and the multiplier.
 */
package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.function.consumer.TriConsumer;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemWeapon;
import com.hypixel.hytale.server.core.asset.type.item.config.damageData.DamageBreakdown;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.knockback.KnockbackComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.selector.Selector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.combat.Knockback;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.HitResolver;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageUtil;
import com.eltavan.mmoskilltree.ability.modifier.HitDamageBonus;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.reward.StatModifierUtil;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Every configured field is nullable, and firstRun gives each null a default. No Amount and no
 * WeaponDamage yields an amount of 0 that is still passed to HitResolver. A null canCrit allows
 * crits, and a null radius keeps the hit single-target.
 */
public final class MmoDamageInteraction extends SimpleInstantInteraction implements MmoDescribable {
    public static final String TYPE_NAME = "MmoDamage";

    /**
     * Holder idiom: the codec is built only when getCODEC first touches Holder, by the JVM's lazy
     * class initialization, and not when the outer class loads.
     */
    private static final class Holder {
        /**
         * The builder extends SimpleInstantInteraction.CODEC, so the base keys decode too. Each
         * key is registered with appendInherited and three lambdas: one sets the field from the
         * decoded value, one reads it back, and one copies the same field from a second instance.
         */
        static final BuilderCodec<MmoDamageInteraction> CODEC = BuilderCodec
                .builder(MmoDamageInteraction.class, MmoDamageInteraction::new, SimpleInstantInteraction.CODEC)
                .appendInherited(
                        new KeyedCodec<>("Amount", MmoNum.getCODEC()),
                        (TriConsumer<MmoDamageInteraction, MmoNum, ExtraInfo>) (i, v, info) -> i.amount = v,
                        (i, info) -> i.amount,
                        (TriConsumer<MmoDamageInteraction, MmoDamageInteraction, ExtraInfo>) (i, p, info) -> i.amount = p.amount)
                .add()
                .appendInherited(
                        new KeyedCodec<>("WeaponDamage", WeaponDamage.getCODEC()),
                        (TriConsumer<MmoDamageInteraction, WeaponDamage, ExtraInfo>) (i, v, info) -> i.weaponDamage = v,
                        (i, info) -> i.weaponDamage,
                        (TriConsumer<MmoDamageInteraction, MmoDamageInteraction, ExtraInfo>) (i, p, info) -> i.weaponDamage = p.weaponDamage)
                .documentation("Optional held-weapon damage source. Present = this hit also deals the caster's "
                        + "own basic-swing damage (so it scales with the weapon they hold); absent = flat "
                        + "Amount only. Sums with Amount when both are authored.")
                .add()
                .appendInherited(
                        new KeyedCodec<>("Radius", MmoNum.getCODEC()),
                        (TriConsumer<MmoDamageInteraction, MmoNum, ExtraInfo>) (i, v, info) -> i.radius = v,
                        (i, info) -> i.radius,
                        (TriConsumer<MmoDamageInteraction, MmoDamageInteraction, ExtraInfo>) (i, p, info) -> i.radius = p.radius)
                .add()
                .appendInherited(
                        new KeyedCodec<>("Cause", Codec.STRING),
                        (TriConsumer<MmoDamageInteraction, String, ExtraInfo>) (i, v, info) -> i.cause = v,
                        (i, info) -> i.cause,
                        (TriConsumer<MmoDamageInteraction, MmoDamageInteraction, ExtraInfo>) (i, p, info) -> i.cause = p.cause)
                .add()
                .appendInherited(
                        new KeyedCodec<>("CanCrit", Codec.BOOLEAN),
                        (TriConsumer<MmoDamageInteraction, Boolean, ExtraInfo>) (i, v, info) -> i.canCrit = v,
                        (i, info) -> i.canCrit,
                        (TriConsumer<MmoDamageInteraction, MmoDamageInteraction, ExtraInfo>) (i, p, info) -> i.canCrit = p.canCrit)
                .add()
                .appendInherited(
                        new KeyedCodec<>("ArmorPenetration", MmoNum.getCODEC()),
                        (TriConsumer<MmoDamageInteraction, MmoNum, ExtraInfo>) (i, v, info) -> i.armorPenetration = v,
                        (i, info) -> i.armorPenetration,
                        (TriConsumer<MmoDamageInteraction, MmoDamageInteraction, ExtraInfo>) (i, p, info) -> i.armorPenetration = p.armorPenetration)
                .add()
                .appendInherited(
                        new KeyedCodec<>("Scaling", Scaling.CODEC),
                        (TriConsumer<MmoDamageInteraction, Scaling, ExtraInfo>) (i, v, info) -> i.scaling = v,
                        (i, info) -> i.scaling,
                        (TriConsumer<MmoDamageInteraction, MmoDamageInteraction, ExtraInfo>) (i, p, info) -> i.scaling = p.scaling)
                .add()
                .appendInherited(
                        new KeyedCodec<>("AbilityId", Codec.STRING),
                        (TriConsumer<MmoDamageInteraction, String, ExtraInfo>) (i, v, info) -> i.abilityId = v,
                        (i, info) -> i.abilityId,
                        (TriConsumer<MmoDamageInteraction, MmoDamageInteraction, ExtraInfo>) (i, p, info) -> i.abilityId = p.abilityId)
                .add()
                .appendInherited(
                        new KeyedCodec<>("Knockback", Knockback.CODEC),
                        (TriConsumer<MmoDamageInteraction, Knockback, ExtraInfo>) (i, v, info) -> i.knockback = v,
                        (i, info) -> i.knockback,
                        (TriConsumer<MmoDamageInteraction, MmoDamageInteraction, ExtraInfo>) (i, p, info) -> i.knockback = p.knockback)
                .add()
                .appendInherited(
                        new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                        (TriConsumer<MmoDamageInteraction, Boolean, ExtraInfo>) (i, v, info) -> i.summaryHidden = v,
                        (i, info) -> i.summaryHidden,
                        (TriConsumer<MmoDamageInteraction, MmoDamageInteraction, ExtraInfo>) (i, p, info) -> i.summaryHidden = p.summaryHidden)
                .add()
                .build();
    }

    /** Amount/Radius are {@link MmoNum} exprs resolved against the cast frame. */
    @Nullable protected MmoNum amount;
    /** Held-weapon damage source; presence makes this hit also deal the caster's basic-swing damage, scaled. */
    @Nullable protected WeaponDamage weaponDamage;
    /**
     * Splash radius around the initial target. When it is null, or resolves to 0 or less, no area
     * pass runs.
     */
    @Nullable protected MmoNum radius;
    /**
     * Passed to AbilityDamageUtil.resolveCause at hit time and to MmoDescribable.dmg for the
     * summary wording. A null value is handed through unchanged.
     */
    @Nullable protected String cause;
    /**
     * Boxed so that absence can be told apart from false. Null and true both allow crits, and only
     * an explicit false disables them and adds the no_crit fact.
     */
    @Nullable protected Boolean canCrit;
    /** Armor penetration for the damage this interaction deals. */
    @Nullable protected MmoNum armorPenetration;
    /**
     * When null, Scaling.factor returns exactly 1.0, so the summed damage is dealt unscaled.
     */
    @Nullable protected Scaling scaling;
    /**
     * Looked up in AbilityCatalog when the cast frame carries no explicit payload. It also serves
     * as the fallback id when an explicit payload has none.
     */
    @Nullable protected String abilityId;
    /**
     * When null, both applyKnockback and the knockback fact are skipped.
     */
    @Nullable protected Knockback knockback;
    /**
     * Returned as-is by getSummaryHidden, and null when the key is not authored.
     */
    @Nullable protected Boolean summaryHidden;

    /**
     * The first call triggers Holder's initialization, which builds the codec once for the
     * process.
     */
    public static @Nonnull BuilderCodec<MmoDamageInteraction> getCODEC() {
        return Holder.CODEC;
    }

    public @Nullable Boolean getSummaryHidden() {
        return summaryHidden;
    }

    /** The authored damage cause, or null when unset. */
    public @Nullable String getCause() {
        return cause;
    }

    /** The held-weapon damage source this hit deals on top of {@link #amount}, or null when it is a flat-amount hit. */
    public @Nullable WeaponDamage getWeaponDamage() {
        return weaponDamage;
    }

    /**
     * Delegates with HitDamageBonus.NONE, so callers without gear context get the same message
     * selection as the two-argument form.
     */
    @Override
    public @Nonnull Message describe(@Nonnull ParamFoldTable fold) {
        return describe(fold, HitDamageBonus.NONE);
    }

    /**
     * Message keys are chosen in a fixed order. Example: with a WeaponDamage and Amount resolving
     * to 5, the result is weapon_plus; with a WeaponDamage and Amount 0, it is weapon. With no
     * weapon and Amount 0 it is basic; Amount 12 with Radius 3 gives value_radius, and Amount 12
     * with Radius 0 gives value.
     */
    @Override
    public @Nonnull Message describe(@Nonnull ParamFoldTable fold, @Nonnull HitDamageBonus gear) {
        double amountVal = MmoDescribable.resolve(amount, fold);
        // A weapon hit never mentions the radius in this line, because the splash qualifier in
        // facts carries it instead.
        if (weaponDamage != null) {
            if (amountVal > 0.0) {
                return Msg.tr("ability.summary.mmodamage.weapon_plus", MmoDescribable.dmg(amountVal, cause, gear));
            }
            return Msg.tr("ability.summary.mmodamage.weapon");
        }
        if (amountVal <= 0.0) {
            return Msg.tr("ability.summary.mmodamage.basic");
        }
        // Radius is resolved only for flat hits with a positive amount, since the earlier branches
        // have already returned.
        double radiusVal = MmoDescribable.resolve(radius, fold);
        if (radiusVal > 0.0) {
            return Msg.tr("ability.summary.mmodamage.value_radius", MmoDescribable.dmg(amountVal, cause, gear),
                    MmoDescribable.num(radiusVal));
        }
        return Msg.tr("ability.summary.mmodamage.value", MmoDescribable.dmg(amountVal, cause, gear));
    }

    /**
     * Same delegation as describe: the HitDamageBonus.NONE constant stands in for gear.
     */
    @Override
    public @Nullable Facts facts(@Nonnull ParamFoldTable fold) {
        return facts(fold, HitDamageBonus.NONE);
    }

    /** Typed facts for this hit: the {@link #describe} line plus weapon scale, splash, armor pen, knockback and crit qualifiers.
     *  Null for a flat hit whose resolved Amount is not positive. */
    @Override
    public @Nullable Facts facts(@Nonnull ParamFoldTable fold, @Nonnull HitDamageBonus gear) {
        final boolean weapon = weaponDamage != null;
        // A weapon hit always yields facts even when Amount resolves to 0, because the swing
        // itself deals damage. A flat hit with nothing positive yields null.
        if (!weapon && MmoDescribable.resolve(amount, fold) <= 0.0) return null;
        // Absent Scale reads as 1.0 (one unscaled swing).
        final double scale = weapon && weaponDamage.getScale() != null
                ? MmoDescribable.resolve(weaponDamage.getScale(), fold) : 1.0;
        // Weapon scale and splash are added only for weapon hits, because a flat hit's radius
        // already appears in the value_radius line. Armor pen, knockback and no_crit are evaluated
        // for every hit, and each absent qualifier is passed as null.
        return Facts.of(
                describe(fold, gear),
                weapon ? MmoDescribable.weaponScale(scale) : null,
                weapon ? MmoDescribable.splash(MmoDescribable.resolve(radius, fold)) : null,
                MmoDescribable.armorPen(MmoDescribable.resolve(armorPenetration, fold)),
                knockbackQualifier(),
                MmoDescribable.flag("no_crit", Boolean.FALSE.equals(canCrit)));
    }

    /** A {@code PointKnockback} with {@code force<0} reads "pulls in"; any other authored knockback reads "knockback".
     *  The polarity check is keyed off the simple class name and only affects the wording. */
    private @Nullable Message knockbackQualifier() {
        // No authored knockback means no knockback qualifier at all.
        if (knockback == null) return null;
        // A force of exactly 0 is not negative, so it reads as knockback rather than pulls in.
        if ("PointKnockback".equals(knockback.getClass().getSimpleName()) && knockback.getForce() < 0.0f) {
            return MmoDescribable.flag("pulls_in", true);
        }
        return MmoDescribable.flag("knockback", true);
    }

    /**
     * Empty body: the simulated first run has no effect. Damage, knockback and the frame commit
     * happen only in firstRun.
     */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext ctx,
                                    @Nonnull CooldownHandler cooldownHandler) {}

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        // The whole body runs inside InteractionOutcome.guard under the MmoDamage label. The
        // lambda returns false when a prerequisite is missing and true once the hits have been
        // processed.
        InteractionOutcome.guard(ctx, "MmoDamage", () -> {
            CommandBuffer<EntityStore> buf = InteractionCtx.buffer(ctx);
            Ref<EntityStore> caster = InteractionCtx.owner(ctx);
            Ref<EntityStore> initialTarget = InteractionCtx.target(ctx);
            // Every check here happens before markCommitted. A missing buffer, owner or target, or
            // an invalid target, therefore deals nothing and leaves the frame uncommitted.
            if (buf == null || caster == null || initialTarget == null || !initialTarget.isValid()) return false;
            Store<EntityStore> store = buf.getStore();

            // Resolve the cast context once (falls back to an identity frame), then route the scaled amount
            // through the shared HitResolver.
            MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, caster);
            // The commit happens before any damage, so it stands even when no hit lands
            // afterwards.
            frame.markCommitted();

            // Crit eligibility and armor penetration ride the damage attribution payload.
            boolean resolvedCanCrit = canCrit == null || canCrit;
            // Resolved once off the frame and shared by the primary hit and every splash hit. It
            // is 0.0 when no ArmorPenetration is authored.
            double resolvedArmorPen = armorPenetration != null ? armorPenetration.resolve(frame) : 0.0;
            // The payload is built before the factor because Scaling.factor reads its xpSkills and
            // heldExclude for the $HELD default-skill lookup.
            AbilityDamageOrigin.Payload origin = resolveOrigin(frame, resolvedCanCrit, resolvedArmorPen);
            // Example: PerStat with PerPoint 0.02 and a stat max of 50, plus PerSkillLevel with
            // PerLevel 0.01 at skill level 20, gives 1 + 1.0 + 0.2 = 2.2.
            double multiplier = Scaling.factor(store, caster, scaling, origin.xpSkills(), origin.heldExclude());

            // Total = the flat Amount + the held-weapon swing (each resolved off the cast frame, summed pre-scale),
            // multiplied by the Scaling factor.
            double flat = amount != null ? amount.resolve(frame) : 0.0;
            // The weapon component is 0 without a WeaponDamage. Otherwise WeaponDamage.component
            // clamps it at 0 or above.
            double weapon = weaponDamage != null ? weaponDamage.component(store, ctx, caster, frame) : 0.0;
            // Example: Amount 10 plus a weapon midpoint of 8 at Scale 0.5 (giving 4) is 14, and 14
            // × 2.2 = 30.8, narrowed to a float. Every target receives this same value, with no
            // distance falloff.
            float dealt = (float) ((flat + weapon) * multiplier);

            // The cause is resolved once and reused for every hit from this run.
            DamageCause resolvedCause = AbilityDamageUtil.resolveCause(cause);
            // The caster is the damage source for the primary target and for every splash target
            // alike.
            Damage.Source source = new Damage.EntitySource(caster);
            // A single request is reused for all targets. Its sink wraps source, cause and amount
            // in a Damage and passes it with the command buffer to DamageSystems.executeDamage.
            // The origin decorator runs that body inside AbilityDamageOrigin.runAs, so the
            // attribution payload accompanies the damage.
            HitResolver.HitRequest req = HitResolver.HitRequest.builder()
                    .sink((ref, s, c, a) -> DamageSystems.executeDamage(ref, buf, new Damage(s, c, a)))
                    .source(source).cause(resolvedCause)
                    .amount(dealt)
                    .originDecorator(body -> () -> AbilityDamageOrigin.runAs(origin, body))
                    .failLabel("MmoDamage")
                    .warnOnDamageFailure(false)
                    .build();

            // Knockback is only applied to a target the hit actually landed on.
            if (HitResolver.applyHit(store, req, initialTarget, null)) {
                // Knockback only follows a hit that HitResolver.applyHit reports as applied.
                applyKnockback(ctx, buf, caster, initialTarget);
            }

            // The splash pass runs after the primary hit. It requires an authored radius that
            // resolves to a positive value.
            if (radius != null) {
                double rv = radius.resolve(frame);
                if (rv > 0.0) {
                    // The splash is centred on the target's position, not the caster's. When that
                    // position can't be read, the splash is skipped but the primary hit still
                    // stands.
                    Vector3d center = InteractionCtx.position(ctx, initialTarget);
                    if (center != null) {
                        // The indices are captured so the selector filter can skip the caster and
                        // the primary target.
                        long casterId = caster.getIndex();
                        long targetId = initialTarget.getIndex();
                        // The filter keeps the caster out of its own splash and stops the primary
                        // target from being hit a second time. Every other entity the selector
                        // returns within rv gets the same request.
                        Selector.selectNearbyEntities(store, center, rv, found -> {
                            if (HitResolver.applyHit(store, req, found, null)) {
                                applyKnockback(ctx, buf, caster, found);
                            }
                        }, found -> found.getIndex() != casterId && found.getIndex() != targetId);
                    }
                }
            }
            // Returns true even when no hit landed, because the prerequisites were met.
            return true;
        });
    }

    /** Apply the authored knockback to one hit target via {@code Knockback.calculateVector} + a {@link KnockbackComponent}.
     *  No-op when no knockback is authored or either position can't be read; any fault is logged and swallowed so it
     *  never tears down the damage hit. */
    private void applyKnockback(@Nonnull InteractionContext ctx, @Nonnull CommandBuffer<EntityStore> buf,
                                @Nonnull Ref<EntityStore> caster, @Nonnull Ref<EntityStore> victim) {
        // Callers already gate this on a landed hit. This check only covers the case where no
        // knockback was authored.
        if (knockback == null) return;
        try {
            Vector3d attackerPos = InteractionCtx.position(ctx, caster);
            Vector3d victimPos = InteractionCtx.position(ctx, victim);
            if (attackerPos == null || victimPos == null) return;
            // Attacker yaw from the caster's look direction; 0 when it can't be read.
            Vector3d look = InteractionCtx.lookDirection(ctx, caster);
            // Yaw is atan2(x, z) of the look vector. A look of (0, 0, 1) gives 0, and a look of
            // (1, 0, 0) gives π/2 radians.
            float attackerYaw = look != null ? (float) Math.atan2(look.x, look.z) : 0.0f;

            // An existing KnockbackComponent is reused. A second knockback on the same victim
            // therefore replaces velocity, type, config and duration instead of adding a
            // component.
            KnockbackComponent kb = buf.getComponent(victim, KnockbackComponent.getComponentType());
            if (kb == null) {
                kb = new KnockbackComponent();
                buf.putComponent(victim, KnockbackComponent.getComponentType(), kb);
            }
            // The vector comes from the authored Knockback using the attacker position, the yaw
            // and the victim position. The remaining settings are copied straight from the same
            // Knockback.
            kb.setVelocity(knockback.calculateVector(attackerPos, attackerYaw, victimPos));
            kb.setVelocityType(knockback.getVelocityType());
            kb.setVelocityConfig(knockback.getVelocityConfig());
            kb.setDuration(knockback.getDuration());
        } catch (Throwable t) {
            SafeLog.fine("MmoDamage: knockback application failed: " + t.getMessage());
        }
    }

    /** Resolve the explicit attribution payload, falling back to the ability id against the catalog's
     *  {@code XpRouting}, then to an empty payload. {@code canCrit} and armor penetration are stamped onto
     *  whichever payload resolves. */
    @Nonnull
    private AbilityDamageOrigin.Payload resolveOrigin(@Nonnull MmoCastFrame frame, boolean canCrit, double armorPenetration) {
        // The attribution is typed as Object, and it is used only when it is an
        // AbilityDamageOrigin.Payload.
        Object probe = frame.attribution();
        if (probe instanceof AbilityDamageOrigin.Payload preset) {
            // An explicit attribution wins; its abilityId falls back to this interaction's field.
            String resolvedAbilityId = preset.abilityId() != null ? preset.abilityId() : abilityId;
            // The preset's skill lists are kept, but canCrit and armor penetration always come
            // from this interaction and replace any values the preset carried.
            return new AbilityDamageOrigin.Payload(preset.xpSkills(), preset.heldExclude(), resolvedAbilityId, canCrit, armorPenetration);
        }
        // Without an explicit payload, the routing comes from the catalog entry for this
        // interaction's abilityId.
        return buildOriginFromCatalog(abilityId, canCrit, armorPenetration);
    }

    @Nonnull
    private static AbilityDamageOrigin.Payload buildOriginFromCatalog(@Nullable String abilityId, boolean canCrit,
                                                                       double armorPenetration) {
        // A null or blank id yields empty skill lists and a null ability id. Scaling then has no
        // default skill to resolve.
        if (abilityId == null || abilityId.isBlank()) {
            return new AbilityDamageOrigin.Payload(java.util.List.of(), java.util.List.of(), null, canCrit, armorPenetration);
        }
        // If the ability is not in the catalog or has no XpRouting, the lists are empty but the id
        // is kept.
        AbilityAsset ability = AbilityCatalog.getInstance().getAbility(abilityId);
        AbilityAsset.XpRouting xpRouting = ability != null ? ability.getXpRouting() : null;
        if (xpRouting == null) {
            return new AbilityDamageOrigin.Payload(java.util.List.of(), java.util.List.of(), abilityId, canCrit, armorPenetration);
        }
        // A null skills array or a null exclude array each becomes an empty list on its own.
        String[] skills = xpRouting.getSkills();
        String[] held = xpRouting.getExcludeSkills();
        return new AbilityDamageOrigin.Payload(
                skills != null ? java.util.List.of(skills) : java.util.List.of(),
                held != null ? java.util.List.of(held) : java.util.List.of(),
                abilityId, canCrit, armorPenetration);
    }

    /** Held-weapon damage source for an {@code MmoDamage} hit, presence-gated on the {@code WeaponDamage} key. The dealt
     *  component is {@code (held weapon's basic-swing damage, or Fallback when none resolves) × Scale}, clamped at 0. */
    public static final class WeaponDamage {
        /** Multiplier on the resolved basic-swing damage. Absent = {@code 1.0}. */
        @Nullable protected MmoNum scale;
        /** Damage used instead of the weapon number when the weapon's damage can't be resolved (bare hands, a non-weapon item).
         *  Absent = {@code 0.0}. */
        @Nullable protected MmoNum fallback;

        /**
         * Same lazy-holder idiom as the outer class: the codec is built on the first getCODEC
         * call.
         */
        private static final class Holder {
            /**
             * No parent codec is given, so only the Scale and Fallback keys decode.
             */
            static final BuilderCodec<WeaponDamage> CODEC = BuilderCodec
                    .builder(WeaponDamage.class, WeaponDamage::new)
                    .documentation("Held-weapon damage source. Its PRESENCE makes this hit deal the caster's own basic-swing damage, summed with any flat Amount.")
                    .appendInherited(new KeyedCodec<>("Scale", MmoNum.getCODEC()),
                            (TriConsumer<WeaponDamage, MmoNum, ExtraInfo>) (w, v, info) -> w.scale = v,
                            (w, info) -> w.scale,
                            (TriConsumer<WeaponDamage, WeaponDamage, ExtraInfo>) (w, p, info) -> w.scale = p.scale)
                    .documentation("Multiplier on the resolved basic-swing damage. Omitted = 1.0 (one full swing).")
                    .add()
                    .appendInherited(new KeyedCodec<>("Fallback", MmoNum.getCODEC()),
                            (TriConsumer<WeaponDamage, MmoNum, ExtraInfo>) (w, v, info) -> w.fallback = v,
                            (w, info) -> w.fallback,
                            (TriConsumer<WeaponDamage, WeaponDamage, ExtraInfo>) (w, p, info) -> w.fallback = p.fallback)
                    .documentation("Damage used instead of the weapon number when no held weapon damage resolves (bare hands, a non-weapon item). Omitted = 0.0.")
                    .add()
                    .build();
        }

        /**
         * The first call builds the nested codec through Holder.
         */
        public static @Nonnull BuilderCodec<WeaponDamage> getCODEC() {
            return Holder.CODEC;
        }

        public @Nullable MmoNum getScale() {
            return scale;
        }

        public @Nullable MmoNum getFallback() {
            return fallback;
        }

        /** The resolved weapon component the caster deals: {@code (weapon damage or Fallback) × Scale}, never negative. */
        public double component(@Nonnull Store<EntityStore> store, @Nullable InteractionContext ctx,
                                @Nonnull Ref<EntityStore> caster, @Nullable MmoCastFrame frame) {
            // A resolved weapon number always takes precedence. Fallback is used only when
            // heldBasicSwingDamage returns null, and the two are never added together.
            Double weapon = heldBasicSwingDamage(store, ctx, caster);
            double damage = weapon != null ? weapon : (fallback != null ? fallback.resolve(frame) : 0.0);
            // A base of zero or less returns before Scale is resolved. Example: bare hands with
            // Fallback 6 and Scale 1.5 gives 9, while bare hands with no Fallback gives 0.
            if (damage <= 0.0) return 0.0;
            double scaleVal = scale != null ? scale.resolve(frame) : 1.0;
            double out = damage * scaleVal;
            // A negative Scale clamps the product to 0 instead of producing healing or negative
            // damage.
            return out > 0.0 ? out : 0.0;
        }

        /** The held weapon's basic-swing damage midpoint, or {@code null} when there is no weapon (empty hand, a non-weapon
         *  item) or the read faults. Reads the interaction's held item, falling back to the player's active hotbar item. */
        public static @Nullable Double heldBasicSwingDamage(@Nonnull Store<EntityStore> store,
                                                            @Nullable InteractionContext ctx,
                                                            @Nonnull Ref<EntityStore> caster) {
            try {
                // The interaction's held item takes priority. The active hotbar item is read only
                // when the held item comes back null.
                ItemStack item = InteractionCtx.heldItem(ctx);
                if (item == null) item = PlayerAccess.activeHotbarItem(store, caster);
                if (item == null) return null;
                Item itemAsset = item.getItem();
                if (itemAsset == null) return null;
                ItemWeapon weapon = itemAsset.getWeapon();
                if (weapon == null) return null; // a non-weapon hand — fall back to `fallback`
                // A weapon whose breakdown yields no positive midpoint also returns null here, so
                // Fallback applies in that case too.
                return baseSwingMidpoint(weapon.getBasicDamageBreakdown());
            } catch (Throwable t) {
                SafeLog.fine("MmoDamage: held-weapon damage read failed: " + t.getMessage());
                return null;
            }
        }

        /** {@code (min+max)/2} of the first unlabeled entry of the weapon's {@code DamageBreakdown} (else the first entry).
         *  Null when absent or the midpoint isn't positive. */
        static @Nullable Double baseSwingMidpoint(
                @Nullable com.hypixel.hytale.server.core.asset.type.item.config.damageData.DamageBreakdown breakdown) {
            // A null breakdown or one with no entries counts as no weapon damage.
            if (breakdown == null || breakdown.entries().isEmpty()) return null;
            com.hypixel.hytale.server.core.asset.type.item.config.damageData.DamageBreakdown.Entry base = null;
            for (com.hypixel.hytale.server.core.asset.type.item.config.damageData.DamageBreakdown.Entry e
                    : breakdown.entries()) {
                // Null entries are skipped, and the first entry with no label key becomes the
                // base.
                if (e != null && e.labelKey() == null) { base = e; break; }
            }
            // When every entry is labeled, the first entry is used, and it may itself be null.
            if (base == null) base = breakdown.entries().get(0);
            if (base == null) return null;
            // Example: min 6 and max 10 give 8. Min 0 and max 0 give 0, which returns null, so the
            // weapon is treated as absent.
            double mid = (base.min() + base.max()) / 2.0;
            return mid > 0.0 ? Double.valueOf(mid) : null;
        }
    }

    /** Stat-scaled and/or level-scaled damage via the multiplier {@code 1 + stat × perPoint + level × perLevel}. */
    public static final class Scaling {
        /**
         * Adds the maximum of a named stat times PerPoint to the multiplier.
         */
        @Nullable protected PerStat perStat;
        /**
         * Adds a skill level times PerLevel to the multiplier.
         */
        @Nullable protected PerSkillLevel perSkillLevel;

        /**
         * Built eagerly when Scaling initializes, unlike the Holder-based codecs. Its nested
         * codecs are the eager PerStat.CODEC and PerSkillLevel.CODEC.
         */
        public static final BuilderCodec<Scaling> CODEC = BuilderCodec
                .builder(Scaling.class, Scaling::new)
                .appendInherited(
                        new KeyedCodec<>("PerStat", PerStat.CODEC),
                        (TriConsumer<Scaling, PerStat, ExtraInfo>) (s, v, info) -> s.perStat = v,
                        (s, info) -> s.perStat,
                        (TriConsumer<Scaling, Scaling, ExtraInfo>) (s, p, info) -> s.perStat = p.perStat)
                .add()
                .appendInherited(
                        new KeyedCodec<>("PerSkillLevel", PerSkillLevel.CODEC),
                        (TriConsumer<Scaling, PerSkillLevel, ExtraInfo>) (s, v, info) -> s.perSkillLevel = v,
                        (s, info) -> s.perSkillLevel,
                        (TriConsumer<Scaling, Scaling, ExtraInfo>) (s, p, info) -> s.perSkillLevel = p.perSkillLevel)
                .add()
                .build();

        public @Nullable PerStat getPerStat() {
            return perStat;
        }

        public @Nullable PerSkillLevel getPerSkillLevel() {
            return perSkillLevel;
        }

        /** The damage multiplier {@code 1 + stat × perPoint + level × perLevel}. {@code xpSkills}/{@code heldExclude}
         *  seed the {@code $HELD} default-skill resolution. */
        public static double factor(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> caster, @Nullable Scaling scaling,
                                    @Nonnull java.util.List<String> xpSkills, @Nonnull java.util.List<String> heldExclude) {
            // Without Scaling the multiplier is exactly 1.0, and no stat or skill is read.
            if (scaling == null) return 1.0;
            double statValue = 0.0;
            Double perPoint = null;
            PerStat ps = scaling.getPerStat();
            // The stat term counts only when Stat is non-blank and PerPoint is set. The value used
            // is the stat's maximum from StatModifierUtil.getStatMax.
            if (ps != null && ps.getStat() != null && !ps.getStat().isBlank() && ps.getPerPoint() != null) {
                statValue = StatModifierUtil.getStatMax(store, caster, ps.getStat());
                perPoint = ps.getPerPoint();
            }
            int casterLevel = 0;
            Double perLevel = null;
            PerSkillLevel psl = scaling.getPerSkillLevel();
            // The level term needs only PerLevel. A missing Skill falls through to default-skill
            // resolution.
            if (psl != null && psl.getPerLevel() != null) {
                casterLevel = resolveCasterLevel(store, caster, psl.getSkill(), xpSkills, heldExclude);
                perLevel = psl.getPerLevel();
            }
            // The two terms add independently to a base of 1.0. No clamp is applied, so the result
            // follows the signs that were authored.
            double multiplier = 1.0;
            if (perPoint != null) multiplier += statValue * perPoint;
            if (perLevel != null) multiplier += casterLevel * perLevel;
            return multiplier;
        }

        private static int resolveCasterLevel(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> caster,
                                              @Nullable String configuredSkill, @Nonnull java.util.List<String> xpSkills,
                                              @Nonnull java.util.List<String> heldExclude) {
            // An explicitly configured Skill wins. Otherwise the skill is derived from the
            // payload's xpSkills.
            String skillName = (configuredSkill != null && !configuredSkill.isBlank())
                    ? configuredSkill : resolveDefaultSkill(store, caster, xpSkills, heldExclude);
            // With no resolvable skill the level is 0, so PerLevel adds nothing.
            if (skillName == null || skillName.isBlank()) return 0;
            // A caster without a SkillComponent is treated as level 0.
            SkillComponent sc = store.getComponent(caster, SkillComponent.TYPE);
            return sc != null ? sc.getLevelByName(skillName) : 0;
        }

        private static @Nullable String resolveDefaultSkill(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> caster,
                                                            @Nonnull java.util.List<String> xpSkills, @Nonnull java.util.List<String> heldExclude) {
            // Only the first xpSkills entry is considered, and any later entries are ignored.
            if (xpSkills.isEmpty()) return null;
            String first = xpSkills.get(0);
            if (first == null || first.isBlank()) return null;
            // A first entry of $HELD, matched case-insensitively, uses the held weapon's combat
            // skill. It yields no skill when that skill is UNARMED or listed in heldExclude.
            if ("$HELD".equalsIgnoreCase(first)) {
                var held = CombatWeaponUtil.resolveCombatSkill(store, caster);
                if (held == null) return null;
                String id = held.getSkillId();
                if (id == null || "UNARMED".equalsIgnoreCase(id) || heldExclude.contains(id)) return null;
                return id;
            }
            // Any other first entry is used literally as the skill name.
            return first;
        }

        /**
         * Names the stat whose maximum is read, and the amount added to the multiplier per point
         * of that maximum.
         */
        public static final class PerStat {
            @Nullable protected String stat;
            @Nullable protected Double perPoint;

            public static final BuilderCodec<PerStat> CODEC = BuilderCodec
                    .builder(PerStat.class, PerStat::new)
                    .appendInherited(new KeyedCodec<>("Stat", Codec.STRING),
                            (TriConsumer<PerStat, String, ExtraInfo>) (s, v, info) -> s.stat = v,
                            (s, info) -> s.stat,
                            (TriConsumer<PerStat, PerStat, ExtraInfo>) (s, p, info) -> s.stat = p.stat)
                    .add()
                    .appendInherited(new KeyedCodec<>("PerPoint", Codec.DOUBLE),
                            (TriConsumer<PerStat, Double, ExtraInfo>) (s, v, info) -> s.perPoint = v,
                            (s, info) -> s.perPoint,
                            (TriConsumer<PerStat, PerStat, ExtraInfo>) (s, p, info) -> s.perPoint = p.perPoint)
                    .add()
                    .build();

            public @Nullable String getStat() {
                return stat;
            }

            public @Nullable Double getPerPoint() {
                return perPoint;
            }
        }

        /**
         * Names the skill whose level is read, and the amount added to the multiplier per level. A
         * missing skill defers to the payload's default.
         */
        public static final class PerSkillLevel {
            @Nullable protected String skill;
            @Nullable protected Double perLevel;

            public static final BuilderCodec<PerSkillLevel> CODEC = BuilderCodec
                    .builder(PerSkillLevel.class, PerSkillLevel::new)
                    .appendInherited(new KeyedCodec<>("Skill", Codec.STRING),
                            (TriConsumer<PerSkillLevel, String, ExtraInfo>) (s, v, info) -> s.skill = v,
                            (s, info) -> s.skill,
                            (TriConsumer<PerSkillLevel, PerSkillLevel, ExtraInfo>) (s, p, info) -> s.skill = p.skill)
                    .add()
                    .appendInherited(new KeyedCodec<>("PerLevel", Codec.DOUBLE),
                            (TriConsumer<PerSkillLevel, Double, ExtraInfo>) (s, v, info) -> s.perLevel = v,
                            (s, info) -> s.perLevel,
                            (TriConsumer<PerSkillLevel, PerSkillLevel, ExtraInfo>) (s, p, info) -> s.perLevel = p.perLevel)
                    .add()
                    .build();

            public @Nullable String getSkill() {
                return skill;
            }

            public @Nullable Double getPerLevel() {
                return perLevel;
            }
        }
    }
}
