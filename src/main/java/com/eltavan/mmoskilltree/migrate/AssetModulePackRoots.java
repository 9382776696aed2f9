package com.eltavan.mmoskilltree.migrate;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Production {@link PackRoots}: enumerates the loaded asset packs from
 * {@link AssetModule#getAssetPacks()}, each as its name, root and pack location.
 */
public final class AssetModulePackRoots implements PackRoots {

    @Override
    @Nonnull
    public List<Entry> list() {
        List<Entry> entries = new ArrayList<>();
        // Throwable is caught so a failing asset pipeline cannot abort the migration scan.
        try {
            // One entry per loaded pack, in the order the asset module returns them.
            for (AssetPack pack : AssetModule.get().getAssetPacks()) {
                entries.add(new Entry(pack.getName(), pack.getRoot(), pack.getPackLocation()));
            }
        } catch (Throwable t) {
            // If the asset pipeline cannot list packs, say so quietly and return what was
            // collected so far.
            SafeLog.fine("Migration scan could not list the loaded asset packs: " + t.getMessage());
        }
        // On failure this is a partial list, possibly empty, never an exception.
        return entries;
    }
}
