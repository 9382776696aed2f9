/*
 * Logs the count and full id set of the loaded asset map for each of seven engine asset types, one
 * type after another in a fixed order. Each type has its own try block, so a failure while reading
 * one map becomes a warning and the remaining types are still dumped.
 */
package com.eltavan.mmoskilltree.util;

import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.particle.config.ParticleSpawner;
import com.hypixel.hytale.server.core.asset.type.particle.config.ParticleSystem;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;

import java.util.Set;

/**
 * Dev-only diagnostic helper: enumerates the loaded asset maps and logs their ids at
 * SEVERE so they survive log filters.
 */
public final class AssetDebugDump {

    /** Master switch for the dev-only asset probes. */
    public static final boolean DEBUG_ASSET_PROBES = false;

    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private AssetDebugDump() {}

    /**
     * Takes no input and returns nothing; its only effect is logging, and it only reads the maps.
     * A map with no assets yet logs a count of 0 and an empty list.
     */
    public static void dumpAssetEnumeration() {
        try {
            // keySet gives the loaded asset ids, and concatenating the set prints all of them as
            // one bracketed list, so a large map produces a single long log line.
            Set<String> ids = EntityEffect.getAssetMap().getAssetMap().keySet();
            SafeLog.severe("[mmoskilltree] EntityEffect assets (" + ids.size() + "): " + ids);
        } catch (Throwable t) {
            // When the throwable has no message, string concatenation writes the word null at the
            // end of the warning.
            SafeLog.warn("Failed to enumerate EntityEffect assets: " + t.getMessage());
        }
        // The same read-and-log pattern repeats for each remaining type; the block order only sets
        // the order of the log lines.
        try {
            Set<String> ids = ProjectileConfig.getAssetMap().getAssetMap().keySet();
            SafeLog.severe("[mmoskilltree] ProjectileConfig assets (" + ids.size() + "): " + ids);
        } catch (Throwable t) {
            SafeLog.warn("Failed to enumerate ProjectileConfig assets: " + t.getMessage());
        }
        try {
            Set<String> ids = SoundEvent.getAssetMap().getAssetMap().keySet();
            SafeLog.severe("[mmoskilltree] SoundEvent assets (" + ids.size() + "): " + ids);
        } catch (Throwable t) {
            SafeLog.warn("Failed to enumerate SoundEvent assets: " + t.getMessage());
        }
        try {
            Set<String> ids = DamageCause.getAssetMap().getAssetMap().keySet();
            SafeLog.severe("[mmoskilltree] DamageCause assets (" + ids.size() + "): " + ids);
        } catch (Throwable t) {
            SafeLog.warn("Failed to enumerate DamageCause assets: " + t.getMessage());
        }
        try {
            Set<String> ids = RootInteraction.getAssetMap().getAssetMap().keySet();
            SafeLog.severe("[mmoskilltree] RootInteraction assets (" + ids.size() + "): " + ids);
        } catch (Throwable t) {
            SafeLog.warn("Failed to enumerate RootInteraction assets: " + t.getMessage());
        }
        try {
            Set<String> ids = ParticleSystem.getAssetMap().getAssetMap().keySet();
            SafeLog.severe("[mmoskilltree] ParticleSystem assets (" + ids.size() + "): " + ids);
        } catch (Throwable t) {
            SafeLog.warn("Failed to enumerate ParticleSystem assets: " + t.getMessage());
        }
        try {
            Set<String> ids = ParticleSpawner.getAssetMap().getAssetMap().keySet();
            SafeLog.severe("[mmoskilltree] ParticleSpawner assets (" + ids.size() + "): " + ids);
        } catch (Throwable t) {
            SafeLog.warn("Failed to enumerate ParticleSpawner assets: " + t.getMessage());
        }
    }
}
