package com.eltavan.mmoskilltree.boost;

import com.eltavan.common.effect.buff.TimedBuffs;
import com.eltavan.mmoskilltree.config.BoostTemplateConfig;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Setup for the boost subsystem: the authored {@code boost-templates.json}, the persisted active
 * {@code active-boosts.json} set, and the registration of {@link BoostBuffSource} with the shared
 * timed-buff runtime.
 */
public final class BoostBootstrap {

    private BoostBootstrap() {}

    /**
     * The steps run in order; each is caught on its own, so one failure only logs and the later
     * steps still run.
     */
    public static void load() {
        // BoostTemplateConfig loads before the boost service initializes its templates
        try {
            // The path is relative to the server's working directory.
            Path boostTemplatesPath = Paths.get("mods", "mmoskilltree", "boost-templates.json");
            BoostTemplateConfig.getInstance().setConfigPath(boostTemplatesPath);
            BoostTemplateConfig.getInstance().load();
            SafeLog.info("BoostTemplateConfig loaded from: " + boostTemplatesPath + " (" +
                       BoostTemplateConfig.getInstance().getTemplateCount() + " templates)");
        } catch (Exception e) {
            SafeLog.severe("Failed to load BoostTemplateConfig: " + e.getMessage());
        }

        try {
            Path boostsPath = Paths.get("mods", "mmoskilltree", "active-boosts.json");
            XpBoostService.getInstance().setConfigPath(boostsPath);
            // Templates are set up before the saved boosts load, following the ordering stated for
            // the template config.
            XpBoostService.getInstance().initTemplates();
            XpBoostService.getInstance().load();
            SafeLog.info("XpBoostService loaded from: " + boostsPath);
        } catch (Exception e) {
            SafeLog.warn("Failed to load XpBoostService: " + e.getMessage());
        }

        // Buff-rail contributor. Guarded so a failure here (including linkage errors) does not abort setup.
        try {
            // Catches Throwable rather than Exception, so an Error while registering is also
            // logged instead of propagating.
            TimedBuffs.register(new BoostBuffSource());
        } catch (Throwable t) {
            SafeLog.warn("Failed to register the XP boost buff source: " + t.getMessage());
        }
    }
}
