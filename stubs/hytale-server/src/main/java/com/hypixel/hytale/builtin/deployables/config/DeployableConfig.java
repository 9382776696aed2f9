// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.builtin.deployables.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;

/**
 * What a deployable (a placed turret, zone, ...) is: how long it lives and how many may exist. The
 * {@code "Type"} key picks the kind; plug-ins register their own kinds on {@link #CODEC}.
 */
public abstract class DeployableConfig {

    /** Decodes any registered deployable kind by its {@code "Type"} key. */
    public static final CodecMapCodec<DeployableConfig> CODEC = new CodecMapCodec<>();

    /** The fields every kind has. */
    public static final BuilderCodec<DeployableConfig> BASE_CODEC = BuilderCodec.builder(DeployableConfig.class, null)
            .appendInherited(new KeyedCodec<>("LiveDuration", Codec.FLOAT), (c, v) -> c.liveDuration = v,
                    c -> c.liveDuration, (c, p) -> c.liveDuration = p.liveDuration).add()
            .appendInherited(new KeyedCodec<>("CountTowardsGlobalLimit", Codec.BOOLEAN),
                    (c, v) -> c.countTowardsGlobalLimit = v, c -> c.countTowardsGlobalLimit,
                    (c, p) -> c.countTowardsGlobalLimit = p.countTowardsGlobalLimit).add()
            .appendInherited(new KeyedCodec<>("MaxLiveCount", Codec.INTEGER), (c, v) -> c.maxLiveCount = v,
                    c -> c.maxLiveCount, (c, p) -> c.maxLiveCount = p.maxLiveCount).add()
            .build();

    protected float liveDuration = 1.0f;
    protected boolean countTowardsGlobalLimit = true;
    protected int maxLiveCount = Integer.MAX_VALUE;

    /** Seconds the deployable lives. */
    public float getLiveDuration() {
        return liveDuration;
    }

    public long getLiveDurationInMillis() {
        return (long) (liveDuration * 1000f);
    }

    public boolean getCountTowardsGlobalLimit() {
        return countTowardsGlobalLimit;
    }

    /** How many of this kind one owner may have at once ({@code Integer.MAX_VALUE} = no limit). */
    public int getMaxLiveCount() {
        return maxLiveCount;
    }
}
