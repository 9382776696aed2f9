package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.config.StringSchema;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonValue;

/**
 * The presentation of one moment: which {@code Sound} / {@code Particles} /
 * {@code Animation} / {@code Camera} / {@code Feedback} / {@code Effect} cues to
 * play there. An authored block — all parts optional.
 *
 * <p>Every field is inherited per field: a set field replaces the parent's, an unset
 * field inherits it.
 */
public final class Presentation {

	/** Sound event id to play. */
	@Nullable
	protected String sound;
	/** Particle system to spawn, with an optional playback bound. */
	@Nullable
	protected Particles particles;
	/** Animation cue: a clip key plus optional item-animation set and slot overrides. */
	@Nullable
	protected Animation animation;
	/** Camera cue asset id. */
	@Nullable
	protected String camera;
	/** Feedback cue asset id. */
	@Nullable
	protected String feedback;
	/** EntityEffect asset id for a COSMETIC effect dressing this moment — a dash trail, a
	 * channel aura. Not a gameplay status effect. */
	@Nullable
	protected String effect;

	/**
	 * Each key uses appendInherited, so a child asset that omits a key keeps the parent's value;
	 * the copy lambda assigns the parent's reference, not a copy of it. All keys are optional, so
	 * an empty object decodes to a presentation with every cue null.
	 */
	public static final BuilderCodec<Presentation> CODEC = BuilderCodec.builder(Presentation.class, Presentation::new)
					.appendInherited(new KeyedCodec<>("Sound", Codec.STRING, false), (o, v) -> o.sound = v, o -> o.sound, (o, p) -> o.sound = p.sound)
					.add()
					.appendInherited(new KeyedCodec<>("Particles", Particles.getCODEC(), false), (o, v) -> o.particles = v, o -> o.particles, (o, p) -> o.particles = p.particles)
					.documentation("Particle system for this moment: a bare id string, or { Id, MaxMs } where MaxMs caps a world-position one-shot spawn's client playback in milliseconds (omit for the shared 4-second default; a model-attached emitter or an effect-carried particle is bounded by whatever it rides and ignores MaxMs).")
					.add()
					.appendInherited(new KeyedCodec<>("Animation", Animation.getCODEC(), false), (o, v) -> o.animation = v, o -> o.animation, (o, p) -> o.animation = p.animation)
					.documentation("Animation cue for this moment: a bare clip-key string, or { Name, Item, Slot } where Item names the ItemPlayerAnimations set the clip resolves in (omitted = the caster's held-item/Default set) and Slot the hotbar slot it plays against (omitted = the engine's Action slot).")
					.add()
					.appendInherited(new KeyedCodec<>("Camera", Codec.STRING, false), (o, v) -> o.camera = v, o -> o.camera, (o, p) -> o.camera = p.camera)
					.add()
					.appendInherited(new KeyedCodec<>("Feedback", Codec.STRING, false), (o, v) -> o.feedback = v, o -> o.feedback, (o, p) -> o.feedback = p.feedback)
					.add()
					.appendInherited(new KeyedCodec<>("Effect", Codec.STRING, false), (o, v) -> o.effect = v, o -> o.effect, (o, p) -> o.effect = p.effect)
					.documentation("EntityEffect asset id for a COSMETIC effect that dresses this moment (a dash trail, a channel aura). A gameplay status effect belongs on the owning Type's own top-level field, not here.")
					.add()
					.build();

	/** Particle spawn: a bare system id, or {@code { Id, MaxMs }} where {@code MaxMs} caps a
	 * world-position one-shot spawn's client playback. A model-attached emitter or an
	 * effect-carried particle ignores {@code maxMs}. */
	public static final class Particles {
		/** ParticleSystem asset id. */
		@Nullable protected String id;
		/** Optional playback cap, milliseconds; null = the shared default. See
		 * {@link Presentation#maxSecondsOrDefault(float)}. */
		@Nullable protected Long maxMs;

		/**
		 * Package-private access to the object form alone, for callers that need the BuilderCodec
		 * rather than the string-or-object union.
		 */
		static BuilderCodec<Particles> objectCodec() {
			return Holder.OBJECT_CODEC;
		}

		/** Both spellings: a bare particle system id, or {@code { Id, MaxMs }}. */
		@Nonnull
		public static Codec<Particles> getCODEC() {
			return Holder.UNION_CODEC;
		}

		/**
		 * The codecs sit in a nested holder so they are built on first use of getCODEC or
		 * objectCodec, not while the outer class is being set up.
		 */
		private static final class Holder {
			static final BuilderCodec<Particles> OBJECT_CODEC = BuilderCodec.builder(Particles.class, Particles::new)
							.appendInherited(new KeyedCodec<>("Id", Codec.STRING, false), (o, v) -> o.id = v, o -> o.id, (o, p) -> o.id = p.id)
							.add()
							.appendInherited(new KeyedCodec<>("MaxMs", Codec.LONG, false), (o, v) -> o.maxMs = v, o -> o.maxMs, (o, p) -> o.maxMs = p.maxMs)
							.add()
							.build();
			/**
			 * A bare string becomes a Particles whose maxMs is null, so playback falls back to the
			 * consumer's default, the same as an object that omits MaxMs.
			 */
			static final Codec<Particles> UNION_CODEC = new ScalarOrObjectCodec<>(OBJECT_CODEC, s -> Particles.of(s, null));
		}

		@Nonnull
		public static Particles of(@Nullable String id, @Nullable Long maxMs) {
			Particles p = new Particles();
			p.id = id;
			p.maxMs = maxMs;
			return p;
		}

		@Nullable
		public String getId() {
			return id;
		}

		@Nullable
		public Long getMaxMs() {
			return maxMs;
		}
	}

	/** Animation cue: a bare clip-key string, or {@code { Name, Item, Slot }} with optional
	 * item-set and slot overrides. */
	public static final class Animation {
		/** Clip key. */
		@Nullable protected String name;
		/** ItemPlayerAnimations set override; null = the caster's held-item/Default. */
		@Nullable protected String item;
		/** Hotbar slot override; null = the engine's Action slot. */
		@Nullable protected String slot;

		static BuilderCodec<Animation> objectCodec() {
			return Holder.OBJECT_CODEC;
		}

		/** Both spellings: a bare clip-key string, or the object form. */
		@Nonnull
		public static Codec<Animation> getCODEC() {
			return Holder.UNION_CODEC;
		}

		private static final class Holder {
			static final BuilderCodec<Animation> OBJECT_CODEC = BuilderCodec.builder(Animation.class, Animation::new)
							.appendInherited(new KeyedCodec<>("Name", Codec.STRING, false), (o, v) -> o.name = v, o -> o.name, (o, p) -> o.name = p.name)
							.add()
							.appendInherited(new KeyedCodec<>("Item", Codec.STRING, false), (o, v) -> o.item = v, o -> o.item, (o, p) -> o.item = p.item)
							.add()
							.appendInherited(new KeyedCodec<>("Slot", Codec.STRING, false), (o, v) -> o.slot = v, o -> o.slot, (o, p) -> o.slot = p.slot)
							.add()
							.build();
			/**
			 * A bare string sets only the clip name; item and slot stay null, which means the
			 * held-item/Default set and the engine's Action slot.
			 */
			static final Codec<Animation> UNION_CODEC = new ScalarOrObjectCodec<>(OBJECT_CODEC, s -> Animation.of(s, null, null));
		}

		/** Builds an animation cue in code. */
		@Nonnull
		public static Animation of(@Nullable String name, @Nullable String item,
						@Nullable String slot) {
			Animation a = new Animation();
			a.name = name;
			a.item = item;
			a.slot = slot;
			return a;
		}

		@Nullable
		public String getName() {
			return name;
		}

		@Nullable
		public String getItem() {
			return item;
		}

		@Nullable
		public String getSlot() {
			return slot;
		}
	}

	/**
	 * Accepts both spellings: a bare string, turned into a value by {@code fromString}, or
	 * the object form decoded by {@code objectCodec}. Always encodes the object form; the
	 * schema is {@code anyOf (string | object)}.
	 */
	private static final class ScalarOrObjectCodec<T> implements Codec<T> {
		private final BuilderCodec<T> objectCodec;
		private final Function<String, T> fromString;

		ScalarOrObjectCodec(@Nonnull BuilderCodec<T> objectCodec, @Nonnull Function<String, T> fromString) {
			this.objectCodec = objectCodec;
			this.fromString = fromString;
		}

		/**
		 * Decoding branches on the BSON type: a string goes to fromString, and anything else goes
		 * to the object codec, which handles a non-object value in its own way.
		 */
		@Override
		@Nonnull
		public T decode(@Nonnull BsonValue bsonValue, ExtraInfo extraInfo) {
			if (bsonValue.isString()) {
				return this.fromString.apply(bsonValue.asString().getValue());
			}
			return this.objectCodec.decode(bsonValue, extraInfo);
		}

		/**
		 * Encoding always writes the object form, even for a value that was read from a bare
		 * string, so a decode-then-encode round trip changes how the value is spelled.
		 */
		@Override
		@Nonnull
		public BsonValue encode(T value, ExtraInfo extraInfo) {
			return this.objectCodec.encode(value, extraInfo);
		}

		@Override
		@Nonnull
		public T decodeJson(@Nonnull RawJsonReader reader, ExtraInfo extraInfo) throws IOException {
			// 34 is '"': a bare string
			if (reader.peek() == 34) {
				// This branch checks only that the next character is a quote before reading the
				// string; every other token, including null, is passed to the object codec.
				return this.fromString.apply(reader.readString());
			}
			return this.objectCodec.decodeJson(reader, extraInfo);
		}

		public Schema toSchema(SchemaContext context) {
			// The schema allows both spellings so an editor accepts either the bare id or the
			// object form.
			return Schema.anyOf(new Schema[]{new StringSchema(), this.objectCodec.toSchema(context)});
		}
	}

	/** A presentation carrying a single sound. */
	@Nonnull
	public static Presentation ofSound(@Nullable String sound) {
		Presentation p = new Presentation();
		p.sound = sound;
		return p;
	}

	/** Sound + particles by id together. A null particles id leaves that cue unset. */
	@Nonnull
	public static Presentation of(@Nullable String sound, @Nullable String particlesId) {
		Presentation p = new Presentation();
		p.sound = sound;
		// A null id leaves particles null rather than creating an empty wrapper, so
		// getParticlesGroup reports that nothing was authored.
		p.particles = particlesId != null ? Particles.of(particlesId, null) : null;
		return p;
	}

	/** Full-field presentation built in code. */
	@Nonnull
	public static Presentation of(@Nullable String sound, @Nullable Particles particles, @Nullable Animation animation,
					@Nullable String camera, @Nullable String feedback, @Nullable String effect) {
		Presentation p = new Presentation();
		p.sound = sound;
		p.particles = particles;
		p.animation = animation;
		p.camera = camera;
		p.feedback = feedback;
		p.effect = effect;
		return p;
	}

	@Nullable
	public String getSound() {
		return this.sound;
	}

	/** The particle system id, null-safe. */
	@Nullable
	public String getParticles() {
		return this.particles != null ? this.particles.getId() : null;
	}

	/** The raw particle group, when a call site needs the whole wrapper, not just the id
	 * {@link #getParticles()} projects. May be null (no particles authored). */
	@Nullable
	public Particles getParticlesGroup() {
		return this.particles;
	}

	/** The clip key, null-safe. */
	@Nullable
	public String getAnimation() {
		// Returns null both when no animation is authored and when an object form leaves out Name.
		return this.animation != null ? this.animation.getName() : null;
	}

	/** The item-animation set override, null-safe; null = the caster's held-item/Default. */
	@Nullable
	public String getAnimationItem() {
		return this.animation != null ? this.animation.getItem() : null;
	}

	/** The hotbar slot override, null-safe; null = the engine's Action slot. */
	@Nullable
	public String getAnimationSlot() {
		return this.animation != null ? this.animation.getSlot() : null;
	}

	/** The raw animation group, when a call site needs name + overrides as one. May be
	 * null (no animation authored). */
	@Nullable
	public Animation getAnimationGroup() {
		return this.animation;
	}

	@Nullable
	public String getCamera() {
		return this.camera;
	}

	/** The feedback cue asset id, null-safe. */
	@Nullable
	public String getFeedback() {
		return this.feedback;
	}

	/** The cosmetic EntityEffect asset id to dress onto the moment, null-safe. */
	@Nullable
	public String getEffect() {
		return this.effect;
	}

	/** The authored playback bound in seconds (the wrapper stores ms). Null means none
	 * authored — the consumer's default applies. See {@link #maxSecondsOrDefault(float)}. */
	@Nullable
	public Float getParticlesMaxSeconds() {
		Long maxMs = this.particles != null ? this.particles.getMaxMs() : null;
		// Dividing by 1000f gives float seconds, for example MaxMs 1500 becomes 1.5f. A very large
		// long loses precision when converted to float.
		return maxMs != null ? maxMs / 1000f : null;
	}

	/** The authored playback bound in seconds, or {@code fallbackSeconds} when none is
	 * authored. */
	public float maxSecondsOrDefault(float fallbackSeconds) {
		Float authored = getParticlesMaxSeconds();
		// Only an absent MaxMs falls back. An authored 0 or negative value is returned as it is.
		return authored != null ? authored : fallbackSeconds;
	}

	/** Null-safe static twin for consumers holding a maybe-null presentation. */
	public static float maxSecondsOrDefault(@Nullable Presentation p, float fallbackSeconds) {
		return p != null ? p.maxSecondsOrDefault(fallbackSeconds) : fallbackSeconds;
	}
}
