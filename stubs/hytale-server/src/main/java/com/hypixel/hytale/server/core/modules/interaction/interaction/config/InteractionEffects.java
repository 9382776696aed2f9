// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.protocol.ModelTrail;

import javax.annotation.Nullable;

/** What an interaction shows while it runs: the item animation to play and weapon trails. */
public class InteractionEffects {

    private static final BuilderCodec<ModelTrail> TRAIL_CODEC = BuilderCodec.builder(ModelTrail.class, ModelTrail::new)
            .append(new KeyedCodec<>("TrailId", Codec.STRING), (t, v) -> t.trailId = v, t -> t.trailId).add()
            .append(new KeyedCodec<>("TargetNodeName", Codec.STRING), (t, v) -> t.targetNodeName = v, t -> t.targetNodeName).add()
            .build();

    public static final BuilderCodec<InteractionEffects> CODEC = BuilderCodec.builder(InteractionEffects.class, InteractionEffects::new)
            .append(new KeyedCodec<>("ItemAnimationId", Codec.STRING), (e, v) -> e.itemAnimationId = v, e -> e.itemAnimationId).add()
            .append(new KeyedCodec<>("ItemPlayerAnimationsId", Codec.STRING),
                    (e, v) -> e.itemPlayerAnimationsId = v, e -> e.itemPlayerAnimationsId).add()
            .append(new KeyedCodec<>("WaitForAnimationToFinish", Codec.BOOLEAN),
                    (e, v) -> e.waitForAnimationToFinish = v, e -> e.waitForAnimationToFinish).add()
            .append(new KeyedCodec<>("StartDelay", Codec.FLOAT), (e, v) -> e.startDelay = v, e -> e.startDelay).add()
            .append(new KeyedCodec<>("Trails", new ArrayCodec<>(TRAIL_CODEC, ModelTrail[]::new)),
                    (e, v) -> e.trails = v, e -> e.trails).add()
            .build();

    @Nullable
    private String itemAnimationId;
    @Nullable
    private String itemPlayerAnimationsId;
    private boolean waitForAnimationToFinish;
    private float startDelay;
    @Nullable
    private ModelTrail[] trails;

    @Nullable
    public String getItemAnimationId() {
        return itemAnimationId;
    }

    @Nullable
    public String getItemPlayerAnimationsId() {
        return itemPlayerAnimationsId;
    }

    public boolean isWaitForAnimationToFinish() {
        return waitForAnimationToFinish;
    }

    public float getStartDelay() {
        return startDelay;
    }

    @Nullable
    public ModelTrail[] getTrails() {
        return trails;
    }
}
