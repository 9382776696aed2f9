package com.eltavan.mmoskilltree.ability.catalog;

import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.eltavan.common.damage.HitTags;
import com.eltavan.common.interaction.ChainNode;
import com.eltavan.common.interaction.ChainWalk;
import com.eltavan.common.interaction.ChainWalker;
import com.eltavan.mmoskilltree.ability.effect.SchooledDeployableAoeConfig;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The registry of {@link AbilityAsset}s by {@code id}, built from asset-store loads.
 *
 * <p>A fold either replaces the whole id map (clear, then add the layer) or adds the
 * layer's ids on top of what is already loaded. Reads are lock-free.
 */
public final class AbilityCatalog {

    private static final AbilityCatalog INSTANCE = new AbilityCatalog();
    private final ConcurrentHashMap<String, AbilityAsset> abilities = new ConcurrentHashMap<>();

    /**
     * Stamp-walk caps. The interaction chain is data that may be written by other mods,
     * so the walk on the asset-fold thread is hard-capped with the same bounds
     * {@link ImplicitAnchorWrappers} uses.
     */
    private static final int MAX_STAMP_DEPTH = 64;
    private static final int MAX_STAMP_NODES = 512;

    /** The hit-tag key whose values name the ability behind a catalog hit. */
    public static final String ABILITY_HIT_TAG = "MmoAbility";

    private AbilityCatalog() {}

    @Nonnull
    public static AbilityCatalog getInstance() {
        return INSTANCE;
    }

    /**
     * Fold a layer (replacing the whole map when {@code replace} is set), then
     * synthesize the {@link ImplicitAnchorWrappers anchor wrappers} and stamp the
     * {@code MmoAoe} attribution for the layer's assets.
     */
    public void fold(@Nonnull Map<String, AbilityAsset> layer, boolean replace) {
        // With replace set, readers can see an empty or partial map between the clear and the
        // putAll; reads take no lock, so that window is visible.
        if (replace) abilities.clear();
        abilities.putAll(layer);
        // Runs after putAll so wrapper synthesis and stamping see the layer already registered;
        // only the layer's assets are processed, not the whole map.
        ImplicitAnchorWrappers.getInstance().synthesizeAll(layer);
        // Stamping happens per fold, so an ability re-folded later gets its configs stamped again
        // with the newer asset.
        stampAoeAttribution(layer);
    }

    /**
     * Every {@link SchooledDeployableAoeConfig} directly owned by a node of this ability's
     * resolved {@code Dodge} body gets the {@link AbilityAsset} attribution stamped in at
     * asset-load. Per-node config discovery is reflective over the node's own fields.
     */
    private static void stampAoeAttribution(@Nonnull Map<String, AbilityAsset> layer) {
        for (Map.Entry<String, AbilityAsset> e : layer.entrySet()) {
            stampOne(e.getKey(), e.getValue());
        }
    }

    private static void stampOne(@Nonnull String abilityId, @Nonnull AbilityAsset asset) {
        try {
            String bodyId = asset.getBody();
            if (bodyId == null || bodyId.isBlank()) return;
            com.eltavan.common.interaction.ChainWalk walk =
                    com.eltavan.common.interaction.ChainWalker.walk(
                            bodyId, InteractionType.Dodge, MAX_STAMP_DEPTH, MAX_STAMP_NODES);
            // An unresolved root gives nothing to stamp. A degraded walk (cycle, cap hit) is still
            // stamped for the nodes it did reach, unlike wrapper synthesis.
            if (walk == null || !walk.rootResolved()) return;
            int stamped = 0;
            for (com.eltavan.common.interaction.ChainNode node : walk.nodes()) {
                Interaction interaction = node.interaction();
                if (interaction == null) continue;
                // The same config object reachable from two nodes is stamped twice and counted
                // twice in the log total.
                for (SchooledDeployableAoeConfig config : aoeConfigsOf(interaction)) {
                    config.stampAttribution(asset);
                    stamped++;
                }
            }
            if (stamped > 0) {
                SafeLog.fine("AbilityCatalog: stamped " + stamped
                        + " MmoAoe zone(s) for '" + abilityId + "'");
            }
        } catch (Throwable t) {
            // An unexpected throw here must not abort the fold.
            SafeLog.fine("AbilityCatalog: MmoAoe attribution stamp skipped for '" + abilityId
                    + "' (" + t.getMessage() + ")");
        }
    }

    /**
     * The {@link SchooledDeployableAoeConfig}s directly owned by one interaction node:
     * every non-static field whose type may hold a config (the config itself, an object
     * array or an iterable) is read reflectively. A config nested deeper than one
     * array / iterable level isn't found.
     */
    @Nonnull
    private static List<SchooledDeployableAoeConfig> aoeConfigsOf(@Nonnull Object owner) {
        List<SchooledDeployableAoeConfig> out = new ArrayList<>(1);
        // Walks the superclass chain because getDeclaredFields returns only the fields one class
        // declares, not inherited ones.
        for (Class<?> c = owner.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (!mayHoldAoeConfig(f.getType())) continue;
                try {
                    // setAccessible can throw on module-protected classes; the catch below skips
                    // that field instead.
                    f.setAccessible(true);
                    collectAoeConfigs(f.get(owner), out);
                } catch (Throwable ignored) {
                    // best-effort discovery — an unreadable field is skipped
                }
            }
        }
        return out;
    }

    private static boolean mayHoldAoeConfig(@Nonnull Class<?> type) {
        if (type.isArray()) {
            // Any object array qualifies, since an Object[] field may hold configs; primitive
            // arrays never can.
            return !type.getComponentType().isPrimitive();
        }
        // isAssignableFrom in this direction accepts the config type and its supertypes, including
        // Object-typed fields, so the value is type-checked again in collectAoeConfigs.
        return (!type.isPrimitive() && type.isAssignableFrom(SchooledDeployableAoeConfig.class))
                || Iterable.class.isAssignableFrom(type);
    }

    private static void collectAoeConfigs(@Nullable Object value,
                                          @Nonnull List<SchooledDeployableAoeConfig> out) {
        if (value == null) {
            return;
        }
        if (value instanceof SchooledDeployableAoeConfig config) {
            out.add(config);
        } else if (value instanceof Object[] array) {
            for (Object element : array) {
                if (element instanceof SchooledDeployableAoeConfig nested) {
                    out.add(nested);
                }
            }
        } else if (value instanceof Iterable<?> iterable) {
            for (Object element : iterable) {
                if (element instanceof SchooledDeployableAoeConfig nested) {
                    out.add(nested);
                }
            }
        }
    }

    /** Look up by id; {@code null} for an unknown / unloaded ability. */
    @Nullable
    public AbilityAsset getAbility(@Nonnull String id) {
        // Keys are looked up lowercased, so a layer keyed with mixed case cannot be found here;
        // fold stores keys as given.
        return abilities.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * The ability id stamped on a damage event's {@link #ABILITY_HIT_TAG}, scanned through
     * {@link HitTags#values}. Returns the first tag that names a registered ability
     * (lowercased, as looked up), or {@code null} for a non-catalog hit.
     */
    @Nullable
    public String abilityIdForHit(@Nonnull Damage d) {
        // Tag values that are not registered ids are skipped, so a hit carrying a stale or foreign
        // id falls through to the next value or null.
        for (String value : HitTags.values(d, ABILITY_HIT_TAG)) {
            String id = value.toLowerCase(Locale.ROOT);
            if (abilities.containsKey(id)) {
                return id;
            }
        }
        return null;
    }

    @Nonnull
    public Map<String, AbilityAsset> all() {
        // A read-only live view: it reflects later folds and may change during iteration; it is
        // not a snapshot.
        return Collections.unmodifiableMap(abilities);
    }

    public int size() {
        return abilities.size();
    }
}
