package com.eltavan.mmoskilltree.ability;

import com.eltavan.mmoskilltree.ability.cast.AbilityCastObserverRegistry;
import com.eltavan.mmoskilltree.ability.cast.PlayerAbilityUsedEvent;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifierRegistry;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifierService;
import com.eltavan.mmoskilltree.ability.modifier.GrantedAbilityModProducer;
import com.eltavan.mmoskilltree.ability.modifier.MmoParamFold;
import com.eltavan.mmoskilltree.config.AbilityOverridesConfig;
import com.eltavan.mmoskilltree.config.AbilitySettingsConfig;
import com.eltavan.mmoskilltree.config.LegacyAbilitiesFileMigration;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.objective.ProgressEvents;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Owns the Ability domain's startup (modifiers, migration, configs and cast-observer wiring),
 * called from {@code MMOSkillTreePlugin.setup()}.
 *
 * <p>{@link #init()} is called after {@code BoostBootstrap.load()} and {@code IntegrationBootstrap.resolve()}
 * in {@code setup()}.
 */
public final class AbilityBootstrap {

    /**
     * Static entry points only; not instantiable.
     */
    private AbilityBootstrap() {
    }

    /**
     * Runs the ability initialization:
     *
     * <ol>
     *   <li>Register the ability modifier builtins and install {@link MmoParamFold}.</li>
     *   <li>Register the {@link GrantedAbilityModProducer}.</li>
     *   <li>Run the legacy abilities file migration.</li>
     *   <li>Load {@link AbilitySettingsConfig} from {@code mods/mmoskilltree/ability-settings.json}.</li>
     *   <li>Load {@link AbilityOverridesConfig} from {@code mods/mmoskilltree/ability-overrides.json}.</li>
     * </ol>
     */
    public static void init() {
        // Builtins and the fold are installed before any producer is registered.
        AbilityModifierRegistry.registerBuiltins();

        MmoParamFold.install();

        AbilityModifierService.getInstance().registerProducer(new GrantedAbilityModProducer());

        // Migrate the legacy abilities file before the settings load below, so it picks up the migrated file.
        LegacyAbilitiesFileMigration.migrateIfPresent();

        // Load ability settings config: mods/mmoskilltree/ability-settings.json
        try {
            Path abilitySettingsPath = Paths.get("mods", "mmoskilltree", "ability-settings.json");
            AbilitySettingsConfig.getInstance().setConfigPath(abilitySettingsPath);
            AbilitySettingsConfig.getInstance().load();
            SafeLog.info("AbilitySettingsConfig loaded from: " + abilitySettingsPath);
        } catch (Exception e) {
            SafeLog.severe("Failed to load AbilitySettingsConfig: " + e.getMessage());
        }

        // Load per-ability override config: mods/mmoskilltree/ability-overrides.json
        try {
            Path abilityOverridesPath = Paths.get("mods", "mmoskilltree", "ability-overrides.json");
            AbilityOverridesConfig.getInstance().setConfigPath(abilityOverridesPath);
            AbilityOverridesConfig.getInstance().load();
            SafeLog.info("AbilityOverridesConfig loaded from: " + abilityOverridesPath + " ("
                    + AbilityOverridesConfig.getInstance().size() + " override(s))");
        } catch (Exception e) {
            SafeLog.severe("Failed to load AbilityOverridesConfig: " + e.getMessage());
        }
    }

    /**
     * Registers an observer on {@link AbilityCastObserverRegistry} that turns each {@link PlayerAbilityUsedEvent}
     * into an {@code ABILITY_CAST} objective progress event for the ability id, qualified by the hosting skill
     * found via {@link SkillTreeService#findAbilityPlacement} (null when the ability has no placement).
     * Wrapped so a failure to register never blocks boot.
     */
    public static void registerCastObservers() {
        try {
            // Each cast counts as exactly 1 toward ABILITY_CAST, keyed by ability id.
            AbilityCastObserverRegistry.getInstance().register(event -> {
                String abilityId = event.spec.id();
                SkillTreeService.AbilityPlacement placement = SkillTreeService.findAbilityPlacement(abilityId);
                // Abilities with no placement in the tree fire with a null skill qualifier instead
                // of being skipped.
                String skillQualifier = placement != null ? placement.skillId() : null;
                // The null argument is passed through unchanged for every cast.
                ProgressEvents.fire(event.store, null, event.playerEntityRef,
                        ObjectiveType.ABILITY_CAST, abilityId, skillQualifier, 1L);
            });
            SafeLog.info("AbilityCastObserverRegistry: achievement+statistics observers registered");
        } catch (Exception e) {
            SafeLog.warn("Failed to register cast observers: " + e.getMessage());
        }
    }
}
