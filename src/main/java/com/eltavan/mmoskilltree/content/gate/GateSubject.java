package com.eltavan.mmoskilltree.content.gate;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.quest.MmoQuestSubject;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The immutable bundle a gate is evaluated against: skills, quest progress, player and player ref, each
 * optional. {@link #NONE} is the empty bundle.
 * <p>
 * The record also serves as the {@link Subject.HandleFacets} handle of a gate {@link Subject}:
 * {@link #facet} maps the facet types providers ask for to the live fields, {@link #toSubject} wraps this
 * bundle as the subject's handle and {@link #of} reads it back out.
 */
public record GateSubject(@Nullable SkillComponent skills, @Nullable ZigProgressComponent progress,
        @Nullable Player player, @Nullable PlayerRef playerRef) implements Subject.HandleFacets {

	/**
	 * Facet projection for providers: {@code Player}/{@code PlayerRef} pass through by instance check;
	 * {@code MmoQuestSubject} is built from the progress (when present); {@code ZigProgressComponent}
	 * passes through by exact type. Everything else resolves null.
	 */
	@Nullable
	@Override
	public Object facet(@Nonnull Class<?> type) {
		// isInstance is false for a null field, so a missing player falls through to the later
		// checks instead of answering null for Player.
		if (type.isInstance(player)) {
			return player;
		}
		if (type.isInstance(playerRef)) {
			return playerRef;
		}
		// A fresh quest subject is built on every request; with no progress the request falls
		// through and ends null.
		if (type == MmoQuestSubject.class && progress != null) {
			return MmoQuestSubject.saved(progress, playerRef, player, skills);
		}
		// An exact type match, so a supertype request for progress answers null.
		if (type == ZigProgressComponent.class) {
			return progress;
		}
		return null;
	}

	/** The all-zero id used when no player identity is available. */
	private static final UUID NOBODY = new UUID(0L, 0L);

	/**
	 * Every field is null; facet on NONE answers null for every type.
	 */
	public static final GateSubject NONE = new GateSubject(null, null, null, null);

	/** A bare skills-only subject. */
	@Nonnull
	public static GateSubject ofSkills(@Nullable SkillComponent skills) {
		return new GateSubject(skills, null, null, null);
	}

	/** An empty builder. */
	@Nonnull
	public static Builder builder() {
		return new Builder(NONE);
	}

	/** A builder pre-seeded with a skill tree. */
	@Nonnull
	public static Builder builder(@Nullable SkillComponent skills) {
		return new Builder(ofSkills(skills));
	}

	/** A builder seeded from this subject. */
	@Nonnull
	public Builder toBuilder() {
		return new Builder(this);
	}

	/**
	 * This bundle as a gate {@link Subject}: the player ref's id/name (or {@link #NOBODY} and an empty
	 * name) plus THIS bundle as the handle, so {@link #of} can read it back out.
	 */
	@Nonnull
	public Subject toSubject() {
		UUID id = NOBODY;
		String name = "";
		// Any throwable from the ref is swallowed, so building a subject never fails.
		try {
			if (playerRef != null) {
				id = playerRef.getUuid();
				name = playerRef.getUsername();
			}
		} catch (Throwable ignored) {
			// An unreadable ref falls back to the anonymous id and name.
		}
		// Both getters may return null even without throwing, hence the second fallback.
		return new Subject(id == null ? NOBODY : id, name == null ? "" : name, this);
	}

	/**
	 * The bundle a gate {@link Subject} carries as its handle, or {@link #NONE} when the subject is null or
	 * carries no such handle.
	 */
	@Nonnull
	public static GateSubject of(@Nullable Subject subject) {
		if (subject == null) {
			return NONE;
		}
		// A subject whose handle is not a GateSubject reads back as NONE rather than null.
		GateSubject own = subject.handleAs(GateSubject.class);
		return own == null ? NONE : own;
	}

	/** Mutable builder; every facet optional. */
	public static final class Builder {

		@Nullable
		private SkillComponent skills;

		@Nullable
		private ZigProgressComponent progress;

		@Nullable
		private Player player;

		@Nullable
		private PlayerRef playerRef;

		/**
		 * Copies the four references only; the components themselves are shared with the source
		 * bundle.
		 */
		private Builder(@Nonnull GateSubject from) {
			this.skills = from.skills;
			this.progress = from.progress;
			this.player = from.player;
			this.playerRef = from.playerRef;
		}

		@Nonnull
		public Builder skills(@Nullable SkillComponent skills) {
			this.skills = skills;
			return this;
		}

		@Nonnull
		public Builder progress(@Nullable ZigProgressComponent progress) {
			this.progress = progress;
			return this;
		}

		@Nonnull
		public Builder player(@Nullable Player player) {
			this.player = player;
			return this;
		}

		@Nonnull
		public Builder playerRef(@Nullable PlayerRef playerRef) {
			this.playerRef = playerRef;
			return this;
		}

		@Nonnull
		public GateSubject build() {
			return new GateSubject(skills, progress, player, playerRef);
		}

	}

}
