package com.eltavan.mmoskilltree.asset;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks the loaded asset packs for the Seasons of Orbis companion and warns when it ships none of its MMO Skill Tree
 * layer, which means it predates that layer.
 *
 * <p>Matching is on the pack name {@code Eltavan:SeasonsOfOrbis}. A pack counts as stale when none of the
 * registered stores holds any file from it.
 */
public final class CompanionPackCheck {

    /**
     * Compared case-insensitively against each loaded pack name, so a pack named with different
     * casing still matches.
     */
    static final String SEASONS_OF_ORBIS = "Eltavan:SeasonsOfOrbis";

    /** What the check needs from one pack, lifted off the live pack so the decision below is a pure function. */
    record LoadedPack(@Nonnull String name, @Nullable String version, int mmoStoreFiles) {}

    private CompanionPackCheck() {}

    /** Emits the warning if warranted. Never throws; a failed check is only logged at fine level. */
    public static void warnIfStale() {
        try {
            // Only the first matching pack decides the line; a second pack of the same name is
            // never looked at once the first one warns.
            String line = warningFor(loadedPacks());
            if (line != null) {
                SafeLog.warn(line);
            }
        } catch (Throwable t) {
            // Catching Throwable keeps any failure reading the packs or stores from reaching the
            // caller; the check is advisory.
            SafeLog.fine("[AssetPacks] Seasons of Orbis layer check skipped: " + t.getMessage());
        }
    }

    /**
     * The warning line for the packs given, or null when no warning is due.
     */
    @Nullable
    static String warningFor(@Nonnull List<LoadedPack> packs) {
        for (LoadedPack pack : packs) {
            if (!SEASONS_OF_ORBIS.equalsIgnoreCase(pack.name())) {
                continue;
            }
            // A companion that ships files for the layer is current; nothing to say about it.
            if (pack.mmoStoreFiles() != 0) {
                continue;
            }
            // A missing manifest or version prints as "?" rather than failing the message.
            return "[AssetPacks] Seasons of Orbis " + (pack.version() == null ? "?" : pack.version())
                    + " predates its MMO Skill Tree layer. This release still carries its own copy of that layer, so its seasons keep their skill dailies, skill XP, set bonuses and boosts for now; update Seasons of Orbis before the next MMO Skill Tree release, which drops that copy.";
        }
        // Null also when no pack has the companion's name, so an absent companion stays silent.
        return null;
    }

    // ─── Reading the live pack ───────────────────────────────────────────

    @Nonnull
    private static List<LoadedPack> loadedPacks() {
        List<LoadedPack> out = new ArrayList<>();
        for (AssetPack pack : AssetModule.get().getAssetPacks()) {
            // The manifest and its version are each checked for null; either missing yields a null
            // version.
            String version = pack.getManifest() != null && pack.getManifest().getVersion() != null
                    ? pack.getManifest().getVersion().toString() : null;
            int files = 0;
            // Total files this pack contributed across the registered stores.
            for (int count : AssetStoreRegistrar.countForPack(pack.getName()).values()) {
                files += count;
            }
            out.add(new LoadedPack(pack.getName(), version, files));
        }
        return out;
    }
}
