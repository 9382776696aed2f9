package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fires the spliced step roots that the caster's {@link MmoCastFrame} holds for this
 * step's splice anchor ({@link MmoCastFrame#splicesFor}). Each splice id is looked up as
 * a {@link RootInteraction} and executed on this interaction's context; ids that don't
 * resolve are logged and skipped.
 *
 * <p>Authoring shape:
 * <pre>
 *   { "Type": "MmoModSteps", "Anchor": "Start" }
 * </pre>
 */
public final class MmoModStepsInteraction extends SimpleInstantInteraction {

	public static final String TYPE_NAME = "MmoModSteps";

	/** The splice-point name; {@code Start}/{@code End}/{@code OnHit} are the
	 *  InsertAnchor-mapped reserved names; a free author name is also valid. */
	protected @Nullable String anchor;

	private static final class Holder {
		static final BuilderCodec<MmoModStepsInteraction> CODEC = BuilderCodec.builder(
				MmoModStepsInteraction.class, MmoModStepsInteraction::new,
				SimpleInstantInteraction.CODEC)
			.appendInherited(new KeyedCodec<>("Anchor", Codec.STRING),
				(i, v) -> i.anchor = v, i -> i.anchor, (i, p) -> i.anchor = p.anchor)
				.documentation("The reserved splice-point name (\"Start\"/\"End\"/\"OnHit\" are the InsertAnchor-mapped reserved names; a free author name is also valid).").add()
			.build();
	}

	@Nonnull
	public static BuilderCodec<MmoModStepsInteraction> getCODEC() {
		return Holder.CODEC;
	}

	@Override
	protected void simulateFirstRun(
		@Nonnull InteractionType interactionType,
		@Nonnull InteractionContext ctx,
		@Nonnull CooldownHandler cooldownHandler
	) {
		// no-op
	}

	@Override
	protected void firstRun(
		@Nonnull InteractionType interactionType,
		@Nonnull InteractionContext ctx,
		@Nonnull CooldownHandler cooldownHandler
	) {
		InteractionOutcome.guard(ctx, "MmoModSteps", () -> {
			// A missing Anchor looks up splices under the empty name instead of null.
			final String anchorName = anchor == null ? "" : anchor;
			final Ref<EntityStore> ref = InteractionCtx.owner(ctx);
			// Without an owner there is no cast frame, so nothing is spliced, yet the step still
			// reports success.
			if (ref == null) return true;
			final MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, ref);
			final List<String> splices = frame.splicesFor(anchorName);
			// No splices at this anchor is a normal case and still succeeds.
			if (splices.isEmpty()) return true;
			// Walk the splice list back to front.
			for (int i = splices.size() - 1; i >= 0; i--) {
				final String spliceId = splices.get(i);
				// Null or blank ids are skipped without a log entry, unlike ids that fail to
				// resolve.
				if (spliceId == null || spliceId.isBlank()) continue;
				final RootInteraction root = RootInteraction.getAssetMap().getAsset(spliceId);
				if (root == null) {
					// Unresolved ids are logged and skipped.
					SafeLog.warn("MmoModSteps: splice id '" + spliceId + "' at anchor '" + anchorName
						+ "' did not resolve to a RootInteraction - skipped");
					// One bad id never aborts the rest, and the step succeeds even when every id
					// misses.
					continue;
				}
				// Each root runs on this interaction's context, so it shares its owner, target and
				// frame.
				ctx.execute(root);
			}
			return true;
		});
	}
}
