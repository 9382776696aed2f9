// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.AssetCodecMapCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.asset.BuiltinAssetStores;
import com.hypixel.hytale.server.core.asset.IndexedAssetMap;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.meta.MetaKey;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.MovementConditionInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.none.EffectConditionInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.none.RunRootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.none.SerialInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.none.StatsConditionInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.none.StatsConditionWithModifierInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.ClearEntityEffectInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.DamageEntityInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.Operation;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;
import org.joml.Vector4d;

/**
 * One step of an item/ability interaction chain, loaded from {@code Server/Item/Interactions}. The
 * JSON {@code "Type"} picks the subclass through {@link #CODEC}; plug-ins register their own types.
 * The engine runs a step by calling {@link #tick0} (first with {@code firstRun} true); the step
 * reports its outcome in {@code context.getState().state}.
 */
public abstract class Interaction implements Operation, JsonAssetWithMap<String, IndexedAssetMap<String, Interaction>> {

    /** The entity a step targets (set by selectors and forks). */
    public static final MetaKey<Ref<EntityStore>> TARGET_ENTITY = new MetaKey<>("TargetEntity");
    /** Where a hit landed: x, y, z and w (unused). */
    public static final MetaKey<Vector4d> HIT_LOCATION = new MetaKey<>("HitLocation");
    /** The targeted block position. */
    public static final MetaKey<Vector3i> TARGET_BLOCK = new MetaKey<>("TargetBlock");
    /** The targeted block position before any placement offset. */
    public static final MetaKey<Vector3i> TARGET_BLOCK_RAW = new MetaKey<>("TargetBlockRaw");

    /** The fields every interaction type has. */
    public static final BuilderCodec<Interaction> ABSTRACT_CODEC = BuilderCodec.builder(Interaction.class, null)
            .appendInherited(new KeyedCodec<>("RunTime", Codec.FLOAT), (i, v) -> i.runTime = v,
                    i -> i.runTime, (i, p) -> i.runTime = p.runTime).add()
            .appendInherited(new KeyedCodec<>("Effects", InteractionEffects.CODEC), (i, v) -> i.effects = v,
                    i -> i.effects, (i, p) -> i.effects = p.effects).add()
            .build();

    /** Decodes any registered interaction type by its {@code "Type"} key. */
    public static final AssetCodecMapCodec<String, Interaction> CODEC =
            new AssetCodecMapCodec<>(Codec.STRING, (i, k) -> i.id = k, (i, d) -> i.data = d);

    /** An interaction referenced by id, or defined inline (then loaded as its own asset). */
    public static final Codec<String> CHILD_ASSET_CODEC = new ContainedAssetCodec<>(Interaction.class, CODEC);

    private static final int MAX_FOLLOW_DEPTH = 64;

    protected String id;
    protected AssetExtraInfo.Data data;
    protected float runTime;
    @Nullable
    protected InteractionEffects effects;

    public static AssetStore<String, Interaction, IndexedAssetMap<String, Interaction>> getAssetStore() {
        return Store.STORE;
    }

    public static IndexedAssetMap<String, Interaction> getAssetMap() {
        return Store.STORE.getAssetMap();
    }

    @Override
    public String getId() {
        return id;
    }

    public AssetExtraInfo.Data getData() {
        return data;
    }

    /** How long the step runs, in seconds (0 = instant). */
    public float getRunTime() {
        return runTime;
    }

    @Nullable
    public InteractionEffects getEffects() {
        return effects;
    }

    /** Whose data the step waits for before it can finish. Server-side steps wait for nobody. */
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.None;
    }

    @Override
    public Object getInnerOperation() {
        return this;
    }

    /**
     * Runs the step on the server. {@code firstRun} is true on the first tick; {@code time} is the
     * time since the step started, in seconds.
     */
    protected abstract void tick0(boolean firstRun, float time, @Nonnull InteractionType type,
                                  @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler);

    /** Runs the step as the client would predict it (no server effects). */
    protected void simulateTick0(boolean firstRun, float time, @Nonnull InteractionType type,
                                 @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
    }

    /**
     * Runs this step to its end as the server would: the first tick, then (for a step still running)
     * a tick at the end of its {@code RunTime}, then the {@code Next}/{@code Failed} step of a
     * {@link SimpleInteraction}. Returns the final state, which is also left in the context.
     */
    public final InteractionState run(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                                      @Nonnull CooldownHandler cooldownHandler) {
        return run(type, context, cooldownHandler, 0);
    }

    private InteractionState run(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler,
                                 int depth) {
        if (depth > MAX_FOLLOW_DEPTH) {
            context.getState().state = InteractionState.Failed;
            return InteractionState.Failed;
        }
        context.getState().state = InteractionState.NotFinished;
        tick0(true, 0f, type, context, cooldownHandler);
        if (context.getState().state == InteractionState.NotFinished) {
            tick0(false, runTime, type, context, cooldownHandler);
        }
        if (context.getState().state == InteractionState.NotFinished) {
            context.getState().state = InteractionState.Finished;
        }
        InteractionState result = context.getState().state;
        if (this instanceof SimpleInteraction simple) {
            String followId = result == InteractionState.Failed ? simple.getFailed() : simple.getNext();
            Interaction follow = followId == null ? null : getAssetMap().getAsset(followId);
            if (follow != null) result = follow.run(type, context, cooldownHandler, depth + 1);
        }
        return result;
    }

    /**
     * Visits the interactions this step can lead to. Returns true when the collector ended the walk.
     * A step with no children has nothing to walk.
     */
    public boolean walk(@Nonnull Collector collector, @Nonnull InteractionContext context) {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }

    /** The store, made (with the built-in types registered) on first use. */
    private static final class Store {
        static final AssetStore<String, Interaction, IndexedAssetMap<String, Interaction>> STORE;

        static {
            CODEC.register("Simple", SimpleInteraction.class, SimpleInteraction.CODEC);
            CODEC.register("Serial", SerialInteraction.class, SerialInteraction.CODEC);
            CODEC.register("RunRootInteraction", RunRootInteraction.class, RunRootInteraction.CODEC);
            CODEC.register("DamageEntity", DamageEntityInteraction.class, DamageEntityInteraction.CODEC);
            CODEC.register("ClearEntityEffect", ClearEntityEffectInteraction.class, ClearEntityEffectInteraction.CODEC);
            CODEC.register("EffectCondition", EffectConditionInteraction.class, EffectConditionInteraction.CODEC);
            CODEC.register("StatsCondition", StatsConditionInteraction.class, StatsConditionInteraction.CODEC);
            CODEC.register("StatsConditionWithModifier", StatsConditionWithModifierInteraction.class,
                    StatsConditionWithModifierInteraction.CODEC);
            CODEC.register("MovementCondition", MovementConditionInteraction.class, MovementConditionInteraction.CODEC);
            STORE = BuiltinAssetStores.register(Interaction.class, "Item/Interactions", CODEC);
        }
    }
}
