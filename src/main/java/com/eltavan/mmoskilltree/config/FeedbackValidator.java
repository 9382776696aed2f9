package com.eltavan.mmoskilltree.config;

import com.hypixel.hytale.server.core.asset.type.camera.CameraEffect;
import com.eltavan.common.validation.Finding;
import com.eltavan.mmoskilltree.feedback.FeedbackEvent;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Catalog-validation bridge for {@code feedback.json}: reports configured {@code cameraEffect} ids that do not resolve
 * in the loaded camera registry.
 *
 * <p>Only a definite non-resolution becomes a finding; when the registry can't be read the result is unknown and
 * nothing is reported. The sound channel is not validated.
 */
public final class FeedbackValidator {

    static final String DOMAIN = "feedback";

    private FeedbackValidator() {
    }

    /** One configured camera effect + its live-registry resolution ({@code null} = can't tell). */
    public record CameraRow(@Nonnull String eventName, @Nonnull String cameraEffectId,
                            @Nullable Boolean resolved) {
    }

    /** Decide-half (pure). */
    @Nonnull
    public static List<Finding> decide(@Nonnull List<CameraRow> rows) {
        List<Finding> out = new ArrayList<>();
        for (CameraRow row : rows) {
            // Only an explicit FALSE gives a finding; null (registry unreadable) and TRUE give
            // nothing.
            if (Boolean.FALSE.equals(row.resolved())) {
                out.add(Finding.warning(DOMAIN, "UNRESOLVED_CAMERA_EFFECT",
                        "feedback.json's " + row.eventName() + " cameraEffect '" + row.cameraEffectId()
                                + "' does not resolve in the camera registry - the shake service no-ops on it, so "
                                + "that moment plays with no camera shake and nothing reports it at cast time. Fix "
                                + "the id (vanilla ships CameraEffect assets under Server/Camera) or clear it to "
                                + "turn the channel off",
                        row.eventName()));
            }
        }
        return out;
    }

    /**
     * Walks every FeedbackEvent and checks only non-blank camera ids; blank means the channel is
     * off and has nothing to resolve.
     */
    @Nonnull
    public static List<Finding> validate() {
        List<CameraRow> rows = new ArrayList<>();
        try {
            FeedbackConfig config = FeedbackConfig.getInstance();
            for (FeedbackEvent event : FeedbackEvent.values()) {
                String cameraId = config.getCameraEffect(event);
                if (!cameraId.isBlank()) {
                    rows.add(new CameraRow(event.name(), cameraId, resolvesCamera(cameraId)));
                }
            }
        } catch (Throwable t) {
            return new ArrayList<>();
        }
        return decide(rows);
    }

    /** {@code null} when the camera registry can't be read. */
    @Nullable
    private static Boolean resolvesCamera(@Nonnull String cameraId) {
        try {
            // The asset map reports a missing id as Integer.MIN_VALUE; any other index means the
            // id resolves.
            return CameraEffect.getAssetMap().getIndex(cameraId) != Integer.MIN_VALUE;
        } catch (Throwable t) {
            return null;
        }
    }
}
