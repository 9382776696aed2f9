package com.eltavan.mmoskilltree.asset;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.eltavan.mmoskilltree.asset.type.PackControlAsset;

import javax.annotation.Nonnull;

/**
 * Answers, for a {@link PackContentType} key, whether a loaded pack control file asks to replace
 * the built-in default layer of that type. The control files live in the "MMOSkillTree/Control"
 * store; each one's {@link PackControlAsset#getMode} gives its mode for the key.
 */
public final class PackControlRegistry {

    private PackControlRegistry() {}

    /** True when any loaded pack control file sets the key's mode to "replace". */
    public static boolean isReplace(@Nonnull String typeKey) {
        AssetStore<String, PackControlAsset, DefaultAssetMap<String, PackControlAsset>> store =
                AssetRegistry.getAssetStore(PackControlAsset.class);
        // With no Control store registered, no pack can ask for replace, so the built-in default
        // layer stays.
        if (store == null) return false;
        for (PackControlAsset control : store.getAssetMap().getAssetMap().values()) {
            // One "replace" in any loaded file is enough, and other modes do not veto it. Case and
            // surrounding spaces are ignored, so " Replace " counts. getMode's result is trimmed
            // unchecked, so it must not return null.
            if ("replace".equalsIgnoreCase(control.getMode(typeKey).trim())) {
                return true;
            }
        }
        return false;
    }
}
