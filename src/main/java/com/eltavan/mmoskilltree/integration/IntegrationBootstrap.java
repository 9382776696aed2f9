package com.eltavan.mmoskilltree.integration;

import com.eltavan.mmoskilltree.asset.AssetMergeHandlers;
import com.eltavan.mmoskilltree.config.AchievementConfig;
import com.eltavan.mmoskilltree.config.IntegrationsConfig;
import com.eltavan.mmoskilltree.config.QuestConfig;
import com.eltavan.mmoskilltree.config.SkillTreeConfig;
import com.eltavan.mmoskilltree.integration.stations.RpgStationsBridge;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Bootstrap controller for optional integration resolution. Performs (in order):
 *
 * <ol>
 *   <li>Loads/reloads integrations.json</li>
 *   <li>Resolves the {@link IntegrationRegistry}, activating one adapter per domain based on
 *       priority + availability</li>
 *   <li>Installs the rpg-stations lifecycle bridge</li>
 *   <li>Re-generates quests if Citizens is active</li>
 *   <li>Re-generates achievements if Taming is active</li>
 * </ol>
 *
 * <p>Each step is best-effort and isolated — a failure in one step never blocks another.
 */
public final class IntegrationBootstrap {

    private IntegrationBootstrap() {}

    public static void resolve() {
        // 1. Load integrations.json (overrides may swap priorities + enable flags).
        try {
            // The path is relative, so it resolves against the server's working directory rather
            // than the mod jar.
            Path integrationsPath = Paths.get("mods", "mmoskilltree", "integrations.json");
            // The path must be set before load(), otherwise load() reads from whatever path was
            // set previously.
            IntegrationsConfig.getInstance().setConfigPath(integrationsPath);
            IntegrationsConfig.getInstance().load();
            SafeLog.info("IntegrationsConfig loaded from: " + integrationsPath);
        } catch (Exception e) {
            SafeLog.warn("Failed to load IntegrationsConfig: " + e.getMessage());
        }

        // 2. Resolve integrations.
        try {
            // This runs after the config load so that enable flags and priority overrides from
            // integrations.json are applied. If the load failed, resolution still runs, using
            // whatever state IntegrationsConfig already holds.
            IntegrationRegistry.getInstance().resolve();
            IntegrationRegistry.getInstance().logDebugDump();
        } catch (Exception e) {
            SafeLog.warn("Failed to resolve integrations: " + e.getMessage());
        }

        // 3. Install the rpg-stations lifecycle bridge.
        try {
            // This catches Throwable rather than Exception so that linkage errors from a missing
            // optional mod do not abort the remaining steps.
            RpgStationsBridge.install();
        } catch (Throwable t) {
            SafeLog.warn("Failed to install RpgStationsBridge: " + t.getMessage());
        }

        // 4. Citizens: regenerate quest defaults to include integration quests.
        if (IntegrationRegistry.getInstance().hasActiveIntegration(IntegrationDomain.CITIZENS)) {
            try {
                QuestConfig.getInstance().load();
                SafeLog.info("Quest defaults regenerated with Citizens integration quests");
            } catch (Exception e) {
                SafeLog.warn("Failed to regenerate quest defaults: " + e.getMessage());
            }
        }

        // 5. Taming: regenerate achievement defaults to include integration achievements.
        if (IntegrationRegistry.getInstance().hasActiveIntegration(IntegrationDomain.TAMING)) {
            try {
                // Refresh the achievement pack layers before reloading the achievement config.
                AssetMergeHandlers.reapplyAchievementPackLayers();
                AchievementConfig.getInstance().load();
                SafeLog.info("Achievement defaults regenerated with Taming integration");
            } catch (Exception e) {
                SafeLog.warn("Failed to regenerate achievement defaults: " + e.getMessage());
            }
        }
    }

    /**
     * Reloads the SkillTreeConfig so Parries integration rewards are applied. Does nothing
     * unless a Parries integration is active.
     */
    public static void reloadSkillTreeForParries() {
        // Without an active Parries adapter, the reload is skipped entirely. Unlike resolve(), an
        // exception from reload() here propagates to the caller.
        if (!IntegrationRegistry.getInstance().hasActiveIntegration(IntegrationDomain.PARRIES)) {
            return;
        }

        SkillTreeConfig.getInstance().reload();
        SafeLog.info("SkillTreeConfig reloaded with Parries integration rewards");
    }
}
