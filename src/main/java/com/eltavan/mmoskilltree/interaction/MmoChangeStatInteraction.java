package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.asset.EditorSchema;
import com.eltavan.common.effect.resist.DamageResistReconciler;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.common.stats.StatAliases;
import com.eltavan.common.stats.damage.DamageResistances;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.ability.util.AbilityStatusEffectUtil;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.reward.StatModifierUtil;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * MMO-layer stat mutation. Two modes: <b>instant</b> — a non-zero {@code Amount} changes the
 * named entity stat (e.g. {@code MoveSpeed}, {@code Health}) by that delta — or <b>timed</b> — a
 * positive {@code DurationMs} attaches a status effect for that window instead
 * ({@link AbilityStatusEffectUtil#tryAttach}).
 *
 * <p>Timed mode uses the explicit {@code EffectAsset} if set, else a synthesized asset id
 * {@code MMO_ChangeStat_<STAT>} (uppercased).</p>
 *
 * <p>Config schema: {@code Stat} (the engine EntityStatType id), {@code Amount} (signed per-use
 * delta; 0 = no-op), {@code Target} ({@code Self} or {@code Target}), {@code DurationMs} (timed
 * window; 0 = instant), {@code EffectAsset} (timed override), {@code SummaryHidden}.</p>
 */
public final class MmoChangeStatInteraction extends SimpleInstantInteraction implements MmoDescribable {

	public static final String TYPE_NAME = "MmoChangeStat";

	/** Target value selecting the entity the chain resolved as the target. */
	private static final String TARGET_ENTITY = "Target";

	/** Prefix for the synthesized status-effect asset id backing a timed stat change:
	 *  {@code MMO_ChangeStat_<STAT>} (e.g. {@code MMO_ChangeStat_MOVESPEED}). */
	private static final String SYNTHESIZED_EFFECT_PREFIX = "MMO_ChangeStat_";

	@SuppressWarnings({"FieldCanBeLocal", "unused"})
	private static final class Holder {
		// Each field uses appendInherited, so a child interaction that leaves a key unset takes
		// the parent's value.
		static final BuilderCodec<MmoChangeStatInteraction> CODEC =
			BuilderCodec.builder(MmoChangeStatInteraction.class, MmoChangeStatInteraction::new, SimpleInstantInteraction.CODEC)
				.appendInherited(new KeyedCodec<>("Stat", Codec.STRING),
					(i, v, e) -> i.stat = v,   (i, e) -> i.stat,   (i, p, e) -> i.stat = p.stat)
				.documentation("The ENGINE EntityStatType id to change, in the engine's own "
					+ "PascalCase spelling (e.g. MoveSpeed, Health) - a DIFFERENT vocabulary from "
					+ "the ability envelope's Cost.Stat, whose SCREAMING enum (MANA/HEALTH/STAMINA) "
					+ "names the mod's three drainable cast-cost pools.").add()
				.appendInherited(new KeyedCodec<>("Amount", MmoNum.getCODEC()),
					(i, v, e) -> i.amount = v, (i, e) -> i.amount, (i, p, e) -> i.amount = p.amount).add()
				.appendInherited(new KeyedCodec<>("Target", Codec.STRING),
					(i, v, e) -> i.target = v, (i, e) -> i.target, (i, p, e) -> i.target = p.target)
					.metadata(EditorSchema.oneOfDocumented(new String[]{"Self", "Applies to the caster", "Target", "Applies to the entity the chain resolved as the target"}))
					.metadata(EditorSchema.defaultValue("Self"))
					.add()
				.appendInherited(new KeyedCodec<>("DurationMs", MmoNum.getCODEC()),
					(i, v, e) -> i.durationMs = v, (i, e) -> i.durationMs, (i, p, e) -> i.durationMs = p.durationMs).add()
				.appendInherited(new KeyedCodec<>("EffectAsset", Codec.STRING),
					(i, v, e) -> i.effectAsset = v, (i, e) -> i.effectAsset, (i, p, e) -> i.effectAsset = p.effectAsset).add()
				.appendInherited(new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
					(i, v, e) -> i.summaryHidden = v, (i, e) -> i.summaryHidden, (i, p, e) -> i.summaryHidden = p.summaryHidden).add()
				.build();
	}

	public static @Nonnull BuilderCodec<MmoChangeStatInteraction> getCODEC() {
		return Holder.CODEC;
	}

	/** Engine EntityStatType id, e.g. {@code MoveSpeed}, {@code Health}. */
	protected @Nullable String stat;
	/** Signed per-use delta applied to {@link #stat}. 0 = no-op. */
	protected @Nullable MmoNum amount;
	/** {@code Self} (the caster) or {@code Target} (the entity the chain resolved as the target). */
	protected @Nullable String target;
	/** Timed status-effect window in milliseconds. {@code > 0} engages the status-effect path;
	 *  {@code 0}/unset stays the instant mutation. */
	protected @Nullable MmoNum durationMs;
	/** Optional timed status-effect asset id. Explicit wins; when unset the timed path synthesizes
	 *  {@code MMO_ChangeStat_<STAT>}. Ignored for instant. */
	protected @Nullable String effectAsset;
	/** True when the authored interaction should be hidden from Summary text. */
	protected @Nullable Boolean summaryHidden;

	@Nullable
	public Boolean getSummaryHidden() {
		return summaryHidden;
	}

	@Override
	public @Nonnull Message describe(@Nonnull ParamFoldTable fold) {
		// Duration wins the dispatch: a timed stat change is described as a buff ("for Ns"), else the
		// instant stat mutation ("<delta> <stat>") is named by key rather than bare PascalCase.
		double durationSec = MmoDescribable.resolve(durationMs, fold) / 1000.0;
		// The timed branch here does not check Amount, whereas firstRun returns before attaching
		// when the delta is zero, so the summary can name a buff that is never applied.
		if (durationSec > 0 && stat != null && !stat.isBlank()) {
			String id = (effectAsset != null && !effectAsset.isBlank())
				? effectAsset
				: SYNTHESIZED_EFFECT_PREFIX + stat.toUpperCase(Locale.ROOT);
			Message buffName = MmoDescribable.effectName(id);
			return buffName != null
					? Msg.tr("ability.summary.mmoapplyeffect.value_named", buffName, NumberFormatter.decimal(durationSec))
					: Msg.tr("ability.summary.mmoapplyeffect.value", NumberFormatter.decimal(durationSec));
		}
		double delta = MmoDescribable.resolve(amount, fold);
		if (delta == 0 || stat == null || stat.isBlank()) {
			return Msg.tr("ability.summary.mmochangestat.basic");
		}
		// Localization keys use the lowercase stat, for example "MoveSpeed" looks up
		// "stat.movespeed".
		Message statName = Msg.tr("stat." + stat.toLowerCase(Locale.ROOT));
		return Msg.tr("ability.summary.mmochangestat.value", NumberFormatter.decimal(delta), statName);
	}

	@Override
	public @Nonnull MmoDescribable.Facts facts(@Nonnull ParamFoldTable fold) {
		// Mirrors the dispatch in firstRun: only an exact case-insensitive "Target" counts as
		// not-self.
		boolean onSelf = !TARGET_ENTITY.equalsIgnoreCase(target);
		return MmoDescribable.Facts.of(describe(fold), MmoDescribable.flag("on_self", onSelf));
	}

	/**
	 * Left empty, so any simulated first run leaves stats unchanged.
	 */
	@Override
	protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext ctx,
			@Nonnull CooldownHandler cooldownHandler) {
	}

	@Override
	protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext ctx,
			@Nonnull CooldownHandler cooldownHandler) {
		InteractionOutcome.guard(ctx, "MmoChangeStat", () -> {
			Ref<EntityStore> caster = InteractionCtx.owner(ctx);
			if (caster == null || !caster.isValid()) return false;
			MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, caster);
			// The frame is committed before any early return below, so a blank stat, zero amount
			// or missing target still counts as a committed use.
			frame.markCommitted();

			if (stat == null || stat.isBlank()) return true;
			double value = amount != null ? amount.resolve(frame) : 0.0d;
			// A zero delta skips both modes, so a timed effect is never attached when Amount
			// resolves to zero, even with a positive duration.
			if (value == 0.0d) return true;

			boolean resolveTarget = TARGET_ENTITY.equalsIgnoreCase(target);
			// Any Target value other than "Target", compared without case, falls back to the
			// caster, so an unset or misspelled value acts as Self.
			Ref<EntityStore> stripTarget = resolveTarget ? InteractionCtx.target(ctx) : caster;
			// A missing or stale target ends the run as handled rather than failed, unlike a
			// missing caster or command buffer, which return false.
			if (stripTarget == null || !stripTarget.isValid()) return true;

			CommandBuffer<EntityStore> cb = InteractionCtx.buffer(ctx);
			if (cb == null) return false;
			Store<EntityStore> store = cb.getStore();

			// Duration wins the dispatch: a resolved DurationMs > 0 attaches a timed status effect;
			// otherwise the stat is changed instantly.
			long dur = durationMs != null ? Math.round(durationMs.resolve(frame)) : 0L;
			// A resolved duration of zero or less takes the instant path; a fractional duration is
			// rounded first, so 0.4 ms becomes 0 and is applied instantly while 0.6 ms becomes a 1
			// ms timed effect.
			if (dur <= 0) {
				// Apply the delta to every stat id the Stat name resolves to, then resync the
				// resistance cache once (after the stat writes, not per stat) if any of them
				// affects resistance.
				boolean resistanceTouched = false;
				// One authored Stat name may expand to several engine stat ids, and each receives
				// the full delta rather than a share of it.
				for (String stat : StatAliases.resolve(stat)) {
					StatModifierUtil.changeStatValue(store, stripTarget, stat, value);
					resistanceTouched |= DamageResistances.affectsResistance(stat);
				}
				// The resync runs once after all writes so it sees every changed value; running it
				// inside the loop would reconcile against partially applied stats.
				if (resistanceTouched) DamageResistReconciler.sync(cb, stripTarget);
			} else {
				// Synthesized asset keys off the Stat string as authored.
				String id = (effectAsset != null && !effectAsset.isBlank())
					? effectAsset
					: SYNTHESIZED_EFFECT_PREFIX + stat.toUpperCase(Locale.ROOT);
				// The duration is passed in seconds, for example 2500 ms becomes 2.5f; the caster
				// is passed separately even when the effect lands on the target entity.
				AbilityStatusEffectUtil.tryAttach(store, stripTarget, id, dur / 1000.0f, caster);
				// The timed path does not resync the resistance cache.
			}
			return true;
		});
	}
}
