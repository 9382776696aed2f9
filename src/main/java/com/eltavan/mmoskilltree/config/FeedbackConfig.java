/*
 * Keeps per-event sound and camera settings in a singleton, in an insertion-ordered map keyed by
 * FeedbackEvent.name(). The constructor seeds the default rows. readOverrides then merges a parsed
 * file over those rows field by field, and writeConfigData writes the whole map back through the
 * shared Gson. The query methods read that map and fall back to an empty id or an intensity of 1.0
 * when a row or field is absent, so callers never receive null.
 */
package com.eltavan.mmoskilltree.config;

import com.eltavan.mmoskilltree.feedback.FeedbackEvent;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Feedback configuration. Per-event presentation side effects: a {@code sound} id and a {@code cameraEffect} id with
 * its {@code cameraIntensity}. A blank field means that channel is off for the event.
 */
public class FeedbackConfig extends AbstractOverrideConfig {

    /**
     * Created on the first getInstance call, and its constructor seeds the defaults.
     */
    private static FeedbackConfig instance;

    /** Schema version written to the file. */
    public static final int SCHEMA_VERSION = 1;

    /** One event's presentation settings, as stored in the file. */
    public static final class EventRow {
        /**
         * These initial values are what a row has when it is built by the no-arg constructor, such
         * as a default row or one added for an event first seen in the file.
         */
        public String sound = "";
        public String cameraEffect = "";
        public float cameraIntensity = 1.0f;

        EventRow() {
        }

        EventRow(String sound, String cameraEffect, float cameraIntensity) {
            this.sound = sound;
            this.cameraEffect = cameraEffect;
            this.cameraIntensity = cameraIntensity;
        }
    }

    /**
     * Master switch. It is read by isEnabled and is not consulted by the per-event getters below.
     */
    private boolean enabled = true;
    /**
     * Keys are enum names, so loadDefaults fixes the order in which rows are written out.
     */
    private final Map<String, EventRow> events = new LinkedHashMap<>();

    private FeedbackConfig() {
        loadDefaults();
    }

    public static FeedbackConfig getInstance() {
        if (instance == null) {
            instance = new FeedbackConfig();
        }
        return instance;
    }

    @Override
    protected String configName() {
        return "Feedback";
    }

    @Override
    protected int schemaVersion() {
        return SCHEMA_VERSION;
    }

    @Override
    protected boolean supportsReferenceFile() {
        return false;
    }

    @Override
    protected void loadDefaults() {
        enabled = true;
        events.clear();
        // The four combat and level events start with every channel off. The two quest events
        // start with only a sound.
        events.put(FeedbackEvent.KILL_XP.name(), new EventRow());
        events.put(FeedbackEvent.CRIT.name(), new EventRow());
        events.put(FeedbackEvent.COMBO_FINISHER.name(), new EventRow());
        events.put(FeedbackEvent.LEVEL_UP.name(), new EventRow());
        events.put(FeedbackEvent.QUEST_ACCEPT.name(), new EventRow("SFX_Drop_Items_Paper", "", 1.0f));
        events.put(FeedbackEvent.QUEST_ABANDON.name(), new EventRow("SFX_Generic_Crafting_Failed", "", 1.0f));
    }

    @Override
    protected void clearAll() {
        loadDefaults();
    }

    @Override
    protected void readOverrides(Reader reader) throws Exception {
        // A null result, as from an empty file, leaves the current rows and the enabled flag
        // untouched.
        ConfigData data = GSON.fromJson(reader, ConfigData.class);
        if (data == null) {
            return;
        }
        if (data.enabled != null) {
            enabled = data.enabled;
        }
        if (data.events != null) {
            for (Map.Entry<String, EventRow> e : data.events.entrySet()) {
                // Keys that fromString cannot map are skipped. Rows are stored under ev.name(), so
                // the row() lookup by enum name finds them whatever spelling the file used.
                FeedbackEvent ev = FeedbackEvent.fromString(e.getKey());
                if (ev == null || e.getValue() == null) {
                    continue;
                }
                // Merges into the existing row instead of replacing it, so fields the file leaves
                // null keep their current values.
                EventRow row = events.computeIfAbsent(ev.name(), k -> new EventRow());
                EventRow src = e.getValue();
                // A null field keeps the current value, but an empty string is copied and turns
                // that channel off.
                if (src.sound != null) {
                    row.sound = src.sound;
                }
                if (src.cameraEffect != null) {
                    row.cameraEffect = src.cameraEffect;
                }
                // Only a positive intensity is applied. For example, 0 or -2 in the file leaves
                // the current value, such as 1.0.
                if (src.cameraIntensity > 0f) {
                    row.cameraIntensity = src.cameraIntensity;
                }
            }
        }
    }

    @Override
    protected int getOverrideCount() {
        return 0;
    }

    @Override
    protected void writeConfigData(Writer writer) throws IOException {
        ConfigData data = new ConfigData();
        data.schemaVersion = SCHEMA_VERSION;
        data.enabled = enabled;
        // Writes every row, including untouched defaults, so the saved file lists all known
        // events.
        data.events = events;
        GSON.toJson(data, writer);
    }

    // ======================== Query API ========================

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns null for an event that has no row in the map.
     */
    private EventRow row(FeedbackEvent event) {
        return events.get(event.name());
    }

    public String getSound(FeedbackEvent event) {
        EventRow r = row(event);
        // A missing row or a null sound both read as "", which means no sound.
        return (r == null || r.sound == null) ? "" : r.sound;
    }

    public String getCameraEffect(FeedbackEvent event) {
        EventRow r = row(event);
        return (r == null || r.cameraEffect == null) ? "" : r.cameraEffect;
    }

    public float getCameraIntensity(FeedbackEvent event) {
        EventRow r = row(event);
        // A missing row reads as full intensity 1.0.
        return r == null ? 1.0f : r.cameraIntensity;
    }

    /** Typed file schema for {@code feedback.json}. */
    private static class ConfigData {
        int schemaVersion;
        /**
         * Boxed so that a file without an enabled key leaves the current flag unchanged.
         */
        Boolean enabled;
        Map<String, EventRow> events;
    }
}
