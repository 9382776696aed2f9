// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.MovementEffects;

import javax.annotation.Nullable;

/** What an entity effect does to the entity while active: speed changes for NPCs and for players. */
public class ApplicationEffects {

    private static final BuilderCodec<MovementEffects> MOVEMENT_CODEC = BuilderCodec.builder(MovementEffects.class, MovementEffects::new)
            .append(new KeyedCodec<>("SpeedMultiplier", Codec.FLOAT), (m, v) -> m.speedMultiplier = v, m -> m.speedMultiplier).add()
            .build();

    public static final BuilderCodec<ApplicationEffects> CODEC = BuilderCodec.builder(ApplicationEffects.class, ApplicationEffects::new)
            .append(new KeyedCodec<>("HorizontalSpeedMultiplier", Codec.FLOAT),
                    (a, v) -> a.horizontalSpeedMultiplier = v, a -> a.horizontalSpeedMultiplier).add()
            .append(new KeyedCodec<>("MovementEffects", MOVEMENT_CODEC), (a, v) -> a.movementEffects = v, a -> a.movementEffects).add()
            .build();

    /** Speed factor for NPC movement (players ignore it). */
    private float horizontalSpeedMultiplier = 1f;
    /** Movement changes sent to a player client. */
    @Nullable
    private MovementEffects movementEffects;

    public float getHorizontalSpeedMultiplier() {
        return horizontalSpeedMultiplier;
    }

    /** The client packet form. */
    public com.hypixel.hytale.protocol.ApplicationEffects toPacket() {
        com.hypixel.hytale.protocol.ApplicationEffects packet = new com.hypixel.hytale.protocol.ApplicationEffects();
        packet.horizontalSpeedMultiplier = horizontalSpeedMultiplier;
        packet.movementEffects = movementEffects == null ? null : new MovementEffects(movementEffects.speedMultiplier);
        return packet;
    }
}
