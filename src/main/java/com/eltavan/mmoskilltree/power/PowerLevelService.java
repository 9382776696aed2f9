package com.eltavan.mmoskilltree.power;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.ability.modifier.ParamClampTable;
import com.eltavan.mmoskilltree.config.SkillTreeConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.skill.LevelCurve;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Process-local registry and recompute/cache logic for the power level. Holds the registered pillar
 * providers (built-ins seeded, others added via {@code register}), the current
 * {@link PowerLevelSettings}, and the cache-epoch machinery.
 *
 * <p>The epoch is a single sum of the settings and registry change counters and the
 * {@link ParamClampTable}, {@link SkillTreeConfig}, skill-roster and level-curve generations, so any of
 * them moving invalidates every cached value. Mutations invalidate via the per-player dirty flag.
 */
public final class PowerLevelService {

    private static final PowerLevelService INSTANCE = new PowerLevelService();

    /** A registered pillar: its stable id, its default weight, and the provider. */
    public record RegisteredPillar(@Nonnull String id, double defaultWeight, @Nonnull PowerPillarProvider provider) {}

    /** id to pillar; copy-on-write on (un)register so readers see an immutable snapshot. */
    @Nonnull
    private volatile Map<String, RegisteredPillar> pillars = Collections.emptyMap();

    @Nonnull
    private volatile PowerLevelSettings settings = PowerLevelSettings.neutralFallback();

    /** Bumped on setSettings so new settings invalidate every cached power level without a sweep. */
    private volatile int settingsEpoch = 0;

    /** Bumped on (un)register so an added/removed pillar invalidates caches. */
    private volatile int registryEpoch = 0;

    private PowerLevelService() {
        registerBuiltins();
    }

    /** Process-local singleton. */
    @Nonnull
    public static PowerLevelService getInstance() {
        return INSTANCE;
    }

    // ===== Registry (provider seam) =====

    private void registerBuiltins() {
        register(new RegisteredPillar("combat", 0, BuiltinPowerPillars.combat()));
        register(new RegisteredPillar("statRewards", 0, BuiltinPowerPillars.statRewards()));
        register(new RegisteredPillar("maxHealth", 0, BuiltinPowerPillars.maxHealth()));
        register(new RegisteredPillar("abilities", 0, BuiltinPowerPillars.abilities()));
        register(new RegisteredPillar("mastery", 0, BuiltinPowerPillars.mastery()));
        register(new RegisteredPillar("achievements", 0, BuiltinPowerPillars.achievements()));
    }

    /** Register (or replace) a pillar. Copy-on-write so concurrent computes see an immutable snapshot. */
    public synchronized void register(@Nonnull RegisteredPillar pillar) {
        // A LinkedHashMap keeps registration order, so pillars are summed in a stable order;
        // replacing an id keeps its original position.
        LinkedHashMap<String, RegisteredPillar> next = new LinkedHashMap<>(pillars);
        next.put(pillar.id(), pillar);
        pillars = Collections.unmodifiableMap(next);
        // This is a plain increment, made safe by the synchronized method; readers only need the
        // volatile read.
        registryEpoch++; // a new pillar moves the result — never serve a pre-registration cache
    }

    /** Unregister a pillar by id. Returns true if it was present. */
    public synchronized boolean unregister(@Nonnull String id) {
        if (!pillars.containsKey(id)) {
            return false;
        }
        LinkedHashMap<String, RegisteredPillar> next = new LinkedHashMap<>(pillars);
        next.remove(id);
        pillars = Collections.unmodifiableMap(next);
        registryEpoch++; // a removed pillar moves the result — never serve a cache that still counts it
        return true;
    }

    /** Immutable snapshot of the registry, keyed by pillar id. */
    @Nonnull
    public Map<String, RegisteredPillar> pillars() {
        return pillars;
    }

    // ===== Settings =====

    @Nonnull
    public PowerLevelSettings getSettings() {
        return settings;
    }

    /** Swap in new settings and invalidate every cached power level. */
    public synchronized void setSettings(@Nonnull PowerLevelSettings settings) {
        this.settings = settings;
        settingsEpoch++;
    }

    // ===== Compute / cache =====

    /**
     * The cache epoch: the sum of the settings change count, the registry change count, the
     * {@link ParamClampTable#generation()}, the {@link SkillTreeConfig#generation()}, the
     * {@link SkillRegistry#rosterGeneration() roster generation} and the
     * {@link LevelCurve#generation() level-curve generation}.
     */
    public long currentEpoch() {
        // Because the counters are summed, one counter rising while another falls by the same
        // amount would leave the epoch unchanged. Every counter here only grows, so the sum always
        // rises.
        return (long) settingsEpoch + registryEpoch + ParamClampTable.getInstance().generation()
                + SkillTreeConfig.getInstance().generation() + SkillRegistry.rosterGeneration()
                + LevelCurve.generation();
    }

    // Null `store`/`ref` is allowed; pillars that need them contribute 0.
    /**
     * Return the cached power level, recomputing and re-caching it when the cache is missing,
     * dirty, stale against the current {@link #currentEpoch()}, or the player's live max-HP moved
     * since the value was derived (see {@link PowerLevelCache#get}).
     */
    public double getOrCompute(@Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> ref,
                               @Nonnull SkillComponent skills) {
        long e = currentEpoch();
        // The health is read before the cache lookup, so a moved max HP forces a recompute even
        // when the epoch still matches.
        float liveMaxHealth = BuiltinPowerPillars.liveMaxHealth(store, ref);
        Double cached = skills.powerLevel().get(e, liveMaxHealth);
        if (cached != null) {
            return cached;
        }
        // This reads the volatile settings field without the epoch read at line 746 being atomic
        // with it. New settings arriving in between are cached under the older epoch and missed on
        // the next read.
        double value = computeWith(store, ref, skills, settings);
        skills.powerLevel().put(value, e, liveMaxHealth);
        return value;
    }

    /**
     * Cache-bypassing compute against the given settings. Per-pillar weight: the weight configured for
     * the settings' default mode, else the pillar's default weight; zero-weight pillars are skipped.
     * The weighted sum plus the base offset is clamped to [minPower, maxPower]. Does not touch the
     * cache or the live settings.
     */
    public double computeWith(@Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> ref,
                              @Nonnull SkillComponent skills, @Nonnull PowerLevelSettings s) {
        double sum = 0;
        for (RegisteredPillar p : pillars.values()) {
            // Only the default mode's weights are used here; other modes never affect this result.
            Double configured = s.weightOrNull(s.defaultMode(), p.id());
            double weight = configured != null ? configured : p.defaultWeight();
            // Skipping a zero weight avoids calling the provider, so its side effects and logging
            // do not happen for disabled pillars.
            if (weight == 0) {
                continue;
            }
            double contribution;
            try {
                contribution = p.provider().contribution(store, ref, skills, s);
            } catch (Throwable t) {
                // A provider fault must not abort the whole number — the pillar simply contributes nothing.
                SafeLog.fine("Power pillar '" + p.id() + "' failed, contributing 0: " + t.getMessage());
                contribution = 0;
            }
            sum += contribution * weight;
        }
        // The base offset is added before clamping. For example, a sum of 40 with offset 10 and
        // maxPower 45 gives 45.
        double clamped = sum + s.baseOffset();
        if (clamped < s.minPower()) {
            clamped = s.minPower();
        } else if (clamped > s.maxPower()) {
            clamped = s.maxPower();
        }
        return clamped;
    }

    /** The current settings' minimum power. */
    public double minPower() {
        return settings.minPower();
    }
}
