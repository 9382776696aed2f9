// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.asset;

import com.eltavan.common.asset.AbstractKeyedAssetConfig;
import com.eltavan.common.factor.FactorContext;
import com.eltavan.common.factor.FactorContributions;
import com.eltavan.common.factor.FactorProvider;
import com.eltavan.common.validation.Finding;

import java.util.Map;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The live NPC placements by lower-cased id, folded from the built-in, pack and owner layers. A placement whose
 * {@code RequiresMods} names a mod that is not installed is refused. Unless a host claimed the audit (to run it
 * itself, later), every refold logs the placement audit.
 */
public final class NpcPlacementConfig extends AbstractKeyedAssetConfig<NpcPlacementAsset> {

    private static final Logger LOG = Logger.getLogger(NpcPlacementConfig.class.getName());
    private static final NpcPlacementConfig INSTANCE = new NpcPlacementConfig();

    private volatile String lateAuditOwner;

    private NpcPlacementConfig() {}

    @Nonnull
    public static NpcPlacementConfig getInstance() {
        return INSTANCE;
    }

    public boolean has(@Nullable String id) {
        return resolve(id) != null;
    }

    /** The host that runs the placement audit itself once its content is loaded. */
    public void claimLateAudit(@Nonnull String owner) {
        lateAuditOwner = owner;
    }

    @Override
    public synchronized void mergeOwnerLayer(@Nonnull Map<String, NpcPlacementAsset> layer) {
        super.mergeOwnerLayer(layer);
        auditUnlessClaimed();
    }

    @Override
    public synchronized void mergePackLayer(@Nonnull Map<String, NpcPlacementAsset> layer) {
        super.mergePackLayer(layer);
        auditUnlessClaimed();
    }

    private void auditUnlessClaimed() {
        if (lateAuditOwner != null) return;
        for (Finding f : NpcPlacementValidator.audit(all().values())) LOG.info("[placement] " + f.format());
    }

    @Nullable
    @Override
    protected String modGateReason(@Nonnull String id, @Nonnull NpcPlacementAsset value) {
        String[] mods = value.getRequiresMods();
        if (mods == null) return null;
        FactorProvider installed = FactorContributions.provider("hytale:mod_installed");
        for (String mod : mods) {
            if (mod == null || mod.isBlank()) continue;
            Double v = installed == null ? null : installed.resolve(FactorContext.builder().param(mod.trim()).build());
            if (v == null || v < 1.0) return "requires mod " + mod.trim();
        }
        return null;
    }
}
