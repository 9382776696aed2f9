package com.eltavan.mmoskilltree.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.eltavan.common.cost.Cost;
import com.eltavan.common.cost.ItemCost;
import com.eltavan.common.progress.asset.GeneratedBody;
import com.eltavan.common.progress.asset.GeneratorCore;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.quest.asset.QuestGeneratorExpander;
import com.eltavan.common.validation.Finding;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.damage.DamageSchools;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifier;
import com.eltavan.mmoskilltree.ability.modifier.ModifierCondition;
import com.eltavan.mmoskilltree.ability.modifier.ModifierTargetTable;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.asset.type.MasteryAsset;
import com.eltavan.mmoskilltree.asset.type.MasteryGeneratorAsset;
import com.eltavan.mmoskilltree.content.gate.GateJson;
import com.eltavan.mmoskilltree.mastery.MasteryCost;
import com.eltavan.mmoskilltree.mastery.MasteryNode;
import com.eltavan.mmoskilltree.mastery.MasteryTrack;
import com.eltavan.mmoskilltree.quest.MmoQuestAxes;
import com.eltavan.mmoskilltree.skilltree.StatSubstrateBootstrap;
import com.eltavan.mmoskilltree.util.JsonKeys;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Owner of {@code mastery.json}. Holds the effective mastery tracks
 * (each {@link MasteryTrack}: scope + targetId + node DAG) keyed by id,
 * plus respec-refund defaults. The tracks themselves arrive as
 * {@code MasteryAsset} fragments from content packs and generators, while
 * {@code mastery.json} carries plugin configuration - owner overrides for
 * track bodies, the {@code enabled} kill-switch, respec policy and
 * stat-sacrifice floors.
 *
 * <h3>v3 - user file carries pure track overrides</h3>
 * <p>The stored user file is a pure override layer in the SAME PascalCase
 * {@link MasteryAsset} fragment shape a pack authors. A track override
 * {@code {"tracks": {"<id>": <fragment>}}} decodes via
 * {@link MasteryAsset#CODEC} through {@link #decodeBody} and merges per leaf
 * over the loaded track of the same id. Pre-v3 files are retired (backup, not
 * migrate) by {@link #retireLegacyOwnerFile}.
 *
 * <h3>Content-pack asset layer</h3>
 * <p>{@link #mergePackAssetLayer} and {@link #mergeGeneratorLayer} install
 * the pack layers and re-fold: generators expand over the resolved authored
 * bases, and the plugin's own {@code mastery.json} track overrides fold LAST
 * per leaf, so an owner retune wins over a pack author.
 */
public class MasteryConfig extends AbstractOverrideConfig {

    /**
     * v3. The owner file `{"tracks": {"<id>": <MasteryAsset fragment>}}` -
     * pure track overrides. Pre-v3 files are retired via
     * {@link #retireLegacyOwnerFile}.
     */
    public static final int SCHEMA_VERSION = 3;

    /**
     * Default number of points a stat-sacrifice purchase must leave
     * behind. Override per-stat via the `"statSacrifice": { "minRemaining": { ... } }` block.
     */
    private static final int DEFAULT_STAT_SACRIFICE_MIN_REMAINING = 1;

    private static MasteryConfig instance;

    private boolean enabled = true;
    private int defaultRefundPercent = 50;

    /** Effective tracks: base + owner overrides, keyed by id. */
    private final ConcurrentHashMap<String, MasteryTrack> tracks = new ConcurrentHashMap<>();
    /**
     * The owner's raw `tracks` JSON blocks, keyed by lower-cased id.
     * {@link #applyPackLayer} folds each entry over the resolved base (per leaf).
     */
    private final ConcurrentHashMap<String, JsonObject> userOverrides = new ConcurrentHashMap<>();

    /** Per-stat minimum-remaining for stat sacrifices (see {@link #DEFAULT_STAT_SACRIFICE_MIN_REMAINING}). */
    private final ConcurrentHashMap<String, Integer> statSacrificeMinRemaining = new ConcurrentHashMap<>();

    /** Mastery/MasteryGenerator asset layers; null = never merged. */
    @Nullable
    private volatile Map<String, MasteryAsset> packAssetLayer;
    @Nullable
    private volatile Map<String, MasteryGeneratorAsset> generatorLayer;

    /**
     * Effective track bodies keyed by id: the pack and generator layers
     * resolved, then the owner override folded over. Rebuilt by
     * {@link #applyPackLayer}.
     */
    private final ConcurrentHashMap<String, MasteryAsset> effectiveAssets = new ConcurrentHashMap<>();
    /** Findings from the last fold (load-health report). */
    private volatile List<Finding> lastFoldFindings = List.of();

    private static final String DAMAGE_PARAM_KEY = "damage";

    private MasteryConfig() {
    }

    @Nonnull
    public static MasteryConfig getInstance() {
        // Lazy creation is not synchronized. The first call is expected to come before any
        // concurrent use.
        if (instance == null) {
            instance = new MasteryConfig();
        }
        return instance;
    }

    /**
     * Top-level kill-switch for the Mastery subsystem.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * True when the subsystem is enabled and at least one track passes
     * {@link #isTrackVisible}.
     */
    public boolean isAvailable() {
        return enabled && !getVisibleTracks().isEmpty();
    }

    /**
     * The visibility predicate for tracks. Ability-scoped tracks are hidden
     * while the ability settings are disabled; skill-scoped tracks are always
     * visible here.
     */
    public boolean isTrackVisible(@Nonnull MasteryTrack track) {
        // Skill-scoped tracks are never hidden here. Ability tracks follow the ability settings
        // switch on every call, so the result can change without a re-fold.
        return track.scope != MasteryTrack.Scope.ABILITY || AbilitySettingsConfig.getInstance().isEnabled();
    }

    /** Tracks with {@link #isTrackVisible}. */
    @Nonnull
    public List<MasteryTrack> getVisibleTracks() {
        List<MasteryTrack> out = new ArrayList<>(tracks.size());
        for (MasteryTrack t : tracks.values()) {
            if (isTrackVisible(t)) {
                out.add(t);
            }
        }
        return Collections.unmodifiableList(out);
    }

    public int getDefaultRefundPercent() {
        return defaultRefundPercent;
    }

    /**
     * Minimum stat value a stat sacrifice must leave behind, per stat id
     * (case-insensitive). Defaults to {@link #DEFAULT_STAT_SACRIFICE_MIN_REMAINING}.
     */
    public int getStatSacrificeMinRemaining(@Nonnull String stat) {
        // Lookup is case-insensitive because keys are stored upper-cased. An unknown stat gets a
        // floor of 1.
        return statSacrificeMinRemaining.getOrDefault(stat.toUpperCase(Locale.ROOT), DEFAULT_STAT_SACRIFICE_MIN_REMAINING);
    }

    @Nullable
    public MasteryTrack getTrack(@Nonnull String id) {
        // The lookup is case-sensitive and uses the stored id, which is lower-cased for pack and
        // override ids. A generator member keeps body.id() as given.
        return tracks.get(id);
    }

    @Nonnull
    public Collection<MasteryTrack> getTracks() {
        return Collections.unmodifiableCollection(tracks.values());
    }

    /**
     * Findings from the last pack-layer fold (load-health report input).
     */
    @Nonnull
    public List<Finding> lastFoldFindings() {
        return lastFoldFindings;
    }

    /** First VISIBLE ability-scoped track targeting {@code abilityId}, or null. */
    @Nullable
    public MasteryTrack getFirstAbilityTrackFor(@Nonnull String abilityId) {
        // The key is lower-cased but compared with equalsIgnoreCase, so the case change does not
        // affect the match.
        String key = abilityId.toLowerCase(Locale.ROOT);
        for (MasteryTrack t : tracks.values()) {
            if ( isTrackVisible(t) && t.scope == MasteryTrack.Scope.ABILITY && t.targetId.equalsIgnoreCase(key)) {
                return t;
            }
        }
        return null;
    }

    /**
     * First VISIBLE track that gives progress in {@code skillId} - either a
     * SKILL-scoped track whose targetId is the skill, or an ABILITY-scoped
     * track whose ability routes XP to the skill via its {@code xpRouting}.
     */
    @Nullable
    public MasteryTrack getFirstTrackForSkill(@Nonnull String skillId) {
        // Skill-scoped targets are matched first. Only if none match is an ability track whose
        // xpRouting lists the skill returned.
        String key = skillId.toUpperCase(Locale.ROOT);
        for (MasteryTrack t : tracks.values()) {
            if ( isTrackVisible(t) && t.scope == MasteryTrack.Scope.SKILL && t.targetId.equalsIgnoreCase(key)) {
                return t;
            }
        }
        for (MasteryTrack t : tracks.values()) {
            if ( isTrackVisible(t) && t.scope == MasteryTrack.Scope.ABILITY) {
                // Ability routing is read live from the catalog, so the answer depends on what the
                // catalog holds when this is called.
                AbilityAsset asset = AbilityCatalog.getInstance().getAbility(t.targetId);
                if (asset != null && asset.getXpRouting() != null && asset.getXpRouting().getSkills() != null) {
                    for (String s : asset.getXpRouting().getSkills()) {
                        if (s != null && s.equalsIgnoreCase(key)) {
                            return t;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolve the effective refund percentage for one purchase.
     * Per-node override wins over per-track, wins over this config's default.
     * Returned value is clamped to {@code [0, 100]}.
     */
    public int resolveRefundPercent(@Nonnull MasteryTrack track, @Nonnull MasteryNode node) {
        // A node override wins over a track override, which wins over the default. For example, a
        // node value of 150 is returned as 100.
        if (node.refundPercent != null) {
            return clampPct(node.refundPercent);
        }
        if (track.refundPercent != null) {
            return clampPct(track.refundPercent);
        }
        return clampPct(defaultRefundPercent);
    }

    private static int clampPct(int v) {
        if (v < 0) return 0;
        if (v > 100) return 100;
        return v;
    }

    /* ---------------- AbstractOverrideConfig SPI ---------------- */

    @Override
    protected String configName() {
        return "Mastery";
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
        // Nothing seeded by default.
    }

    @Override
    protected void clearAll() {
        tracks.clear();
        userOverrides.clear();
        effectiveAssets.clear();
        // These defaults must match the field initializers. A reload with keys missing then
        // behaves like a fresh instance.
        enabled = true;
        defaultRefundPercent = 50;
        statSacrificeMinRemaining.clear();
    }

    /**
     * Retire a pre-v3 owner file (backed up and replaced) before the standard
     * load. v3 is a pure PascalCase {@code MasteryAsset} track fragment; the
     * legacy template/node/display fields are no longer read.
     *
     * <p>Fires only when {@code schemaVersion < 3} AND some
     * {@code tracks.<id>} body carries a retired key
     * ({@code extends}/{@code params}/{@code nodeOverrides}/{@code extraNodes}/
     * {@code target}/{@code nodes}/{@code displayName}/{@code disabled}), so a
     * hand-written v3 file is never touched. Backup, not migrate.
     */
    @Override
    public void load(boolean checkVersion) {
        // The legacy check must run before super.load. Otherwise a pre-v3 file would be parsed as
        // v3 and its retired keys silently ignored.
        retireLegacyOwnerFile();
        super.load(checkVersion);
    }

    private void retireLegacyOwnerFile() {
        // A missing file means there is nothing to retire. The normal load then handles a first
        // run.
        if (configPath == null || !Files.exists(configPath)) {
            return;
        }
        try {
            JsonObject json;
            try (Reader reader = Files.newBufferedReader(configPath)) {
                com.google.gson.JsonElement root = JsonParser.parseReader(reader);
                if (root == null || !root.isJsonObject()) {
                    return;
                }
                json = root.getAsJsonObject();
            }
            com.google.gson.JsonElement versionEl = JsonKeys.get(json, "schemaVersion");
            // A missing or non-primitive schemaVersion counts as 0, so an unversioned file with
            // legacy keys is retired. getAsInt on a non-numeric primitive throws, and that is
            // caught below as a failed probe.
            int version = versionEl != null && versionEl.isJsonPrimitive() ? versionEl.getAsInt() : 0;
            if (version >= SCHEMA_VERSION) {
                return;
            }
            JsonObject tracksNode = JsonKeys.getObject(json, "tracks");
            // A file with an old version but no retired track key is left alone and loaded as v3.
            if (!hasLegacyTrackBody(tracksNode)) {
                return;
            }
        } catch (Exception e) {
            SafeLog.warn("MasteryConfig: could not probe mastery.json for the v3 format check: " + e.getMessage());
            return;
        }
        // This step runs only when every probe above passed. The backup goes in a backup folder
        // next to the config file.
        LegacyOwnerFile.of(configPath.getFileName().toString())
                .in(configPath.getParent())
                .backup(configPath.getParent().resolve("backup"))
                .headline("mastery.json track format replaced (schema v3)")
                .replacement("A track override is a PascalCase MasteryAsset fragment now - the same schema a pack authors under Server/MMOSkillTree/Masteries/ - merged per leaf over the loaded track of the same id ({\"tracks\": {\"<id>\": {\"Nodes\": {\"<nodeId>\": {\"Cost\": {...}}}}}}). The extends/params template DSL is retired; a family is written by a MasteryGenerators/ file instead. Copy any customization across by hand from the backup; see CONTENT_PACKS.md.")
                .retire();
    }

    /** True when any {@code tracks.<id>} body carries a retired pre-v3 key. */
    private static boolean hasLegacyTrackBody(@Nullable JsonObject tracksNode) {
        if (tracksNode == null) {
            return false;
        }
        for (Map.Entry<String, com.google.gson.JsonElement> entry : tracksNode.entrySet()) {
            // Non-object track entries are skipped here, just as readOverrides skips them.
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject body = entry.getValue().getAsJsonObject();
            for (String legacyKey : List.of("extends", "params", "nodeOverrides", "extraNodes",
                    "target", "nodes", "displayName", "disabled")) {
                if (body.has(legacyKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void readOverrides(Reader reader) throws Exception {
        JsonElement root = JsonParser.parseReader(reader);
        if (root == null || !root.isJsonObject()) return;
        JsonObject json = root.getAsJsonObject();

        JsonElement enabledEl = JsonKeys.get(json, "enabled");
        // Each present key replaces the value that clearAll reset. An absent key keeps enabled
        // true and the refund at 50.
        if (enabledEl != null) enabled = enabledEl.getAsBoolean();

        JsonObject r = JsonKeys.getObject(json, "respec");
        if (r != null) {
            JsonElement refundEl = JsonKeys.get(r, "defaultRefundPercent");
            // The refund default is stored without clamping. resolveRefundPercent clamps it to
            // 0..100 when it is used.
            if (refundEl != null) defaultRefundPercent = refundEl.getAsInt();
        }

        JsonObject s = JsonKeys.getObject(json, "statSacrifice");
        if (s != null) {
            JsonObject minRemaining = JsonKeys.getObject(s, "minRemaining");
            if (minRemaining != null) {
                for (Map.Entry<String, JsonElement> e : minRemaining.entrySet()) {
                    try {
                        // Stat keys are upper-cased to match getStatSacrificeMinRemaining. A bad
                        // value skips only that entry.
                        statSacrificeMinRemaining.put(e.getKey().toUpperCase(Locale.ROOT), e.getValue().getAsInt());
                    } catch (Exception ignored) {
                        // bad value - leave default in place
                    }
                }
            }
        }

        // The owner file is the pure-override layer:
        // "tracks": {"<id>": <PascalCase MasteryAsset fragment>}. Stored raw;
        // folded at applyPackLayer via decodeBody + toTrack. Pre-v3 files are
        // retired (backup) by retireLegacyOwnerFile before this parse.
        JsonObject tracksNode = JsonKeys.getObject(json, "tracks");
        if (tracksNode != null) {
            for (Map.Entry<String, JsonElement> entry : tracksNode.entrySet()) {
                if (!entry.getValue().isJsonObject()) continue;
                // The override is stored raw and decoded only at fold time. An override for a
                // track that no pack has installed yet is therefore kept, and applies once that
                // track loads.
                userOverrides.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue().getAsJsonObject());
            }
        }
    }

    /**
     * Install the pack-asset layer and re-fold immediately.
     */
    public void mergePackAssetLayer(@Nullable Map<String, MasteryAsset> layer) {
        // A null layer resets this source to never merged. If the generator layer is also null,
        // fold warnings go silent again.
        this.packAssetLayer = layer;
        applyPackLayer();
        try {
            SafeLog.info("[AssetPacks] Mastery asset layer applied ("
                    + (layer == null ? 0 : layer.size()) + " entries) - "
                    + tracks.size() + " masteries effective");
        } catch (Throwable ignored) { /* logging failure must not break the fold */ }
    }

    /** Install the generator layer and re-fold. See mergePackAssetLayer. */
    public void mergeGeneratorLayer(@Nullable Map<String, MasteryGeneratorAsset> layer) {
        this.generatorLayer = layer;
        applyPackLayer();
        try {
            SafeLog.info("[AssetPacks] Mastery generator layer applied ("
                    + (layer == null ? 0 : layer.size()) + " generators) - "
                    + tracks.size() + " masteries effective");
        } catch (Throwable ignored) { /* logging failure must not break the fold */ }
    }

    /**
     * Rebuild base = authored pack bodies, then generator expansion over the
     * resolved authored bodies (in generator id order), then the owner
     * override tier folds over per leaf. An undecodable body is skipped and
     * recorded as a finding.
     */
    @Override
    protected synchronized void applyPackLayer() {
        // applyPackLayer is synchronized so that two layer installs cannot interleave their clear
        // and putAll steps.
        List<Finding> findings = new ArrayList<>();
        Map<String, MasteryAsset> resolved = new LinkedHashMap<>();

        Map<String, MasteryAsset> assets = packAssetLayer;
        if (assets != null) {
            final List<String> ids = new ArrayList<>(assets.keySet());
            // Ids are sorted so the fold is deterministic. The same layer always gives the same
            // findings order and the same LinkedHashMap order in resolved.
            Collections.sort(ids); // deterministic order
            for (String id : ids) {
                final MasteryAsset asset = assets.get(id);
                if (id == null || asset == null) continue;
                // Pack ids are lower-cased here, and owner overrides are stored lower-cased in
                // readOverrides. An override therefore matches a pack track whatever case either
                // side uses.
                final String key = id.toLowerCase(Locale.ROOT);
                // A file with neither a Target nor Nodes is reported and skipped rather than
                // stored as an empty track.
                if (asset.looksLikeLegacyPayload()) {
                    // Old `{Name, Payload:{…}}` wrapper file: no longer read,
                    // so report it instead of storing an empty track.
                    findings.add(Finding.warning("mastery", "LEGACY_PAYLOAD_SHAPE",
                            "mastery file '" + key + "' carries no Target and no Nodes - "
                                    + "probably the old Name/Payload wrapper, which is not read "
                                    + "any more. Author the track fields at the TOP level of the "
                                    + "file (see CONTENT_PACKS.md)", key));
                    continue;
                }
                resolved.put(key, asset);
            }
        }

        Map<String, MasteryGeneratorAsset> generators = generatorLayer;
        if (generators != null) {
            List<String> generatorIds = new ArrayList<>(generators.keySet());
            // Generators expand in id order over the map that earlier generators have already
            // filled. A later generator can therefore use an earlier generator's member as its
            // base, but not the reverse.
            Collections.sort(generatorIds); // generators expand in id order
            for (String generatorId : generatorIds) {
                MasteryGeneratorAsset generator = generators.get(generatorId);
                if (generator == null) continue;
                expandGenerator(generator, generatorId, resolved, findings);
            }
        }

        // Owner overrides fold last so owner intent always wins over content.
        for (Map.Entry<String, JsonObject> entry : userOverrides.entrySet()) {
            String id = entry.getKey();
            // The override is re-serialized and decoded through the same codec as a pack body. A
            // parent makes it merge per leaf, so a fragment naming one node's Cost changes only
            // that leaf. An undecodable override leaves the resolved base in place, since a null
            // result is not stored.
            MasteryAsset merged = decodeBody(id, entry.getValue().toString(), resolved.get(id),
                    "owner override", findings);
            if (merged != null) resolved.put(id, merged);
        }

        // Read again from the volatile fields rather than from the local copies. Either layer
        // being installed, even an empty map, switches fold warnings from silent to reported.
        final boolean assetLayerLoaded = packAssetLayer != null || generatorLayer != null;
        Map<String, MasteryTrack> effective = new LinkedHashMap<>();
        for (Map.Entry<String, MasteryAsset> entry : resolved.entrySet()) {
            // Fold drops are silent until an asset layer is installed; after
            // that they are reported as findings and logged.
            final java.util.function.Consumer<String> warn = assetLayerLoaded
                    ? msg -> {
                        findings.add(Finding.warning("mastery", "TRACK_FOLD", msg, entry.getKey()));
                        SafeLog.warn("MasteryConfig: " + msg);
                    }
                    : msg -> {};
            // toTrack may return null, and a null track is left out of tracks. Its asset still
            // remains in effectiveAssets.
            MasteryTrack track = entry.getValue().toTrack(entry.getKey(), warn);
            if (track != null) effective.put(entry.getKey(), track);
        }
        // Each map is cleared and then refilled rather than swapped. A concurrent reader of tracks
        // may briefly see an empty or partial map during the fold.
        effectiveAssets.clear();
        effectiveAssets.putAll(resolved);
        tracks.clear();
        tracks.putAll(effective);
        // Validate runs on the freshly installed tracks map and may remove or replace entries in
        // it. The findings snapshot is therefore taken only after validation.
        validate(findings);
        lastFoldFindings = List.copyOf(findings);
    }

    /** Expand one generator over the authored bases and fold members over resolved. */
    private void expandGenerator(@Nonnull MasteryGeneratorAsset generator, @Nonnull String generatorId,
            @Nonnull Map<String, MasteryAsset> resolved, @Nonnull List<Finding> findings) {
        final GeneratorCore.Expansion expansion = GeneratorCore.expand(
                generator, "mastery", "mastery track",
                QuestGeneratorExpander.axisValues(MmoQuestAxes.registry()));
        findings.addAll(expansion.issues());
        for (GeneratedBody body : expansion.bodies()) {
            // The base is looked up in resolved, so it can be an authored track or a member
            // produced by an earlier generator. body.baseId() is used as given, with no
            // lower-casing here.
            MasteryAsset base = resolved.get(body.baseId());
            if (base == null) {
                findings.add(Finding.error("mastery", "UNKNOWN_BASE",
                        "Base '" + body.baseId() + "' is not a mastery track anybody "
                                + "authored, so '" + body.id() + "' inherits nothing and is "
                                + "skipped", generatorId));
                continue;
            }
            // Authored content wins over generation.
            if (resolved.containsKey(body.id())) {
                findings.add(Finding.info("mastery", "AUTHORED_FILE_WINS",
                        "'" + body.id() + "' is also authored as its own file, which wins "
                                + "over the generated member", generatorId));
                continue;
            }
            MasteryAsset decoded = decodeBody(body.id(), body.body().toString(), base,
                    "generator '" + generatorId + "'", findings);
            if (decoded != null) resolved.put(body.id(), decoded);
        }
    }

    /**
     * Decode one track body (PascalCase JSON) through the typed codec,
     * inheriting from {@code parent} when one is given.
     *
     * @return null for an undecodable body (findings carry the record)
     */
    @Nullable
    private static MasteryAsset decodeBody(@Nonnull String id, @Nonnull String body,
            @Nullable MasteryAsset parent, @Nonnull String origin,
            @Nonnull List<Finding> findings) {
        try {
            AssetExtraInfo.Data data = new AssetExtraInfo.Data(MasteryAsset.class, id,
                    parent != null ? id : null);
            MasteryAsset decoded = MasteryAsset.CODEC.decodeAndInheritJsonAsset(
                    RawJsonReader.fromJsonString(body), parent, new AssetExtraInfo(data));
            // A null decode with no exception is still recorded as an error. The null is then
            // returned so the caller stores nothing.
            if (decoded == null) {
                findings.add(Finding.error("mastery", "DECODE_FAILED",
                        "'" + id + "' (" + origin + ") produced no track at all; check "
                                + "the body against the mastery schema", id));
            }
            return decoded;
        } catch (Exception e) {
            findings.add(Finding.error("mastery", "DECODE_FAILED",
                    "'" + id + "' (" + origin + ") could not be read as a mastery track: "
                            + e.getMessage(), id));
            try {
                SafeLog.warn("MasteryConfig: skipping mastery body '" + id + "' ("
                        + origin + "): " + e.getMessage());
            } catch (Throwable ignored) { /* logging failure must not break the fold */ }
            return null;
        }
    }

    /**
     * Drops tracks whose repeatable nodes break the repeatable constraints
     * (stat sacrifice, non-value modifier shapes or conditioned modifiers),
     * then prunes modifiers that violate the scope invariants and registers
     * the mastery ability-damage stats for the remaining tracks.
     */
    private void validate(@Nonnull List<Finding> findings) {
        // Collect violating track ids first and remove them after the iteration.
        List<String> dropTrackIds = new ArrayList<>();
        for (Map.Entry<String, MasteryTrack> entry : tracks.entrySet()) {
            MasteryTrack track = entry.getValue();
            for (MasteryNode node : track.nodes) {
                if (!node.isRepeatable()) continue;
                String violation = null;
                // A repeatable node may carry neither a stat sacrifice nor anything but
                // unconditioned FLAT or PERCENT modifiers. One violating node drops the whole
                // track, not just that node.
                if (node.cost.statSacrifice != null) {
                    violation = "StatSacrifice not allowed on repeatable nodes";
                } else {
                    for (AbilityModifier mod : node.modifiers) {
                        if (mod.shape == AbilityModifier.Shape.SET
                                || mod.shape == AbilityModifier.Shape.TRIGGER
                                || mod.shape == AbilityModifier.Shape.ADD_STEP) {
                            violation = "modifier shape " + mod.shape
                                    + " not allowed on repeatable nodes (use FLAT or PERCENT only - see AbilityModifier class doc)";
                            break;
                        }
                        if (mod.condition != null) {
                            violation = "a conditioned modifier is not allowed on repeatable nodes (put the Condition on a single-purchase node - see AbilityModifier class doc)";
                            break;
                        }
                    }
                }
                if (violation != null) {
                    String message = "dropping track '" + track.id + "' - node '" + node.id + "' violates "
                            + "repeatable constraint: " + violation;
                    SafeLog.warn("MasteryConfig.validate: " + message);
                    findings.add(Finding.error("mastery", "REPEATABLE_CONSTRAINT", message, track.id));
                    dropTrackIds.add(track.id);
                    // After the first violating node the track is already marked for dropping, so
                    // its remaining nodes are not checked.
                    break;
                }
            }
        }
        for (String id : dropTrackIds) {
            tracks.remove(id);
        }

        // Scope pruning runs after the repeatable drops, so no findings are raised for modifiers
        // on tracks that are already gone.
        enforceModifierScopeInvariants(findings);

        // Damage stats are registered only for tracks that survived both checks, using their
        // pruned modifier lists.
        StatSubstrateBootstrap.registerMasteryAbilityDamageStats(tracks.values());
    }

    /**
     * Logs each modifier the fold cannot deliver as SEVERE, records an error
     * {@link Finding} for it, and replaces every affected track with a copy
     * that no longer carries those modifiers.
     */
    private void enforceModifierScopeInvariants(@Nonnull List<Finding> findings) {
        List<ModifierScopeViolation> violations = findModifierScopeViolations(tracks.values());
        if (violations.isEmpty()) return;

        for (ModifierScopeViolation violation : violations) {
            SafeLog.severe("MasteryConfig: INVALID MODIFIER (modifier dropped) - " + violation.message());
            findings.add(Finding.error("mastery", violation.code(), violation.message(), violation.trackId()));
        }
        // Prune per track so the track's valid modifiers still apply;
        // untouched tracks are kept as-is.
        for (MasteryTrack track : new ArrayList<>(tracks.values())) {
            MasteryTrack cleaned = withoutViolatingModifiers(track, violations);
            // Reference comparison is intended here: withoutViolatingModifiers returns the same
            // instance when it has nothing to drop.
            if (cleaned != track) {
                tracks.put(track.id, cleaned);
            }
        }
    }

    /** One broken modifier: where it sits, a stable {@code code} for the {@link Finding}, the SEVERE {@code message}. */
    record ModifierScopeViolation(
            @Nonnull String trackId,
            @Nonnull String nodeId,
            int modifierIndex,
            @Nonnull String code,
            @Nonnull String message
    ) {}

    /**
     * Scan every track for modifiers the fold cannot deliver. A value shape
     * with no ParamKey raises only {@code MODIFIER_PARAM_KEY_MISSING}; any
     * other modifier is checked by {@link #scopeViolationReason}, at most one
     * violation per modifier.
     */
    @Nonnull
    static List<ModifierScopeViolation> findModifierScopeViolations(@Nonnull Collection<MasteryTrack> tracks) {
        List<ModifierScopeViolation> out = new ArrayList<>();
        for (MasteryTrack track : tracks) {
            for (MasteryNode node : track.nodes) {
                for (int i = 0; i < node.modifiers.size(); i++) {
                    AbilityModifier mod = node.modifiers.get(i);
                    String where = "track '" + track.id + "' node '" + node.id + "' modifier #" + i + " ";
                    // A value shape with no ParamKey is reported only once. The scope checks are
                    // skipped because they all read paramKey.
                    if (mod.isValueShapeWithoutKey()) {
                        out.add(new ModifierScopeViolation(track.id, node.id, i,
                                "MODIFIER_PARAM_KEY_MISSING",
                                where + "is shape " + mod.shape + " but names no ParamKey, so "
                                        + "its Value has nothing to apply to. Author \"ParamKey\" "
                                        + "beside Shape and Value (only a TRIGGER or ADD_STEP "
                                        + "carries none)."));
                        continue;
                    }
                    final String reason = scopeViolationReason(track, mod);
                    if (reason != null) {
                        out.add(new ModifierScopeViolation(track.id, node.id, i, "MODIFIER_SCOPE",
                                where + reason));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Whether a parsed modifier can deliver. Non-null reasons:
     *  (a) a school setting the school's own channel cannot hold (see
     *      {@link #schoolViolationReason});
     *  (b) a non-damage ability-cast value (track ability scope or a
     *      per-modifier targetAbility) that also opts into swing scope
     *      (combatTarget/customCombatTargetId), which neither scope honours.
     *
     * @return the reason without the leading "track 'x' node 'y' modifier #i ", or null when valid.
     */
    @Nullable
    private static String scopeViolationReason(@Nonnull MasteryTrack track, @Nonnull AbilityModifier mod) {
        // leaf is the same object as mod, so the school fallback in schoolViolationReason always
        // resolves to mod.school.
        AbilityModifier leaf = mod;
        String schoolReason = schoolViolationReason(mod, leaf);
        if (schoolReason != null) {
            return schoolReason;
        }
        boolean swingScoped = leaf.combatTarget != null || leaf.customCombatTargetId != null;
        // FLAT and PERCENT damage values are valid under any combination of scopes, because the
        // hit pipeline reads damage values even when a modifier is swing-scoped.
        if (isDamageValue(leaf)) {
            return null;
        }
        if (!swingScoped) {
            return null;
        }
        boolean abilityCastScope = track.scope == MasteryTrack.Scope.ABILITY || leaf.targetAbilityId != null;
        if (!abilityCastScope) {
            return null;
        }
        // A key classified as NON_ABILITY is not part of the per-cast fold, so adding swing scope
        // does not conflict with it.
        if (ModifierTargetTable.classify(leaf.paramKey) == ModifierTargetTable.TargetKind.NON_ABILITY) {
            return null;
        }
        String castScopeLabel = track.scope == MasteryTrack.Scope.ABILITY
                ? "track's ability scope '" + track.targetId + "'"
                : "modifier's targetAbility '" + leaf.targetAbilityId + "'";
        return "(paramKey '" + leaf.paramKey + "') is ability-cast-scoped via the " + castScopeLabel
                + " AND ALSO opts into swing-scope (combatTarget/customCombatTargetId set). Swing scope excludes a modifier from the per-cast fold, and the hit pipeline reads only damage values plus lifesteal/comboFinisherBonus, never this key, so NEITHER scope can be honored: dropping the swing scope is the only fix. Remove combatTarget/customCombatTargetId to keep this bonus on the ability's own cast.";
    }

    /** A FLAT or PERCENT value on the damage key. */
    private static boolean isDamageValue(@Nonnull AbilityModifier leaf) {
        return DAMAGE_PARAM_KEY.equals(leaf.paramKey)
                && (leaf.shape == AbilityModifier.Shape.PERCENT || leaf.shape == AbilityModifier.Shape.FLAT);
    }

    /** The school enum rendered for reasons - one source, the engine's roster. */
    private static final String SCHOOL_CHOICES = String.join("/", DamageSchools.ROSTER);

    /**
     * Reason a school setting cannot pay out, or null when the modifier names
     * no school (and is not a resistance) or its school scoping is valid.
     */
    @Nullable
    private static String schoolViolationReason(@Nonnull AbilityModifier mod, @Nonnull AbilityModifier leaf) {
        final String school = mod.school != null ? mod.school : leaf.school;
        boolean schoolResistKey = "schoolResist".equals(mod.paramKey);
        // With no school, only schoolResist is an error. Every other key leaves school checks to
        // the later scope rules.
        if (school == null) {
            // A resistance value needs a school to resist.
            if (schoolResistKey) {
                return "(paramKey '" + mod.paramKey + "') names no school. A resistance value "
                        + "has nothing to resist without one: add \"School\": \"<"
                        + SCHOOL_CHOICES + ">\".";
            }
            return null;
        }
        // The Condition check comes before the school-name check, so an unknown school that also
        // has a Condition is reported for its Condition.
        if (mod.condition != null) {
            // A school-scoped value reaches a hit through its own stat channel,
            // where no per-hit condition can be satisfied.
            return "(paramKey '" + mod.paramKey + "') is school-scoped AND carries a "
                    + "Condition. A school-scoped value reaches a hit only through its "
                    + "own stat channel, which no per-hit condition can write, so the "
                    + "bonus would never pay out. Author it unconditional, or drop the "
                    + "school and scope it by skill/ability instead.";
        }
        if (DamageSchools.canonicalSchool(school) == null) {
            return "(paramKey '" + mod.paramKey + "') names an unknown school '" + school
                    + "'. The damage schools are " + SCHOOL_CHOICES + ".";
        }
        // A school cannot be combined with targetAbility, targetSkill or either combat target.
        // Each school-scoped value must take exactly one route.
        if (mod.targetAbilityId != null || mod.targetSkillId != null || mod.combatTarget != null
                || mod.customCombatTargetId != null) {
            // A school scope cannot be combined with any other scope.
            return "(paramKey '" + mod.paramKey + "') names a school AND another scope "
                    + "(targetAbility/targetSkill/combatTarget). One value takes one "
                    + "route: a school-scoped value pays out on every hit of that school "
                    + "whatever produced it. Keep the school, or keep the other scope.";
        }
        // schoolResist is valid only as PERCENT. For example, +4% resistance is written as Value
        // 0.04, not FLAT 4.
        if (schoolResistKey) {
            // Resistance channels store whole percent points, so only PERCENT is accepted.
            if (mod.shape != AbilityModifier.Shape.PERCENT) {
                return "(paramKey '" + mod.paramKey + "') is shape " + mod.shape + "; "
                        + "schoolResist is PERCENT only. Its channel already stores "
                        + "whole percent points, so a FLAT 4 and a PERCENT 0.04 would be "
                        + "the same bonus written two ways. Author +4% resistance as "
                        + "{\"Shape\": \"PERCENT\", \"Value\": 0.04}.";
            }
            return null;
        }
        if (!DAMAGE_PARAM_KEY.equals(mod.paramKey)) {
            return "(paramKey '" + mod.paramKey + "') is school-scoped, which only "
                    + "'damage' and 'schoolResist' can be - no other key has a per-school "
                    + "channel to land on. Drop the school, or move the value onto one "
                    + "of those two keys.";
        }
        if (mod.shape != AbilityModifier.Shape.PERCENT && mod.shape != AbilityModifier.Shape.FLAT) {
            // Only a value can be mirrored onto the school's damage channel.
            return "(paramKey '" + mod.paramKey + "') is school-scoped in shape "
                    + mod.shape + "; a school-scoped damage value is FLAT or PERCENT "
                    + "only, since only a value can be mirrored onto the school's "
                    + "damage channel.";
        }
        return null;
    }

    /**
     * Returns {@code track} unchanged when none of {@code violations} belong to
     * it; otherwise a copy whose affected nodes no longer carry the violating
     * modifiers.
     */
    @Nonnull
    static MasteryTrack withoutViolatingModifiers(@Nonnull MasteryTrack track,
            @Nonnull List<ModifierScopeViolation> violations) {
        // Drop-set keyed by node id then modifier index.
        Map<String, java.util.Set<Integer>> dropByNodeId = new LinkedHashMap<>();
        for (ModifierScopeViolation violation : violations) {
            // Only violations whose trackId equals this track's id count. Node ids are then
            // matched within the track, and modifier indices within the node.
            if (track.id.equals(violation.trackId())) {
                dropByNodeId.computeIfAbsent(violation.nodeId(), k -> new LinkedHashSet<>())
                        .add(violation.modifierIndex());
            }
        }
        if (dropByNodeId.isEmpty()) {
            return track;
        }
        List<MasteryNode> nodes = new ArrayList<>(track.nodes.size());
        for (MasteryNode node : track.nodes) {
            java.util.Set<Integer> drop = dropByNodeId.get(node.id);
            nodes.add(drop == null || drop.isEmpty() ? node : withoutModifiers(node, drop));
        }
        // A new track is built with every field copied except the node list. Untouched nodes keep
        // their original instances.
        return new MasteryTrack(track.id, track.scope, track.targetId, track.titleKey, track.icon,
                track.requirements, track.refundPercent, nodes);
    }

    @Nonnull
    private static MasteryNode withoutModifiers(@Nonnull MasteryNode node, @Nonnull Set<Integer> dropIndices) {
        List<AbilityModifier> kept = new ArrayList<>(node.modifiers.size());
        for (int i = 0; i < node.modifiers.size(); i++) {
            // The indices refer to positions in the original modifiers list, as recorded by
            // findModifierScopeViolations. The list is filtered in one pass, so removals do not
            // shift later indices.
            if (!dropIndices.contains(i)) kept.add(node.modifiers.get(i));
        }
        // Copy every node field; only the modifiers list changes.
        return MasteryNode.builder(node.id)
                .tier(node.tier)
                .titleKey(node.titleKey)
                .descriptionKey(node.descriptionKey)
                .icon(node.icon)
                .choiceGroup(node.choiceGroup)
                .prerequisites(node.prerequisites)
                .requirements(node.requirements)
                .cost(node.cost)
                .modifiers(kept)
                .refundPercent(node.refundPercent)
                .maxPurchases(node.maxPurchases)
                .costScaling(node.costScaling)
                .build();
    }

    /* ---------------- Override-file emission ---------------- */

    @Override
    protected int getOverrideCount() {
        return userOverrides.size();
    }

    @Override
    protected void writeConfigData(Writer writer) throws IOException {
        // v3: the file is the pure override layer - {"tracks": {"<id>": <fragment>}}
        // with each stored fragment re-emitted verbatim.
        Map<String, Object> root = new LinkedHashMap<>();
        // The file is always written as v3, so the legacy probe never fires on a file written by
        // this class.
        root.put("schemaVersion", SCHEMA_VERSION);
        root.put("enabled", enabled);
        Map<String, Object> respec = new LinkedHashMap<>();
        respec.put("defaultRefundPercent", defaultRefundPercent);
        root.put("respec", respec);

        if (!statSacrificeMinRemaining.isEmpty()) {
            Map<String, Object> sacrifice = new LinkedHashMap<>();
            // Stat keys are written upper-cased, as stored. Reading them back upper-cases them
            // again, so a round trip does not change them.
            sacrifice.put("minRemaining", new LinkedHashMap<>(statSacrificeMinRemaining));
            root.put("statSacrifice", sacrifice);
        }

        // Only the raw owner fragments are written back, never the effective tracks. Pack content
        // is therefore never copied into the owner file.
        root.put("tracks", new LinkedHashMap<>(userOverrides));

        GSON.toJson(root, writer);
    }

    /**
     * The nested PascalCase wire JSON for one track ({@code Target} string,
     * optional fields only when set, then the node map).
     */
    @Nonnull
    Map<String, Object> serializeTrack(@Nonnull MasteryTrack t) {
        Map<String, Object> obj = new LinkedHashMap<>();
        obj.put("Target", t.targetString());
        if (t.titleKey != null) {
            obj.put("TitleKey", t.titleKey);
        }
        if (t.icon != null) {
            obj.put("Icon", t.icon);
        }
        if (t.refundPercent != null) {
            obj.put("RefundPercent", t.refundPercent);
        }
        if (t.requirements != null && !t.requirements.isEmpty()) {
            obj.put("Requires", serializeRequirements(t.requirements));
        }
        Map<String, Object> nodes = new LinkedHashMap<>();
        for (MasteryNode n : t.nodes) {
            nodes.put(n.id, serializeNode(n));
        }
        obj.put("Nodes", nodes);
        return obj;
    }

    @Nonnull
    Map<String, Object> serializeNode(@Nonnull MasteryNode n) {
        Map<String, Object> obj = new LinkedHashMap<>();
        obj.put("Tier", n.tier);
        if (n.titleKey != null) {
            obj.put("TitleKey", n.titleKey);
        }
        if (n.descriptionKey != null) {
            obj.put("DescriptionKey", n.descriptionKey);
        }
        if (n.icon != null) {
            obj.put("Icon", n.icon);
        }
        if (n.choiceGroup != null) {
            obj.put("ChoiceGroup", n.choiceGroup);
        }
        if (!n.prerequisites.isEmpty()) {
            obj.put("Prerequisites", n.prerequisites);
        }
        if (n.requirements != null && !n.requirements.isEmpty()) {
            obj.put("Requires", serializeRequirements(n.requirements));
        }
        if (n.refundPercent != null) {
            obj.put("RefundPercent", n.refundPercent);
        }
        if (n.maxPurchases != null) {
            obj.put("MaxPurchases", n.maxPurchases);
        }
        if (n.costScaling != null) {
            Map<String, Object> scaling = new LinkedHashMap<>();
            scaling.put("Curve", n.costScaling.curve().name());
            scaling.put("Multiplier", n.costScaling.multiplier());
            // A SoftCap of 0 or below is treated as unset and is omitted.
            if (n.costScaling.softCap() > 0) scaling.put("SoftCap", n.costScaling.softCap());
            obj.put("CostScaling", scaling);
        }
        // Omit an empty Cost object.
        if (!n.cost.currencies.isEmpty() || !n.cost.items.isEmpty()) {
            obj.put("Cost", serializeCost(n.cost));
        }
        if (n.cost.statSacrifice != null) {
            Map<String, Object> sobj = new LinkedHashMap<>();
            sobj.put("Stat", n.cost.statSacrifice.stat);
            sobj.put("Mode", n.cost.statSacrifice.mode.name().toLowerCase(Locale.ROOT));
            sobj.put("Amount", n.cost.statSacrifice.amount);
            obj.put("StatSacrifice", sobj);
        }
        List<Map<String, Object>> mods = new ArrayList<>();
        for (AbilityModifier m : n.modifiers) {
            mods.add(serializeModifier(m));
        }
        obj.put("Modifiers", mods);
        return obj;
    }

    @Nonnull
    Map<String, Object> serializeCost(@Nonnull MasteryCost c) {
        // Emit Combine only for ANY, and Currencies / Items only when non-empty.
        Map<String, Object> obj = new LinkedHashMap<>();
        // ANY is the only non-default Combine value written, so the reader's default must be the
        // other mode.
        if (c.combine == Cost.Combine.ANY) {
            obj.put("Combine", "Any");
        }
        if (!c.currencies.isEmpty()) {
            obj.put("Currencies", c.currencies);
        }
        if (!c.items.isEmpty()) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (ItemCost it : c.items) {
                Map<String, Object> iobj = new LinkedHashMap<>();
                iobj.put("Item", it.item());
                iobj.put("Count", it.count());
                items.add(iobj);
            }
            obj.put("Items", items);
        }
        return obj;
    }

    /**
     * Serialize one {@link AbilityModifier} back to a wire map. {@code Value}
     * is always emitted, whatever the shape; the scope and shape-specific
     * fields only when set.
     */
    @Nonnull
    Map<String, Object> serializeModifier(@Nonnull AbilityModifier m) {
        // Key order: Shape -> ParamKey -> Value, then the scope fields, then the shape tail.
        Map<String, Object> obj = new LinkedHashMap<>();
        obj.put("Shape", m.shape.name());
        if (m.paramKey != null) {
            obj.put("ParamKey", m.paramKey);
        }
        // Value is written even for TRIGGER and ADD_STEP shapes, which carry no ParamKey.
        obj.put("Value", m.numberValue);
        if (m.targetAbilityId != null) {
            obj.put("TargetAbility", m.targetAbilityId);
        }
        if (m.targetSkillId != null) {
            obj.put("TargetSkill", m.targetSkillId);
        }
        if (m.school != null) {
            obj.put("School", m.school);
        }
        // The swing target goes under "CombatTarget": the raw custom id when
        // one is set, else the enum name.
        if (m.customCombatTargetId != null) {
            obj.put("CombatTarget", m.customCombatTargetId);
        } else if (m.combatTarget != null) {
            obj.put("CombatTarget", m.combatTarget.name());
        }
        if (m.condition != null) {
            obj.put("Condition", serializeCondition(m.condition));
        }
        // Shape-specific tail: a TRIGGER carries TriggerEvent [+ Payload];
        // an ADD_STEP carries InsertAnchor [+ SourceId + StepPayload].
        if (m.shape == AbilityModifier.Shape.TRIGGER) {
            if (m.triggerEvent != null) obj.put("TriggerEvent", m.triggerEvent);
            if (!m.triggerPayload.isEmpty()) obj.put("Payload", new LinkedHashMap<>(m.triggerPayload));
        }
        if (m.shape == AbilityModifier.Shape.ADD_STEP) {
            if (m.insertAnchor != null) obj.put("InsertAnchor", m.insertAnchor.name());
            if (m.sourceId != null) obj.put("SourceId", m.sourceId);
            if (m.stepPayload != null) obj.put("StepPayload", m.stepPayload);
        }
        return obj;
    }

    @Nonnull
    Map<String, Object> serializeCondition(@Nonnull ModifierCondition c) {
        Map<String, Object> obj = new LinkedHashMap<>();
        // An HP bound is written only when it narrows the full 0.0–1.0 range. For example, Min 0.0
        // with Max 0.5 writes only Max.
        if (c.selfHpMin > 0.0 || c.selfHpMax < 1.0) {
            Map<String, Object> selfHp = new LinkedHashMap<>();
            if (c.selfHpMin > 0.0) selfHp.put("Min", c.selfHpMin);
            if (c.selfHpMax < 1.0) selfHp.put("Max", c.selfHpMax);
            obj.put("SelfHp", selfHp);
        }
        if (c.targetHpMin > 0.0 || c.targetHpMax < 1.0) {
            Map<String, Object> targetHp = new LinkedHashMap<>();
            if (c.targetHpMin > 0.0) targetHp.put("Min", c.targetHpMin);
            if (c.targetHpMax < 1.0) targetHp.put("Max", c.targetHpMax);
            obj.put("TargetHp", targetHp);
        }
        // Flags are emitted only when set.
        if (c.hostileOnly) obj.put("HostileOnly", true);
        if (c.onCritOnly) obj.put("OnCritOnly", true);
        if (c.filter != null) obj.put("Filter", c.filter);
        return obj;
    }

    /**
     * {@link GateSpec} -> wire JSON, delegated to {@link GateJson#serialize}.
     */
    @Nonnull
    Map<String, Object> serializeRequirements(@Nonnull GateSpec g) {
        return GateJson.serialize(g);
    }
}
