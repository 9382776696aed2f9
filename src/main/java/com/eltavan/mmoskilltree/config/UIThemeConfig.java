package com.eltavan.mmoskilltree.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltavan.common.asset.AbstractKeyedAssetConfig;
import com.eltavan.common.ui.theme.Palette;
import com.eltavan.common.ui.theme.ThemeRecord;
import com.eltavan.mmoskilltree.classes.ClassDefinition;
import com.eltavan.mmoskilltree.license.EntitlementGate;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the active menu UI theme: palette, class accents, and template overrides.
 * Theme records are folded through the common {@link AbstractKeyedAssetConfig}; the
 * built-in records are {@code default} (Verdant), {@code molten} and {@code molten_02},
 * and packs may add more via {@link #mergePackLayer}.
 *
 * <p>The built-in {@code default} theme is always {@linkplain #isApplied() applied}; any
 * other theme is applied only while the custom menu UI entitlement is active. The selected
 * theme id is persisted to {@code menu-theme.json} and restored on load.</p>
 */
@SuppressWarnings("null")
public final class UIThemeConfig {

    /**
     * Not read anywhere in the shown code; the persisted selection file carries only the theme id.
     */
    public static final int SCHEMA_VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final Path DEFAULT_SELECTION_PATH =
            Paths.get("mods", "mmoskilltree", "menu-theme.json");
    /** The built-in default theme id. */
    public static final String DEFAULT_THEME_ID = "default";

    /**
     * Lazily created under the class lock in getInstance(); the constructor bakes the built-in
     * records, so the first caller already sees a palette.
     */
    private static UIThemeConfig instance;
    private Path selectionPath = DEFAULT_SELECTION_PATH;

    public static synchronized UIThemeConfig getInstance() {
        if (instance == null) {
            instance = new UIThemeConfig();
        }
        return instance;
    }

    private UIThemeConfig() {
        // Bake the built-in defaults so a palette and the built-in themes are
        // available even before load() runs.
        applyVanillaDefaults();
    }

    public void setConfigPath(@Nonnull Path path) {
        // Only affects later reads and writes of the selection file; the active theme is not
        // re-read until load() or mergePackLayer() runs.
        this.selectionPath = path;
    }

    // Fallback palette rendered whenever the active custom theme is not applied.
    private static final Palette DEFAULT_PALETTE = buildVerdantPalette();

    // === ACTIVE THEME STATE ===
    private volatile Palette palette = new Palette(null, null, null);
    /**
     * Keys are stored lower-cased with Locale.ROOT, so lookups must lower-case the class id the
     * same way.
     */
    private final java.util.Map<String, String> classAccents = new ConcurrentHashMap<>();
    private final java.util.Map<String, String> templateOverrides = new ConcurrentHashMap<>();
    // Per-theme class accents and template overrides from pack payloads, keyed by theme id.
    private final java.util.Map<String, java.util.Map<String, String>> themeClassAccents = new ConcurrentHashMap<>();
    private final java.util.Map<String, java.util.Map<String, String>> themeTemplateOverrides = new ConcurrentHashMap<>();
    private volatile String activeThemeId = DEFAULT_THEME_ID;
    private volatile String activeThemeDisplayName = "Default";
    private final ThemeFold themeFold = new ThemeFold();

    // === THEME FOLD (via AbstractKeyedAssetConfig) ===
    // The built-in records are the fold's defaults; pack layers merge over them.
    /**
     * Keyed asset-config fold for the {@code Themes/<id>.json} audience. One
     * record per theme; the active theme is selected by {@code id}.
     */
    private static final class ThemeFold extends AbstractKeyedAssetConfig<ThemeRecord> {}

    public void load() {
        // Reset to the built-in defaults, then restore the persisted selection.
        applyVanillaDefaults();
        // Must run after applyVanillaDefaults(), because the persisted id is resolved against the
        // fold records that call just loaded.
        readPersistedSelection();
    }

    /**
     * Resets palette, class accents, template overrides and the active theme to the
     * built-in default, and loads the built-in theme records as the fold defaults.
     * The non-default built-ins are marked premium; whether they are
     * {@linkplain #isApplied() applied} is gated by CUSTOM_MENU_UI.
     */
    private void applyVanillaDefaults() {
        // A fresh palette instance each time, so a reset never hands out the shared
        // DEFAULT_PALETTE object for later mutation.
        palette = buildVerdantPalette();
        classAccents.clear();
        templateOverrides.clear();
        themeClassAccents.clear();
        themeTemplateOverrides.clear();
        activeThemeId = DEFAULT_THEME_ID;
        // This reset value differs from the field initializer "Default" and from the record-id
        // display name set on restore.
        activeThemeDisplayName = "Verdant";
        // The built-in record registry: default (Verdant), molten, molten_02 (orange
        // variant). order drives the selector cycle (default → molten → molten_02).
        // Companion packs add more via merge.
        java.util.Map<String, ThemeRecord> baked = new java.util.LinkedHashMap<>();
        // The order values 0, 1, 2 fix the selector cycle; the default record is the only
        // non-premium built-in.
        baked.put(DEFAULT_THEME_ID, new ThemeRecord(
                DEFAULT_THEME_ID, "ui.menu_theme.name.default", buildVerdantPalette(),
                false, 0));
        baked.put("molten", new ThemeRecord(
                "molten", "ui.menu_theme.name.molten", buildMoltenPalette(),
                true, 1));
        baked.put("molten_02", new ThemeRecord(
                "molten_02", "ui.menu_theme.name.molten_02", buildMoltenFlowPalette(),
                true, 2));
        // Replaces the fold defaults on every reset; pack layers merged earlier are expected to be
        // re-merged by mergePackLayer().
        themeFold.loadDefaults(baked);
    }

    /**
     * The built-in Verdant palette: a deep green primary, a green accent and a
     * near-black green background. Also the fallback whenever a custom theme is
     * not applied.
     */
    @Nonnull
    private static Palette buildVerdantPalette() {
        // primary = deep emerald, accent = green, background = near-black green.
        Palette p = new Palette("#2a4a3a", "#7fc88a", "#16201b");
        p.frame = "#2a4a3a";         // frame outline
        p.header = "#2a4a3a";        // header strip
        p.divider = "#16201b";       // hairline rules / outlines (near-black green)
        // The remaining optional fields stay unset.
        return p;
    }

    /**
     * The built-in Molten theme palette — an orange forge skin.
     */
    @Nonnull
    private static Palette buildMoltenPalette() {
        Palette p = new Palette("#2a1410", "#ff5a2a", "#160a08");
        p.frame = "#b5532a";
        p.header = "#2a1410";
        p.divider = "#6b2f17";
        return p;
    }

    /**
     * The built-in {@code molten_02} palette — a brighter orange variant of
     * {@code molten}.
     */
    @Nonnull
    private static Palette buildMoltenFlowPalette() {
        Palette p = new Palette("#321a0c", "#ff7a32", "#1a0b06");
        p.frame = "#c96030";
        p.header = "#321a0c";
        p.divider = "#7a3518";
        return p;
    }

    // === PALETTE ===

    /**
     * The stored palette of the active theme, regardless of the entitlement gate.
     */
    @Nonnull
    public Palette getPalette() {
        return palette;
    }

    /**
     * The active theme id.
     */
    @Nonnull
    public String getActiveThemeId() {
        return activeThemeId;
    }

    /**
     * The active theme's display name: a pack payload's {@code "displayName"} while
     * folding, otherwise the theme id.
     */
    @Nonnull
    public String getActiveThemeDisplayName() {
        return activeThemeDisplayName;
    }

    /**
     * True when the ACTIVE theme is actually being honoured — i.e. the built-in
     * default theme (always applied), or a custom (non-default) theme while the
     * {@code CUSTOM_MENU_UI} gate is active. {@link #getEffectivePalette()} and
     * {@link #getEffectiveTemplateForPage} fall back to vanilla when this is false,
     * so a non-entitled server shows the stock menu even with a stored custom selection.
     */
    public boolean isApplied() {
        if (DEFAULT_THEME_ID.equals(activeThemeId)) return true;
        return EntitlementGate.isCustomMenuUiEnabled();
    }

    /**
     * The palette the menu should actually render: the active palette when
     * {@link #isApplied()}, otherwise the built-in default. The raw
     * {@link #getPalette()} still returns the stored palette.
     */
    @Nonnull
    public Palette getEffectivePalette() {
        // A stored premium selection survives loss of the entitlement and shows again, with no
        // re-selection, once the gate turns back on.
        return isApplied() ? palette : DEFAULT_PALETTE;
    }

    /**
     * The page template the menu should actually mount: the active per-page
     * override when {@link #isApplied()}, otherwise the stock vanilla template.
     */
    @Nonnull
    public String getEffectiveTemplateForPage(@Nonnull String pageId) {
        // Class accents are not gated; this gate covers only the palette and the page template.
        return isApplied() ? getTemplateForPage(pageId) : ("Pages/" + pageId + ".ui");
    }

    /**
     * Registered theme ids in selector order (ascending {@link ThemeRecord#order},
     * id tiebreak). Includes themes merged via {@link #mergePackLayer}.
     */
    @Nonnull
    public java.util.List<String> getThemeIds() {
        // Sort a copy of the folded records per call.
        java.util.List<ThemeRecord> records =
                new java.util.ArrayList<>(themeFold.all().values());
        records.sort((a, b) -> {
            // Integer.compare avoids the overflow that subtracting two large order values could
            // cause.
            if (a.order != b.order) return Integer.compare(a.order, b.order);
            // The id tiebreak keeps the selector order stable when packs give several themes the
            // same order.
            return a.id.compareTo(b.id);
        });
        java.util.List<String> ids = new java.util.ArrayList<>(records.size());
        for (ThemeRecord r : records) ids.add(r.id);
        return ids;
    }

    /**
     * The registered {@link ThemeRecord} for {@code id} regardless of premium state,
     * or {@code null} for a null, empty or unknown id.
     */
    @Nullable
    public ThemeRecord getThemeRecord(@Nullable String id) {
        // Rejecting null and empty here keeps them out of the fold lookup; setActiveTheme and
        // readPersistedSelection depend on this.
        if (id == null || id.isEmpty()) return null;
        return themeFold.resolve(id);
    }

    /**
     * Makes the theme with this id active (palette + persisted selection). Returns
     * false for an unknown id. The entitlement gate is not checked here; with the
     * gate off the theme is stored but {@link #isApplied()} stays false.
     */
    public boolean setActiveTheme(@Nullable String id) {
        ThemeRecord record = getThemeRecord(id);
        if (record == null) {
            SafeLog.warn("UIThemeConfig: setActiveTheme ignored unknown theme '" + id + "'");
            return false;
        }
        activeThemeId = record.id;
        // The display name is set to the raw id, not the record's translatable key; only a pack
        // payload's displayName replaces it.
        activeThemeDisplayName = record.id;
        // The record's palette object is shared, not copied, so changing the active palette in
        // place would also change the record.
        palette = record.palette;
        applyThemeExtras(record.id);
        // The id is written even when the entitlement is off, so the choice is kept for when the
        // gate turns on.
        persistSelection(record.id);
        SafeLog.info("UIThemeConfig: active menu theme set to '" + record.id
                + "' (premium=" + record.premium + ")");
        return true;
    }

    /**
     * Restores the persisted theme id from {@code menu-theme.json}. A missing,
     * unreadable or unregistered id falls back to the built-in {@code default} record.
     */
    private void readPersistedSelection() {
        String savedId = null;
        if (Files.exists(selectionPath)) {
            try (Reader reader = Files.newBufferedReader(selectionPath)) {
                SelectionData saved = GSON.fromJson(reader, SelectionData.class);
                if (saved != null
                        && saved.activeThemeId != null
                        && !saved.activeThemeId.isEmpty()) {
                    savedId = saved.activeThemeId;
                }
            } catch (Exception e) {
                SafeLog.warn("UIThemeConfig: failed to read menu-theme.json, keeping default: "
                        + e.getMessage());
                // A file that cannot be read or parsed is treated as having no selection, so the
                // default id is used below.
                savedId = null;
            }
        }
        String resolveId = savedId != null ? savedId : DEFAULT_THEME_ID;
        // Fall back to the built-in default when the id has no registered record.
        ThemeRecord record = getThemeRecord(resolveId);
        if (record == null) {
            // Warns only for a non-default id; a missing default record is handled by the null
            // check below.
            if (!DEFAULT_THEME_ID.equals(resolveId)) {
                SafeLog.warn("UIThemeConfig: persisted theme '" + resolveId
                        + "' is not loaded; keeping default");
            }
            record = getThemeRecord(DEFAULT_THEME_ID);
        }
        if (record == null) {
            // Happens only when even the default record is absent from the fold, and then the
            // state in memory is left unchanged.
            return; // built-ins missing — keep whatever is active
        }
        // Restoring does not call persistSelection, so a fallback to default leaves the stale id
        // on disk for a later load to retry.
        activeThemeId = record.id;
        activeThemeDisplayName = record.id;
        palette = record.palette;
        applyThemeExtras(record.id);
        if (!DEFAULT_THEME_ID.equals(record.id)) {
            SafeLog.info("UIThemeConfig: restored persisted active theme '" + record.id + "'");
        }
    }

    /** Best-effort persist of the active theme id. */
    private void persistSelection(@Nonnull String id) {
        try {
            // Throws for a relative path with no parent; the broad catch turns that into a
            // warning, so selection changes never fail.
            java.nio.file.Files.createDirectories(selectionPath.getParent());
            SelectionData data = new SelectionData();
            data.activeThemeId = id;
            try (Writer writer = Files.newBufferedWriter(selectionPath)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
            SafeLog.warn("UIThemeConfig: failed to persist menu-theme.json: " + e.getMessage());
        }
    }

    /** Persisted selection: the active theme id. */
    private static final class SelectionData {
        /**
         * Gson keeps this initializer when the key is absent, but an explicit empty or null value
         * is caught by the read checks.
         */
        String activeThemeId = DEFAULT_THEME_ID;
    }

    // === CLASS ACCENTS + TEMPLATE OVERRIDES ===

    /**
     * The accent color for a class: a {@code classAccents} override keyed by the
     * lower-cased class id, then the class's own color, then the palette accent.
     */
    @Nonnull
    public String getClassAccentColor(@Nullable String classId) {
        if (classId == null || classId.isEmpty()) {
            // The hard-coded green is used only when the palette has no accent; a null or empty
            // class id skips both lookups.
            return safe(palette.accent, "#4aff7f");
        }
        String override = classAccents.get(classId.toLowerCase(java.util.Locale.ROOT));
        if (override != null && !override.isEmpty()) {
            return override;
        }
        // The original-case id is passed here, while the override map above is keyed in lower
        // case.
        ClassDefinition def = ClassesConfig.getInstance().getClassById(classId);
        if (def != null && def.getColor() != null && !def.getColor().isEmpty()) {
            return def.getColor();
        }
        return safe(palette.accent, "#4aff7f");
    }

    /**
     * The template path for a page, applying an optional {@code templateOverrides}
     * entry and falling back to the conventional {@code Pages/<pageId>.ui}.
     */
    @Nonnull
    public String getTemplateForPage(@Nonnull String pageId) {
        String override = templateOverrides.get(pageId);
        if (override != null && !override.isEmpty()) {
            return override;
        }
        // Example: pageId "skills" gives "Pages/skills.ui"; the same convention is the fallback in
        // getEffectiveTemplateForPage.
        return "Pages/" + pageId + ".ui";
    }

    /** Replaces the active class accents and template overrides with those stored for a theme. */
    private void applyThemeExtras(@Nonnull String id) {
        classAccents.clear();
        templateOverrides.clear();
        java.util.Map<String, String> accents = themeClassAccents.get(id);
        if (accents != null) classAccents.putAll(accents);
        java.util.Map<String, String> overrides = themeTemplateOverrides.get(id);
        if (overrides != null) templateOverrides.putAll(overrides);
    }

    // === PACK FOLD ===

    /**
     * Resets to the built-in defaults, applies each theme payload of the layer in
     * order via {@link #applyThemePayload}, merges the resulting {@link ThemeRecord}s
     * into {@link ThemeFold} and then restores the persisted selection. The
     * {@code replace} flag is not used.
     */
    public void mergePackLayer(@Nonnull java.util.Map<String, JsonObject> layer, boolean replace) {
        // Without this reset, accents and overrides from an earlier merge would build up, because
        // payloads only add entries.
        applyVanillaDefaults(); // determinism: bake vanilla defaults, then fold the pack over
        java.util.Map<String, ThemeRecord> packLayer = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, JsonObject> e : layer.entrySet()) {
            JsonObject payload = e.getValue();
            if (payload == null) continue;
            try {
                // The record count so far serves as the default order, so an unordered pack theme
                // gets 0, 1, 2… in layer order and can tie with built-ins.
                ThemeRecord rec = applyThemePayload(payload, packLayer.size());
                // A later payload with the same id replaces the earlier record in this layer.
                if (rec != null) packLayer.put(rec.id, rec);
            } catch (Exception ex) {
                // Because applyThemePayload writes state before it returns, a payload that fails
                // partway may still have changed the active id or palette.
                SafeLog.warn("UIThemeConfig: failed to apply theme '" + e.getKey() + "': "
                        + ex.getMessage());
            }
        }
        // Merge the pack records over the built-in ones.
        themeFold.mergePackLayer(packLayer);
        // Restore the persisted selection over the payload-applied active theme.
        readPersistedSelection();
        // activeThemeDisplayName is now the record id, since readPersistedSelection overwrote any
        // payload displayName.
        SafeLog.info("UIThemeConfig: active theme '" + activeThemeId + "' ("
                + activeThemeDisplayName + "), themes=" + themeFold.all().size()
                + ", classAccents=" + classAccents.size()
                + ", templateOverrides=" + templateOverrides.size());
    }

    /**
     * Applies a raw theme payload: its {@code id} and {@code displayName} become the
     * active theme, a present {@code palette} replaces {@link #palette}, and
     * {@code classAccents}/{@code templateOverrides} entries are stored for that theme id. Returns the
     * payload as a {@link ThemeRecord} (carrying displayNameKey/palette/premium/order),
     * or {@code null} for a payload with no {@code id}. The entitlement gate is not
     * checked here.
     */
    @Nullable
    private ThemeRecord applyThemePayload(@Nonnull JsonObject payload, int defaultOrder) {
        // getAsString throws for a non-primitive id; mergePackLayer catches it and skips the
        // payload.
        String id = payload.has("id") ? payload.get("id").getAsString() : null;
        if (id != null) {
            activeThemeId = id;
        }
        if (payload.has("displayName")) {
            activeThemeDisplayName = payload.get("displayName").getAsString();
        }
        // A payload without a palette object records the current palette, which is the one left by
        // the previous payload in the same layer.
        Palette parsed = palette;
        if (payload.has("palette") && payload.get("palette").isJsonObject()) {
            JsonObject p = payload.getAsJsonObject("palette");
            // Missing base colours are inherited from the current palette, while missing optional
            // slots below stay unset.
            String primary = p.has("primary") ? p.get("primary").getAsString() : palette.primary;
            String accent = p.has("accent") ? p.get("accent").getAsString() : palette.accent;
            String background = p.has("background") ? p.get("background").getAsString() : palette.background;
            parsed = new Palette(primary, accent, background);
            parsed.frame = optColor(p, "frame");
            parsed.header = optColor(p, "header");
            parsed.divider = optColor(p, "divider");
            parsed.buttonNeutral = optColor(p, "buttonNeutral");
            parsed.buttonPositive = optColor(p, "buttonPositive");
            parsed.buttonClaim = optColor(p, "buttonClaim");
            parsed.buttonDestructive = optColor(p, "buttonDestructive");
            parsed.textPrimary = optColor(p, "textPrimary");
            parsed.textMuted = optColor(p, "textMuted");
            // textureDir is a path, not a hex color — same lookup, non-color string.
            String texDir = optColor(p, "textureDir");
            // Left at its constructor value when absent, unlike the colour slots, which are set to
            // null outright.
            if (texDir != null) parsed.textureDir = texDir;
            // Frame border (px), only when present.
            if (p.has("frameBorder") && p.get("frameBorder").isJsonPrimitive()) {
                // getAsInt throws for a non-numeric primitive, which fails the whole payload.
                parsed.frameBorder = p.get("frameBorder").getAsInt();
            }
            // Inner-panel border (px), only when present.
            if (p.has("panelBorder") && p.get("panelBorder").isJsonPrimitive()) {
                parsed.panelBorder = p.get("panelBorder").getAsInt();
            }
            palette = parsed;
        }
        if (id != null && !id.isEmpty()
                && payload.has("classAccents") && payload.get("classAccents").isJsonObject()) {
            JsonObject ca = payload.getAsJsonObject("classAccents");
            java.util.Map<String, String> accents =
                    themeClassAccents.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
            for (java.util.Map.Entry<String, JsonElement> e : ca.entrySet()) {
                // Non-primitive values are skipped, so a nested object cannot throw on getAsString
                // here.
                if (e.getValue().isJsonPrimitive()) {
                    accents.put(e.getKey().toLowerCase(java.util.Locale.ROOT),
                            e.getValue().getAsString());
                }
            }
        }
        if (id != null && !id.isEmpty()
                && payload.has("templateOverrides") && payload.get("templateOverrides").isJsonObject()) {
            JsonObject to = payload.getAsJsonObject("templateOverrides");
            java.util.Map<String, String> overrides =
                    themeTemplateOverrides.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
            for (java.util.Map.Entry<String, JsonElement> e : to.entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    overrides.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
        // Build the record when the theme has an id, carrying the translatable key,
        // the just-parsed palette, the premium flag (any id but "default") and the order.
        if (id != null && !id.isEmpty()) {
            String nameKey = payload.has("displayNameKey")
                    ? payload.get("displayNameKey").getAsString()
                    : "ui.menu_theme.name." + id;
            int order = payload.has("order") ? payload.get("order").getAsInt() : defaultOrder;
            // Premium depends only on the id, so a pack payload cannot mark a non-default theme as
            // free.
            boolean premium = !DEFAULT_THEME_ID.equals(id);
            return new ThemeRecord(id, nameKey, parsed, premium, order);
        }
        return null;
    }

    /**
     * Optional string read: returns the field when present as a non-empty primitive,
     * else null (NOT a fallback), so the palette leaves the slot unset.
     */
    @Nullable
    private static String optColor(@Nonnull JsonObject obj, @Nonnull String key) {
        if (obj.has(key) && obj.get(key).isJsonPrimitive()) {
            String v = obj.get(key).getAsString();
            // An empty string counts as unset, so a pack cannot clear a slot to "".
            return (v == null || v.isEmpty()) ? null : v;
        }
        return null;
    }

    /** Diagnostic snapshot of the active theme state. */
    @Nonnull
    public java.util.Map<String, String> snapshot() {
        java.util.Map<String, String> out = new java.util.LinkedHashMap<>();
        out.put("themeId", activeThemeId);
        out.put("themeName", activeThemeDisplayName);
        out.put("applied", String.valueOf(isApplied()));
        out.put("palette.primary", safe(palette.primary, ""));
        out.put("palette.accent", safe(palette.accent, ""));
        out.put("palette.background", safe(palette.background, ""));
        // The keys carry prefixes so accents and overrides cannot collide with the fixed keys
        // above.
        classAccents.forEach((k, v) -> out.put("classAccent." + k, v));
        templateOverrides.forEach((k, v) -> out.put("templateOverride." + k, v));
        return out;
    }

    @Nonnull
    private static String safe(@Nullable String v, @Nonnull String fallback) {
        return (v != null && !v.isEmpty()) ? v : fallback;
    }
}
