package com.eltavan.mmoskilltree.content.gate;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.progress.gate.GateEvaluator;
import com.eltavan.common.progress.gate.GateRefusal;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.progress.runtime.ProgressionGates;
import com.eltavan.common.quest.LockReasons;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.quest.MmoProgression;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Gate evaluation for the MMO pack: whether a {@link GateSpec} passes for a {@link GateSubject}, its first
 * failure, every refusal, and the lock lines shown for them. A null or empty spec always passes; an
 * evaluation that throws is logged and treated as locked.
 */
public final class MmoGates {

	private MmoGates() {
	}

	/**
	 * The shared progression evaluator, after making sure the MMO progression vocabulary is registered.
	 */
	@Nonnull
	public static GateEvaluator evaluator() {
		// Registering runs on every call, so it must be cheap and repeatable; it precedes the read
		// so the shared evaluator knows the MMO vocabulary.
		MmoProgression.register();

		return ProgressionGates.evaluator();
	}

	/** Whether the gate accepts the given gate subject. */
	public static boolean passes(@Nullable final GateSpec spec, @Nonnull final GateSubject subject) {
		return firstFailure(spec, subject) == null;
	}

	/** Skills-only convenience. */
	public static boolean passes(@Nullable final GateSpec spec, @Nullable final SkillComponent skills) {
		return passes(spec, GateSubject.ofSkills(skills));
	}

	/**
	 * The token of the FIRST failing condition, or {@code null} if the gate accepts. A throwing evaluation
	 * answers {@code "any_of"}.
	 */
	@Nullable
	public static String firstFailure(@Nullable final GateSpec spec, @Nonnull final GateSubject subject) {
		// An empty spec passes without building a subject or touching the evaluator.
		if (spec == null || spec.isEmpty()) {
			return null;
		}

		try {
			final Subject resolved = subject.toSubject();

			return evaluator().firstFailure(resolved, spec);
		} catch (final Throwable t) {
			SafeLog.warn("gate evaluation failed, so the content stays locked: " + t.getMessage());

			// A non-null token keeps passes false, so a failing evaluation never unlocks content.
			return "any_of";
		}
	}

	/** EVERY unmet requirement of the gate as a refusal; empty when the gate accepts. */
	@Nonnull
	public static List<GateRefusal> refusals(@Nullable final GateSpec spec, @Nonnull final GateSubject subject) {
		if (spec == null || spec.isEmpty()) {
			return List.of();
		}

		try {
			return evaluator().allRefusals(subject.toSubject(), spec);
		} catch (final Throwable t) {
			SafeLog.warn("gate evaluation failed, so the content stays locked: " + t.getMessage());

			// Evaluation itself failed: report one generic refusal so the content stays locked.
			return List.of(GateRefusal.ANY_OF);
		}
	}

	/** The lock lines for a gate: {@link #refusals} rendered through {@link LockReasons#linesOf}. */
	@Nonnull
	public static List<Message> lockLines(@Nullable final GateSpec spec, @Nonnull final GateSubject subject) {
		// A spec that passes, or a null or empty one, yields no refusals and so no lock lines.
		return LockReasons.linesOf(refusals(spec, subject));
	}

}
