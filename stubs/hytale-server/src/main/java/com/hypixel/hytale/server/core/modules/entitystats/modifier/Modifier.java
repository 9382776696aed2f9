// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entitystats.modifier;

/** Changes the minimum or maximum of a stat. */
public abstract class Modifier {

    public enum ModifierTarget {
        MIN,
        MAX
    }

    protected ModifierTarget target;

    protected Modifier(ModifierTarget target) {
        this.target = target;
    }

    public ModifierTarget getTarget() {
        return target;
    }

    /** The bound after this modifier is applied to {@code value}. */
    public abstract float apply(float value);
}
