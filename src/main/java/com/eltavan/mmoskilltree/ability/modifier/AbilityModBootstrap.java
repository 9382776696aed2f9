/*
 * Registers the ability-mod asset store, listens for its load events, and runs an ability-mod
 * check inside the content audit. On each load, the handler copies the loaded mods into a map
 * keyed by lowercased id and overlays it onto AbilityModCatalog without clearing it. The audit
 * entry reads AbilityModCatalog and AbilityCatalog together and appends error or info findings per
 * mod. Target problems and modifier-shape problems are checked independently, so one mod can yield
 * several findings.
 */
package com.eltavan.mmoskilltree.ability.modifier;

import com.hypixel.hytale.assetstore.JsonAsset;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.eltavan.common.asset.AssetStoreRegistrar;
import com.eltavan.common.validation.Finding;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.asset.type.AbilityModAsset;
import com.eltavan.mmoskilltree.asset.type.PackControlAsset;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.validation.ContentAudit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Boot wiring for the {@code AbilityModAsset} store and its content audit.
 * Registers the store (path {@code MMOSkillTree/AbilityMods}) via the shared
 * {@link AssetStoreRegistrar}, folds its loads into the {@link AbilityModCatalog},
 * and registers the ability-mod validator with {@link ContentAudit}.
 */
public final class AbilityModBootstrap {

    private AbilityModBootstrap() {}

    /** Validation-domain tag. */
    static final String DOMAIN = "ability_mod";

    /**
     * The LoadedAssetsEvent listener is keyed on AbilityModAsset.class, so only this store's loads
     * reach onAbilityModAssetsLoaded; the validator is only registered with ContentAudit here and
     * runs when the audit calls it.
     */
    public static void init(@Nonnull JavaPlugin plugin) {
        AssetStoreRegistrar.registerStore(
                AbilityModAsset.class, new DefaultAssetMap<>(),
                "MMOSkillTree/AbilityMods", JsonAsset::getId, AbilityModAsset.CODEC,
                PackControlAsset.class);
        plugin.getEventRegistry().register(
                LoadedAssetsEvent.class, AbilityModAsset.class, AbilityModBootstrap::onAbilityModAssetsLoaded);
        ContentAudit.register(DOMAIN, AbilityModBootstrap::validate);
        SafeLog.info("[AssetPacks] Registered AbilityMods asset store");
    }

    private static void onAbilityModAssetsLoaded(LoadedAssetsEvent<String, AbilityModAsset, DefaultAssetMap<String, AbilityModAsset>> event) {
        DefaultAssetMap<String, AbilityModAsset> assetMap = event.getAssetMap();
        // Ids are lowercased with Locale.ROOT to match AbilityModCatalog.get, which lowercases its
        // argument. For example, "Fire_Boost" is stored as "fire_boost", so get("FIRE_BOOST")
        // finds it. If two ids differ only by case, the one iterated later overwrites the other.
        Map<String, AbilityModAsset> layer = new LinkedHashMap<>();
        for (Map.Entry<String, AbilityModAsset> e : assetMap.getAssetMap().entrySet()) {
            layer.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
        // Passing false means this layer overlays the catalog: ids in this event replace
        // same-keyed entries, and every other entry already folded stays.
        AbilityModCatalog.getInstance().fold(layer, false);
        SafeLog.info("AbilityMods asset layer: folded " + layer.size() + " ability mod asset(s) into AbilityModCatalog: " + layer.keySet());
    }

    /** Audit entry - a failure while reading the catalogs is logged rather than thrown. */
    @Nonnull
    static List<Finding> validate() {
        List<Finding> out = new ArrayList<>();
        // Findings appended before a failure are still returned, because the inner call writes
        // straight into out.
        try {
            validate(AbilityModCatalog.getInstance().all(), AbilityCatalog.getInstance().all(), out);
        } catch (Throwable t) {
            SafeLog.warn("AbilityMod validation aborted: " + t.getMessage());
        }
        return out;
    }

    /** Checks every mod's target and modifiers, appending findings to {@code out}. */
    static void validate(@Nonnull Map<String, AbilityModAsset> mods,
                         @Nonnull Map<String, AbilityAsset> abilities,
                         @Nonnull List<Finding> out) {
        Set<String> seenIds = new LinkedHashSet<>();
        for (Map.Entry<String, AbilityModAsset> e : mods.entrySet()) {
            String id = e.getKey();
            AbilityModAsset asset = e.getValue();
            String label = "AbilityMod '" + id + "'";

            // Never fires off this loop shape (mods is id-keyed, so ids are
            // unique by construction).
            if (!seenIds.add(id)) {
                out.add(Finding.info(DOMAIN, "DUPLICATE_ABILITY_MOD_ID",
                        label + " id collision (should be structurally unreachable - the asset store is id-keyed)", id));
            }

            String target = asset.getTargetAbility();
            String targetSkill = asset.getTargetSkill();
            // Null and blank (whitespace-only) strings both count as an absent target.
            boolean hasTargetAbility = target != null && !target.isBlank();
            boolean hasTargetSkill = targetSkill != null && !targetSkill.isBlank();
            // The else-if means an unknown-target check runs only when TargetAbility is set.
            // TargetSkill is never resolved against a catalog, and when both are set only the
            // ability is checked. The lookup uses the target exactly as authored, with no case
            // folding.
            if (!hasTargetAbility && !hasTargetSkill) {
                out.add(Finding.error(DOMAIN, "ABILITY_MOD_MISSING_TARGET",
                        label + " has neither TargetAbility nor TargetSkill - it can never "
                        + "apply to any cast", id));
            } else if (hasTargetAbility && abilities.get(target) == null) {
                out.add(Finding.error(DOMAIN, "ABILITY_MOD_UNKNOWN_TARGET",
                        label + "'s TargetAbility '" + target + "' does not resolve in the "
                        + "ability catalog - a granted copy of this mod never applies to anything", id));
            }

            // Modifiers are checked even when the target findings above were raised.
            for (AbilityModifier m : asset.getModifiers()) {
                checkModifier(out, label, id, m);
            }
        }
    }

    /**
     * Reports at most one finding per modifier, because each reported problem ends the checks for
     * that modifier.
     */
    private static void checkModifier(@Nonnull List<Finding> out, @Nonnull String label,
                                      @Nonnull String id, @Nonnull AbilityModifier m) {
        // A value-carrying shape without a ParamKey has nothing to apply to.
        if (m.isValueShapeWithoutKey()) {
            out.add(Finding.error(DOMAIN, "ABILITY_MOD_MISSING_PARAM_KEY",
                    label + " has a " + m.shape + " modifier with no ParamKey - its Value has "
                    + "nothing to apply to, so it never folds into any cast; author ParamKey beside "
                    + "Shape and Value", id));
            return;
        }

        // ADD_STEP needs a decoded payload and an anchor to do anything at
        // cast time; only the first missing piece is reported.
        if (m.shape == AbilityModifier.Shape.ADD_STEP) {
            if (m.stepPayload == null) {
                out.add(Finding.error(DOMAIN, "ABILITY_MOD_ADD_STEP_MISSING_PAYLOAD",
                        label + " has an ADD_STEP modifier with no decodable stepPayload (a "
                        + "RootInteraction id ref) - it is skipped at cast time (nothing is ever spliced)", id));
                return;
            }
            if (m.insertAnchor == null) {
                out.add(Finding.error(DOMAIN, "ABILITY_MOD_ADD_STEP_MISSING_ANCHOR",
                        label + " has an ADD_STEP modifier with no insertAnchor - it is skipped "
                        + "at cast time (nothing is ever spliced)", id));
            }
        }
    }
}
