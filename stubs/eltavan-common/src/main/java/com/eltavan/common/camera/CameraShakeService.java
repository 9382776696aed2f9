// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.camera;

import com.hypixel.hytale.server.core.asset.type.camera.CameraEffect;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Plays a camera effect (shake) for one player. The client's camera is not modelled here: a valid request is
 * logged at FINE level.
 */
public final class CameraShakeService {

    private static final Logger LOG = Logger.getLogger(CameraShakeService.class.getName());

    private CameraShakeService() {}

    /**
     * Shakes the player's camera with a loaded {@link CameraEffect} scaled by {@code intensity} (clamped to
     * [0, 10]). False for a blank or unknown effect or a zero intensity.
     */
    public static boolean shake(@Nonnull PlayerRef playerRef, @Nullable String cameraEffectId, float intensity) {
        if (cameraEffectId == null || cameraEffectId.isBlank()) return false;
        float scale = Math.max(0f, Math.min(10f, intensity));
        if (scale == 0f) return false;
        CameraEffect effect = CameraEffect.getAssetMap().getAsset(cameraEffectId.trim());
        if (effect == null) {
            LOG.fine("Camera effect '" + cameraEffectId + "' is not loaded; no shake for " + playerRef.getUsername());
            return false;
        }
        LOG.log(Level.FINE, "Camera shake " + effect.getId() + " x" + scale + " for " + playerRef.getUsername());
        return true;
    }
}
