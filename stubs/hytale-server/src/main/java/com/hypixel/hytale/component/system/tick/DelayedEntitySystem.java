// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component.system.tick;

/** A ticking system that runs only once per interval, with the time elapsed since its last run. */
public abstract class DelayedEntitySystem<ECS_TYPE> extends EntityTickingSystem<ECS_TYPE> {
    private final float intervalSec;
    private float elapsed;

    protected DelayedEntitySystem(float intervalSec) {
        this.intervalSec = intervalSec;
    }

    /** Adds a tick's time; returns the time to run with when the interval is reached, else 0. */
    public float advance(float dt) {
        elapsed += dt;
        if (elapsed < intervalSec) return 0f;
        float run = elapsed;
        elapsed = 0f;
        return run;
    }
}
