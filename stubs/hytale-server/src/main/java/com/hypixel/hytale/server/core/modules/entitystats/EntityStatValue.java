// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * One stat of an entity: its current value between a minimum and a maximum. Modifiers move the
 * bounds (additive ones first, then multiplicative ones) and the value is kept inside them.
 */
public class EntityStatValue {
    private final int index;
    private final String id;
    private final float baseMin;
    private final float baseMax;
    private final Map<String, Modifier> modifiers = new LinkedHashMap<>();
    private float min;
    private float max;
    private float value;

    public EntityStatValue(int index, EntityStatType type) {
        this.index = index;
        this.id = type.getId();
        this.baseMin = type.getMin();
        this.baseMax = type.getMax();
        this.min = baseMin;
        this.max = baseMax;
        this.value = clamp(type.getInitialValue());
    }

    public int getIndex() {
        return index;
    }

    public String getId() {
        return id;
    }

    public float get() {
        return value;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    /** Sets the value, kept within the bounds; returns the new value. */
    public float set(float newValue) {
        value = clamp(newValue);
        return value;
    }

    private float clamp(float v) {
        return Math.max(min, Math.min(max, v));
    }

    /** The modifiers by key, in the order they were put. */
    public Map<String, Modifier> getModifiers() {
        return Collections.unmodifiableMap(modifiers);
    }

    @Nullable
    Modifier putModifier(String key, Modifier modifier) {
        Modifier old = modifiers.put(key, modifier);
        recompute();
        return old;
    }

    @Nullable
    Modifier removeModifier(String key) {
        Modifier old = modifiers.remove(key);
        if (old != null) recompute();
        return old;
    }

    private void recompute() {
        min = bound(Modifier.ModifierTarget.MIN, baseMin);
        max = bound(Modifier.ModifierTarget.MAX, baseMax);
        value = clamp(value);
    }

    private float bound(Modifier.ModifierTarget target, float base) {
        float v = base;
        for (Modifier m : modifiers.values()) {
            if (m.getTarget() == target && !isMultiplicative(m)) v = m.apply(v);
        }
        for (Modifier m : modifiers.values()) {
            if (m.getTarget() == target && isMultiplicative(m)) v = m.apply(v);
        }
        return v;
    }

    private static boolean isMultiplicative(Modifier m) {
        return m instanceof StaticModifier s && s.getCalculationType() == StaticModifier.CalculationType.MULTIPLICATIVE;
    }

    @Override
    public String toString() {
        return id + "=" + value + " [" + min + ".." + max + "]";
    }
}
