/*
 * Picks targets for an ability by sweeping one authored shape around the caster, then starts
 * authored root interactions on each target, or one fallback root on the caster when nothing is
 * found. In firstRun, the cast frame is read first. Then sweep sends the work to a single shape
 * method. That method resolves its numbers from the frame, builds a TargetQuery with a predicate
 * taken from Filter, and may append the caster. forkInto starts each root on a duplicated context,
 * so the forks do not share target metadata. walk reports the same roots to a collector, and the
 * nested config classes are filled only through their codecs.
 */
package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionChainData;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.meta.DynamicMetaStore;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.StringTag;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.interaction.target.TargetHit;
import com.eltavan.common.interaction.target.TargetQuery;
import com.eltavan.common.interaction.target.TargetSweep;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.util.HostilityUtil;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector4d;

/**
 * The shape groups below are checked in the fixed order Ray, Sphere, Cone, SelfOnly. The first
 * non-null group wins, so if an asset authors more than one, the later ones are silently ignored.
 */
public final class MmoSelectInteraction extends SimpleInstantInteraction {
   public static final String TYPE_NAME = "MmoSelect";
   /**
    * Tags passed to walkInteractions, so a collector can tell roots reached through HitEntity from
    * roots reached through NoHit.
    */
   private static final StringTag TAG_HIT_ENTITY = StringTag.of("HitEntity");
   private static final StringTag TAG_NO_HIT = StringTag.of("NoHit");
   private static final String DIAGNOSTIC_INFO_ABILITY_ID = "vortex_lunge";
   /**
    * At most one shape group is used per run. Each group is null unless its key is present in the
    * asset.
    */
   @Nullable
   protected MmoSelectInteraction.Ray ray;
   @Nullable
   protected MmoSelectInteraction.Sphere sphere;
   @Nullable
   protected MmoSelectInteraction.Cone cone;
   @Nullable
   protected MmoSelectInteraction.SelfOnly selfOnly;
   @Nullable
   protected MmoSelectInteraction.Filter filter;
   /**
    * Root ids decoded from the asset. Null, blank or unresolvable entries are skipped at run time
    * rather than failing the interaction.
    */
   @Nullable
   protected String[] hitEntity;
   /**
    * Single fallback root id. It is only consulted when the sweep returns an empty list.
    */
   @Nullable
   protected String noHit;

   /**
    * Returns the codec held by the lazily initialised Holder class, so the codec graph is built on
    * first use.
    */
   @Nonnull
   public static BuilderCodec<MmoSelectInteraction> getCODEC() {
      return MmoSelectInteraction.Holder.CODEC;
   }

   /**
    * Tells the interaction system that this interaction's data comes from the server side rather
    * than the client.
    */
   @Nonnull
   public WaitForDataFrom getWaitForDataFrom() {
      return WaitForDataFrom.Server;
   }

   /**
    * The lambda's boolean is handed to InteractionOutcome.guard. True is returned after forking or
    * when hits exist, and false when there is no caster or the sweep is empty with no usable
    * NoHit.
    */
   protected void firstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext ctx,
         @Nonnull CooldownHandler cooldownHandler) {
      InteractionOutcome.guard(ctx, "MmoSelect", () -> {
         // Without an owning entity there is no origin, look direction or filter reference, so
         // nothing can be swept.
         Ref<EntityStore> caster = InteractionCtx.owner(ctx);
         if (caster == null) {
            return false;
         } else {
            Store<EntityStore> store = caster.getStore();
            // The frame supplies the values that each MmoNum is resolved against, and also the
            // ability id used for logging.
            MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, caster);
            List<TargetHit> hits = this.sweep(store, ctx, caster, frame);
            // The summary line is built on every run, but only the ability id compared below logs
            // it at info level. Every other ability logs it at fine level.
            String abilityId = frame.scopeId();
            String sweepLine = "MmoSelect: ability='" + abilityId + "' shape=" + this.shapeName()
                  + " hits=" + hits.size();
            if ("vortex_lunge".equals(abilityId)) {
               SafeLog.info(sweepLine);
            } else {
               SafeLog.fine(sweepLine);
            }

            // An empty sweep takes the NoHit branch even when HitEntity is authored, so HitEntity
            // roots never run without a target.
            if (hits.isEmpty()) {
               if (this.noHit != null && !this.noHit.isBlank()) {
                  // The id is looked up at run time. An id that does not resolve falls through to
                  // the warning and a false result instead of throwing.
                  RootInteraction noHitRoot = RootInteraction.getAssetMap().getAsset(this.noHit);
                  if (noHitRoot != null) {
                     // The fallback fork targets the caster and passes a null position, so no hit
                     // location is written for it.
                     this.forkInto(ctx, caster, null, noHitRoot);
                     return true;
                  }

                  SafeLog.warn("MmoSelect: NoHit id '" + this.noHit + "' did not resolve");
               }

               // Reached when NoHit is absent, blank or unresolvable.
               return false;
            } else {
               // Every non-blank id is forked once per hit, ordered hit by hit. For example, 3
               // hits and 2 resolvable ids give 6 forks. An unresolvable id is warned about once
               // per hit, so 3 hits give 3 warnings.
               if (this.hitEntity != null) {
                  for (TargetHit hit : hits) {
                     for (String rootId : this.hitEntity) {
                        if (rootId != null && !rootId.isBlank()) {
                           RootInteraction root = RootInteraction.getAssetMap().getAsset(rootId);
                           // A missing root only skips that one id. The remaining ids and hits
                           // still fork.
                           if (root == null) {
                              SafeLog.warn("MmoSelect: HitEntity id '" + rootId + "' did not resolve - skipped");
                           } else {
                              this.forkInto(ctx, hit.ref(), hit.position(), root);
                           }
                        }
                     }
                  }
               }

               // Returns true whenever there was at least one hit, even when HitEntity is null or
               // none of its ids resolved.
               return true;
            }
         }
      });
   }

   /**
    * Returns the raw candidate list for whichever shape is configured. An empty list means either
    * no shape was authored or no position could be read.
    */
   @Nonnull
   private List<TargetHit> sweep(@Nonnull Store<EntityStore> store, @Nonnull InteractionContext ctx,
         @Nonnull Ref<EntityStore> caster,
         @Nonnull MmoCastFrame frame) {
      // The order here matches shapeName, so the logged shape is always the one that was actually
      // swept.
      if (this.ray != null) {
         return this.sweepRay(store, ctx, caster, frame);
      } else if (this.sphere != null) {
         return this.sweepSphere(store, ctx, caster, frame);
      } else if (this.cone != null) {
         return this.sweepCone(store, ctx, caster, frame);
      } else {
         // SelfOnly runs no query and no Filter predicate. The single hit is the caster at its
         // current position, or nothing if that position cannot be read.
         if (this.selfOnly != null) {
            Vector3d pos = InteractionCtx.position(ctx, caster);
            return pos == null ? List.of() : List.of(TargetHit.of(caster, pos, 0.0, 0.0));
         } else {
            SafeLog.warn("MmoSelect: no shape group authored (Ray/Sphere/Cone/SelfOnly) - zero targets");
            return List.of();
         }
      }
   }

   /**
    * Used only for the log line. "none" corresponds to the branch in sweep that warns and returns
    * zero targets.
    */
   @Nonnull
   private String shapeName() {
      if (this.ray != null) {
         return "Ray";
      } else if (this.sphere != null) {
         return "Sphere";
      } else if (this.cone != null) {
         return "Cone";
      } else {
         return this.selfOnly != null ? "SelfOnly" : "none";
      }
   }

   /**
    * Casts a ray from the caster's eye along the look direction. If either vector is unavailable,
    * the result is empty.
    */
   @Nonnull
   private List<TargetHit> sweepRay(@Nonnull Store<EntityStore> store, @Nonnull InteractionContext ctx,
         @Nonnull Ref<EntityStore> caster,
         @Nonnull MmoCastFrame frame) {
      Vector3d origin = InteractionCtx.eyePosition(ctx, caster, 1.6);
      Vector3d direction = InteractionCtx.lookDirection(ctx, caster);
      if (origin != null && direction != null) {
         // An absent Distance or Radius resolves to 0.0, which is handed to the query unchanged.
         double distance = this.ray.distance != null ? this.ray.distance.resolve(frame) : 0.0;
         double radius = this.ray.radius != null ? this.ray.radius.resolve(frame) : 0.0;
         // The pierce count is clamped to at least 1. For example, an authored value of 0 or -3
         // becomes 1, and an absent Pierce also becomes 1.
         int pierce = this.ray.pierce != null ? Math.max(1, this.ray.pierce.resolveInt(frame)) : 1;
         // The pierce count becomes the query's target cap, and the radius is used to inflate the
         // ray.
         TargetQuery query = TargetQuery
               .builder(origin).direction(direction).owner(caster).maxDistance(distance).inflateRadius(radius)
               .maxTargets(pierce).filter(this.buildFilter(store, caster)).build();
         // The caster is appended after the sweep's cap is applied, so the final list can hold one
         // more entry than the cap.
         return this.appendCasterIfIncluded(ctx, caster, TargetSweep.ray(store, query));
      } else {
         return List.of();
      }
   }

   /**
    * The sphere is centred on the caster's position, not the eye, and has no direction. The radius
    * is used as the query's maximum distance.
    */
   @Nonnull
   private List<TargetHit> sweepSphere(@Nonnull Store<EntityStore> store, @Nonnull InteractionContext ctx,
         @Nonnull Ref<EntityStore> caster,
         @Nonnull MmoCastFrame frame) {
      Vector3d origin = InteractionCtx.position(ctx, caster);
      if (origin == null) {
         return List.of();
      } else {
         double radius = this.sphere.radius != null ? this.sphere.radius.resolve(frame) : 0.0;
         // Unlike the ray's pierce, an absent or non-positive MaxTargets is not clamped. A value
         // of 0 is passed to the query as is.
         int maxTargets = this.sphere.maxTargets != null ? this.sphere.maxTargets.resolveInt(frame) : 0;
         TargetQuery query = TargetQuery
               .builder(origin).owner(caster).maxDistance(radius).maxTargets(maxTargets)
               .filter(this.buildFilter(store, caster)).build();
         return this.appendCasterIfIncluded(ctx, caster, TargetSweep.volume(store, query));
      }
   }

   /**
    * The cone shares the ray's origin and direction lookup but uses the volume sweep with an angle
    * limit.
    */
   @Nonnull
   private List<TargetHit> sweepCone(@Nonnull Store<EntityStore> store, @Nonnull InteractionContext ctx,
         @Nonnull Ref<EntityStore> caster,
         @Nonnull MmoCastFrame frame) {
      Vector3d origin = InteractionCtx.eyePosition(ctx, caster, 1.6);
      Vector3d direction = InteractionCtx.lookDirection(ctx, caster);
      if (origin != null && direction != null) {
         double distance = this.cone.distance != null ? this.cone.distance.resolve(frame) : 0.0;
         // An absent AngleDegrees resolves to 0.0 degrees, and absent Distance and MaxTargets
         // resolve to 0.
         double angle = this.cone.angleDegrees != null ? this.cone.angleDegrees.resolve(frame) : 0.0;
         int maxTargets = this.cone.maxTargets != null ? this.cone.maxTargets.resolveInt(frame) : 0;
         TargetQuery query = TargetQuery
               .builder(origin).direction(direction).owner(caster).maxDistance(distance).coneAngleDegrees(angle)
               .maxTargets(maxTargets).filter(this.buildFilter(store, caster)).build();
         return this.appendCasterIfIncluded(ctx, caster, TargetSweep.volume(store, query));
      } else {
         return List.of();
      }
   }

   /**
    * The caster is added only when a Filter exists and its IncludeCaster is exactly true. The
    * sweep's own list is copied rather than modified, and the caster is placed last.
    */
   @Nonnull
   private List<TargetHit> appendCasterIfIncluded(@Nonnull InteractionContext ctx, @Nonnull Ref<EntityStore> caster,
         @Nonnull List<TargetHit> hits) {
      // A null Filter or a null IncludeCaster both count as false.
      if (this.filter != null && this.filter.includeCaster()) {
         Vector3d pos = InteractionCtx.position(ctx, caster);
         if (pos == null) {
            return hits;
         } else {
            // The capacity is sized for the hits plus the caster, to avoid a resize.
            List<TargetHit> withCaster = new ArrayList<>(hits.size() + 1);
            withCaster.addAll(hits);
            withCaster.add(TargetHit.of(caster, pos, 0.0, 0.0));
            return withCaster;
         }
      } else {
         return hits;
      }
   }

   /**
    * Builds the per-candidate predicate for the sweep. The Filter is captured once into a local
    * variable, so the lambda reads the same object for the whole query.
    */
   @Nonnull
   private Predicate<Ref<EntityStore>> buildFilter(@Nonnull Store<EntityStore> store,
         @Nonnull Ref<EntityStore> caster) {
      MmoSelectInteraction.Filter f = this.filter;
      // When no Filter group is authored, every geometric candidate is accepted, players included.
      if (f == null) {
         return candidate -> {
            return true;
         };
      } else {
         return candidate -> {
            // HostileOnly rejects any candidate that HostilityUtil does not report as hostile
            // towards the caster. When HostileOnly is false or absent, hostility is not checked.
            if (f.hostileOnly() && !HostilityUtil.isHostileTowards(store, candidate, caster)) {
               return false;
            } else {
               // Once a Filter is present, an absent IncludePlayers counts as false, so candidates
               // that resolve to a PlayerRef are rejected unless IncludePlayers is explicitly
               // true.
               if (!f.includePlayers()) {
                  PlayerRef pr;
                  // Any throwable from the player lookup is treated as "not a player", so the
                  // candidate is kept rather than the sweep being aborted.
                  try {
                     pr = PlayerAccess.playerRef(store, candidate);
                  } catch (Throwable ignored) {
                     pr = null;
                  }

                  if (pr != null) {
                     return false;
                  }
               }

               return true;
            }
         };
      }
   }

   /**
    * Starts one root on its own duplicated context, so per-target metadata never leaks into the
    * parent or into sibling forks.
    */
   private void forkInto(@Nonnull InteractionContext context, @Nonnull Ref<EntityStore> targetRef,
         @Nullable Vector3d hitPosition, @Nonnull RootInteraction hitRoot) {
      // Targets are written into the copy's meta store, not the shared context, so each fork keeps
      // its own target.
      InteractionContext sub = context.duplicate();
      DynamicMetaStore<InteractionContext> meta = sub.getMetaStore();
      meta.putMetaObject(Interaction.TARGET_ENTITY, targetRef);
      // The hit point is stored as a four-component vector with the fourth component set to 0.0.
      // When the position is null, as in the NoHit fork, no HIT_LOCATION is written.
      if (hitPosition != null) {
         meta.putMetaObject(Interaction.HIT_LOCATION,
               new Vector4d(hitPosition.x, hitPosition.y, hitPosition.z, 0.0));
      }

      // Both block-target entries are removed from the copy, so the forked root sees only the
      // entity target set above.
      meta.removeMetaObject(Interaction.TARGET_BLOCK);
      meta.removeMetaObject(Interaction.TARGET_BLOCK_RAW);
      // The fork gets fresh chain data but reuses the current chain's interaction type.
      context.fork(new InteractionChainData(), context.getChain().getType(), sub, hitRoot, false);
   }

   /**
    * Walks the HitEntity roots first, then the NoHit root, and stops at the first nested walk that
    * returns true. If none does, the base walk decides.
    */
   @Override
   public boolean walk(@Nonnull Collector collector, @Nonnull InteractionContext context) {
      // Ids are resolved the same way as at run time, and unresolvable or blank ids are skipped
      // without a warning.
      if (this.hitEntity != null) {
         for (String rootId : this.hitEntity) {
            if (rootId != null && !rootId.isBlank()) {
               RootInteraction root = RootInteraction.getAssetMap().getAsset(rootId);
               if (root != null && InteractionManager.walkInteractions(collector, context, TAG_HIT_ENTITY,
                     root.getInteractionIds())) {
                  return true;
               }
            }
         }
      }

      // NoHit is walked even when HitEntity is present, so a collector can reach both branches.
      if (this.noHit != null && !this.noHit.isBlank()) {
         RootInteraction root = RootInteraction.getAssetMap().getAsset(this.noHit);
         if (root != null && InteractionManager.walkInteractions(collector, context, TAG_NO_HIT,
               root.getInteractionIds())) {
            return true;
         }
      }

      // Reached only when no nested root walk returned true.
      return super.walk(collector, context);
   }

   /**
    * Cone parameters. Each one is an MmoNum that is resolved against the cast frame at sweep time.
    */
   public static final class Cone {
      @Nullable
      protected MmoNum distance;
      @Nullable
      protected MmoNum angleDegrees;
      @Nullable
      protected MmoNum maxTargets;

      @Nonnull
      static BuilderCodec<MmoSelectInteraction.Cone> getCODEC() {
         return MmoSelectInteraction.Cone.Holder.CODEC;
      }

      private static final class Holder {
         /**
          * Each key uses three lambdas: a setter for decoded values, a getter, and a copier that
          * takes the field from a parent instance for inherited assets.
          */
         static final BuilderCodec<MmoSelectInteraction.Cone> CODEC = ((BuilderCodec.Builder) ((BuilderCodec.Builder) ((BuilderCodec.Builder) BuilderCodec
               .builder(MmoSelectInteraction.Cone.class, MmoSelectInteraction.Cone::new)
               .appendInherited(new KeyedCodec("Distance", MmoNum.getCODEC()),
                     (BiConsumer<MmoSelectInteraction.Cone, MmoNum>) (o, v) -> o.distance = v, (Function<MmoSelectInteraction.Cone, MmoNum>) o -> o.distance,
                     (BiConsumer<MmoSelectInteraction.Cone, MmoSelectInteraction.Cone>) (o, p) -> o.distance = p.distance)
               .add())
               .appendInherited(new KeyedCodec("AngleDegrees", MmoNum.getCODEC()),
                     (BiConsumer<MmoSelectInteraction.Cone, MmoNum>) (o, v) -> o.angleDegrees = v, (Function<MmoSelectInteraction.Cone, MmoNum>) o -> o.angleDegrees,
                     (BiConsumer<MmoSelectInteraction.Cone, MmoSelectInteraction.Cone>) (o, p) -> o.angleDegrees = p.angleDegrees)
               .add())
               .appendInherited(new KeyedCodec("MaxTargets", MmoNum.getCODEC()),
                     (BiConsumer<MmoSelectInteraction.Cone, MmoNum>) (o, v) -> o.maxTargets = v, (Function<MmoSelectInteraction.Cone, MmoNum>) o -> o.maxTargets,
                     (BiConsumer<MmoSelectInteraction.Cone, MmoSelectInteraction.Cone>) (o, p) -> o.maxTargets = p.maxTargets)
               .add()).build();
      }
   }

   /**
    * Target policy flags. Each flag is a nullable Boolean, and any flag left unauthored counts as
    * false through isTrue.
    */
   public static final class Filter {
      @Nullable
      protected Boolean includeCaster;
      @Nullable
      protected Boolean includeAllies;
      @Nullable
      protected Boolean includePlayers;
      @Nullable
      protected Boolean hostileOnly;

      /**
       * These accessors are what buildFilter and appendCasterIfIncluded read, so null never
       * reaches the flag checks.
       */
      boolean includeCaster() {
         return isTrue(this.includeCaster);
      }

      boolean includePlayers() {
         return isTrue(this.includePlayers);
      }

      boolean hostileOnly() {
         return isTrue(this.hostileOnly);
      }

      /**
       * Returns true only for an explicit Boolean.TRUE. Both null and FALSE give false.
       */
      private static boolean isTrue(@Nullable Boolean b) {
         return Boolean.TRUE.equals(b);
      }

      @Nonnull
      static BuilderCodec<MmoSelectInteraction.Filter> getCODEC() {
         return MmoSelectInteraction.Filter.Holder.CODEC;
      }

      private static final class Holder {
         /**
          * The four boolean keys are decoded with the same setter, getter and parent-copy pattern
          * used for the shape groups.
          */
         static final BuilderCodec<MmoSelectInteraction.Filter> CODEC = ((BuilderCodec.Builder) ((BuilderCodec.Builder) ((BuilderCodec.Builder) ((BuilderCodec.Builder) BuilderCodec
               .builder(MmoSelectInteraction.Filter.class, MmoSelectInteraction.Filter::new)
               .appendInherited(new KeyedCodec("IncludeCaster", (Codec) Codec.BOOLEAN),
                     (BiConsumer<MmoSelectInteraction.Filter, Boolean>) (o, v) -> o.includeCaster = v, (Function<MmoSelectInteraction.Filter, Boolean>) o -> o.includeCaster,
                     (BiConsumer<MmoSelectInteraction.Filter, MmoSelectInteraction.Filter>) (o, p) -> o.includeCaster = p.includeCaster)
               .add())
               .appendInherited(new KeyedCodec("IncludeAllies", (Codec) Codec.BOOLEAN),
                     (BiConsumer<MmoSelectInteraction.Filter, Boolean>) (o, v) -> o.includeAllies = v, (Function<MmoSelectInteraction.Filter, Boolean>) o -> o.includeAllies,
                     (BiConsumer<MmoSelectInteraction.Filter, MmoSelectInteraction.Filter>) (o, p) -> o.includeAllies = p.includeAllies)
               .add())
               .appendInherited(new KeyedCodec("IncludePlayers", (Codec) Codec.BOOLEAN),
                     (BiConsumer<MmoSelectInteraction.Filter, Boolean>) (o, v) -> o.includePlayers = v, (Function<MmoSelectInteraction.Filter, Boolean>) o -> o.includePlayers,
                     (BiConsumer<MmoSelectInteraction.Filter, MmoSelectInteraction.Filter>) (o, p) -> o.includePlayers = p.includePlayers)
               .add())
               .appendInherited(new KeyedCodec("HostileOnly", (Codec) Codec.BOOLEAN),
                     (BiConsumer<MmoSelectInteraction.Filter, Boolean>) (o, v) -> o.hostileOnly = v, (Function<MmoSelectInteraction.Filter, Boolean>) o -> o.hostileOnly,
                     (BiConsumer<MmoSelectInteraction.Filter, MmoSelectInteraction.Filter>) (o, p) -> o.hostileOnly = p.hostileOnly)
               .add()).build();
      }
   }

   /**
    * Ray parameters. Pierce caps how many targets the ray may collect, after clamping to at least
    * 1.
    */
   public static final class Ray {
      @Nullable
      protected MmoNum distance;
      @Nullable
      protected MmoNum radius;
      @Nullable
      protected MmoNum pierce;

      @Nonnull
      static BuilderCodec<MmoSelectInteraction.Ray> getCODEC() {
         return MmoSelectInteraction.Ray.Holder.CODEC;
      }

      private static final class Holder {
         /**
          * Distance, Radius and Pierce are each optional and inherited from a parent asset when it
          * sets them.
          */
         static final BuilderCodec<MmoSelectInteraction.Ray> CODEC = ((BuilderCodec.Builder) ((BuilderCodec.Builder) ((BuilderCodec.Builder) BuilderCodec
               .builder(MmoSelectInteraction.Ray.class, MmoSelectInteraction.Ray::new)
               .appendInherited(new KeyedCodec("Distance", MmoNum.getCODEC()),
                     (BiConsumer<MmoSelectInteraction.Ray, MmoNum>) (o, v) -> o.distance = v, (Function<MmoSelectInteraction.Ray, MmoNum>) o -> o.distance,
                     (BiConsumer<MmoSelectInteraction.Ray, MmoSelectInteraction.Ray>) (o, p) -> o.distance = p.distance)
               .add())
               .appendInherited(new KeyedCodec("Radius", MmoNum.getCODEC()),
                     (BiConsumer<MmoSelectInteraction.Ray, MmoNum>) (o, v) -> o.radius = v, (Function<MmoSelectInteraction.Ray, MmoNum>) o -> o.radius,
                     (BiConsumer<MmoSelectInteraction.Ray, MmoSelectInteraction.Ray>) (o, p) -> o.radius = p.radius)
               .add())
               .appendInherited(new KeyedCodec("Pierce", MmoNum.getCODEC()),
                     (BiConsumer<MmoSelectInteraction.Ray, MmoNum>) (o, v) -> o.pierce = v, (Function<MmoSelectInteraction.Ray, MmoNum>) o -> o.pierce,
                     (BiConsumer<MmoSelectInteraction.Ray, MmoSelectInteraction.Ray>) (o, p) -> o.pierce = p.pierce)
               .add()).build();
      }
   }

   /**
    * A marker group with no fields. Its presence alone selects the self-only branch in sweep.
    */
   public static final class SelfOnly {
      @Nonnull
      static BuilderCodec<MmoSelectInteraction.SelfOnly> getCODEC() {
         return MmoSelectInteraction.SelfOnly.Holder.CODEC;
      }

      private static final class Holder {
         /**
          * The codec has no keys, so any authored SelfOnly object decodes to an empty instance.
          */
         static final BuilderCodec<MmoSelectInteraction.SelfOnly> CODEC = BuilderCodec
               .builder(MmoSelectInteraction.SelfOnly.class, MmoSelectInteraction.SelfOnly::new).build();
      }
   }

   /**
    * Sphere parameters. The radius is used as the query's maximum distance around the caster's
    * position.
    */
   public static final class Sphere {
      @Nullable
      protected MmoNum radius;
      @Nullable
      protected MmoNum maxTargets;

      @Nonnull
      static BuilderCodec<MmoSelectInteraction.Sphere> getCODEC() {
         return MmoSelectInteraction.Sphere.Holder.CODEC;
      }

      private static final class Holder {
         /**
          * Radius and MaxTargets follow the same optional, inherited decoding as the other shape
          * groups.
          */
         static final BuilderCodec<MmoSelectInteraction.Sphere> CODEC = ((BuilderCodec.Builder) ((BuilderCodec.Builder) BuilderCodec
               .builder(MmoSelectInteraction.Sphere.class, MmoSelectInteraction.Sphere::new)
               .appendInherited(new KeyedCodec("Radius", MmoNum.getCODEC()),
                     (BiConsumer<MmoSelectInteraction.Sphere, MmoNum>) (o, v) -> o.radius = v, (Function<MmoSelectInteraction.Sphere, MmoNum>) o -> o.radius,
                     (BiConsumer<MmoSelectInteraction.Sphere, MmoSelectInteraction.Sphere>) (o, p) -> o.radius = p.radius)
               .add())
               .appendInherited(new KeyedCodec("MaxTargets", MmoNum.getCODEC()),
                     (BiConsumer<MmoSelectInteraction.Sphere, MmoNum>) (o, v) -> o.maxTargets = v, (Function<MmoSelectInteraction.Sphere, MmoNum>) o -> o.maxTargets,
                     (BiConsumer<MmoSelectInteraction.Sphere, MmoSelectInteraction.Sphere>) (o, p) -> o.maxTargets = p.maxTargets)
               .add()).build();
      }
   }

   /**
    * Holds the top-level codec, which extends SimpleInstantInteraction.CODEC, so inherited base
    * keys decode alongside the ones added here.
    */
   private static final class Holder {
      /**
       * The shape groups are independent optional keys. Exclusivity is not enforced at decode
       * time, only by the check order in sweep.
       */
      static final BuilderCodec<MmoSelectInteraction> CODEC = ((BuilderCodec.Builder) ((BuilderCodec.Builder) ((BuilderCodec.Builder) ((BuilderCodec.Builder) ((BuilderCodec.Builder) ((BuilderCodec.Builder) ((BuilderCodec.Builder) BuilderCodec
            .builder(MmoSelectInteraction.class, MmoSelectInteraction::new, SimpleInstantInteraction.CODEC)
            .appendInherited(new KeyedCodec("Ray", MmoSelectInteraction.Ray.getCODEC()),
                  (BiConsumer<MmoSelectInteraction, MmoSelectInteraction.Ray>) (i, v) -> i.ray = v, (Function<MmoSelectInteraction, MmoSelectInteraction.Ray>) i -> i.ray,
                  (BiConsumer<MmoSelectInteraction, MmoSelectInteraction>) (i, p) -> i.ray = p.ray)
            .documentation(
                  "A forward ray sweep from the caster's eye. Mutually exclusive with Sphere/Cone/SelfOnly.")
            .add())
            .appendInherited(new KeyedCodec("Sphere", MmoSelectInteraction.Sphere.getCODEC()),
                  (BiConsumer<MmoSelectInteraction, MmoSelectInteraction.Sphere>) (i, v) -> i.sphere = v, (Function<MmoSelectInteraction, MmoSelectInteraction.Sphere>) i -> i.sphere,
                  (BiConsumer<MmoSelectInteraction, MmoSelectInteraction>) (i, p) -> i.sphere = p.sphere)
            .documentation("An omnidirectional sphere sweep centered on the caster.").add())
            .appendInherited(new KeyedCodec("Cone", MmoSelectInteraction.Cone.getCODEC()),
                  (BiConsumer<MmoSelectInteraction, MmoSelectInteraction.Cone>) (i, v) -> i.cone = v, (Function<MmoSelectInteraction, MmoSelectInteraction.Cone>) i -> i.cone,
                  (BiConsumer<MmoSelectInteraction, MmoSelectInteraction>) (i, p) -> i.cone = p.cone)
            .documentation("A forward cone sweep from the caster's eye.").add())
            .appendInherited(new KeyedCodec("SelfOnly", MmoSelectInteraction.SelfOnly.getCODEC()),
                  (BiConsumer<MmoSelectInteraction, MmoSelectInteraction.SelfOnly>) (i, v) -> i.selfOnly = v, (Function<MmoSelectInteraction, MmoSelectInteraction.SelfOnly>) i -> i.selfOnly,
                  (BiConsumer<MmoSelectInteraction, MmoSelectInteraction>) (i, p) -> i.selfOnly = p.selfOnly)
            .documentation("No sweep - the single target is the caster itself.").add())
            .appendInherited(new KeyedCodec("Filter", MmoSelectInteraction.Filter.getCODEC()),
                  (BiConsumer<MmoSelectInteraction, MmoSelectInteraction.Filter>) (i, v) -> i.filter = v, (Function<MmoSelectInteraction, MmoSelectInteraction.Filter>) i -> i.filter,
                  (BiConsumer<MmoSelectInteraction, MmoSelectInteraction>) (i, p) -> i.filter = p.filter)
            .documentation("Post-geometry candidate policy (hostility/allies/players/caster).").add())
            .appendInherited(new KeyedCodec("HitEntity", RootInteraction.CHILD_ASSET_CODEC_ARRAY),
                  (BiConsumer<MmoSelectInteraction, String[]>) (i, v) -> i.hitEntity = v, (Function<MmoSelectInteraction, String[]>) i -> i.hitEntity,
                  (BiConsumer<MmoSelectInteraction, MmoSelectInteraction>) (i, p) -> i.hitEntity = p.hitEntity)
            .documentation("RootInteraction ids forked INDEPENDENTLY per hit target.").add())
            .appendInherited(new KeyedCodec("NoHit", (Codec) RootInteraction.CHILD_ASSET_CODEC),
                  (BiConsumer<MmoSelectInteraction, String>) (i, v) -> i.noHit = v, (Function<MmoSelectInteraction, String>) i -> i.noHit,
                  (BiConsumer<MmoSelectInteraction, MmoSelectInteraction>) (i, p) -> i.noHit = p.noHit)
            .documentation(
                  "RootInteraction id forked once when the sweep finds zero targets. Absent = zero targets resolves Failed instead.")
            .add()).build();
   }
}
