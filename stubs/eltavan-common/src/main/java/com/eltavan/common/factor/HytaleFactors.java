// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.factor;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The factors every Hytale server can answer: an entity stat of the subject, and whether a mod is loaded. */
public final class HytaleFactors {

    public static final String STAT = "hytale:stat";
    public static final String MOD_INSTALLED = "hytale:mod_installed";

    private HytaleFactors() {}

    public static void registerInto(@Nonnull FactorRegistry registry, @Nonnull String owner) {
        registry.registerOverride(STAT, owner, HytaleFactors::stat);
        registry.registerOverride(MOD_INSTALLED, owner, HytaleFactors::modInstalled);
    }

    /** The subject's current value of the stat named by the param. */
    @Nullable
    static Double stat(@Nonnull FactorContext ctx) {
        String id = ctx.param();
        if (id == null || id.isBlank() || !ctx.hasLiveSubject()) return null;
        EntityStatMap stats = ctx.store().getComponent(ctx.subject(),
                EntityStatsModule.get().getEntityStatMapComponentType());
        EntityStatValue value = stats == null ? null : stats.get(id.trim());
        return value == null ? null : (double) value.get();
    }

    /** 1 when the plug-in named {@code Group:Name} by the param is loaded, 0 when not, null for a bad param. */
    @Nullable
    static Double modInstalled(@Nonnull FactorContext ctx) {
        String id = ctx.param();
        if (id == null || id.indexOf(':') <= 0) return null;
        PluginIdentifier plugin = PluginIdentifier.fromString(id.trim());
        return PluginManager.get().getPlugin(plugin) != null ? 1.0 : 0.0;
    }
}
