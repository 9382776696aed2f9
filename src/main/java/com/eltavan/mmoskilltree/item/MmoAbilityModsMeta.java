package com.eltavan.mmoskilltree.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModCatalog;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifier;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifierJson;
import com.eltavan.mmoskilltree.asset.OpaqueDocumentCodec;
import com.eltavan.mmoskilltree.asset.type.AbilityModAsset;
import com.eltavan.mmoskilltree.util.JsonKeys;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Item-instance metadata for the {@link AbilityModifier}s an item stack grants: a list of catalog
 * {@link ModRef references} (an {@link AbilityModCatalog} id plus an optional per-stack {@code Scale} multiplier on its
 * number-valued effect) plus optional self-contained {@link #inline inline} {@link AbilityModifier} documents.
 * References are resolved against the catalog on every {@link #resolveModifiers} call.
 */
public final class MmoAbilityModsMeta {

    public static final String KEY = "MmoAbilityMods";
    public static final int CURRENT_VERSION = 1;

    /** Relaxed JSON output used to turn inline BSON documents into JSON for parsing. */
    private static final JsonWriterSettings RELAXED_JSON =
            JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    /**
     * A reference into the {@link AbilityModCatalog}: {@code Mod} names the catalog id; {@code Scale} multiplies the
     * referenced mod's number-valued effect (FLAT/PERCENT shapes; absent = 1.0). Other shapes ignore the scale.
     */
    public static final class ModRef {
        public static final BuilderCodec<ModRef> CODEC = BuilderCodec
                .builder(ModRef.class, ModRef::new)
                .append(new KeyedCodec<>("Mod", Codec.STRING, false), (r, v) -> r.mod = v, r -> r.mod).add()
                .append(new KeyedCodec<>("Scale", Codec.DOUBLE, false), (r, v) -> r.scale = v, r -> r.scale).add()
                .build();

        @Nullable private String mod;
        @Nullable private Double scale;

        public ModRef() {}

        public ModRef(@Nonnull String mod, double scale) {
            this.mod = mod;
            this.scale = scale;
        }

        @Nullable public String getMod() { return mod; }
        /** The per-stack multiplier, or {@code null} for 1.0. */
        @Nullable public Double getScale() { return scale; }
    }

    @Nullable private Integer version;
    @Nullable private ModRef[] mods;
    @Nullable private BsonDocument[] inline;

    public static final BuilderCodec<MmoAbilityModsMeta> CODEC = BuilderCodec
            .builder(MmoAbilityModsMeta.class, MmoAbilityModsMeta::new)
            .append(new KeyedCodec<>("V", Codec.INTEGER, false), (m, v) -> m.version = v, m -> m.version).add()
            .append(new KeyedCodec<>("Mods", new ArrayCodec<>(ModRef.CODEC, ModRef[]::new), false),
                    (m, v) -> m.mods = v, m -> m.mods).add()
            .append(new KeyedCodec<>("Inline", OpaqueDocumentCodec.ARRAY, false),
                    (m, v) -> m.inline = v, m -> m.inline).add()
            .build();

    public static final KeyedCodec<MmoAbilityModsMeta> KEYED_CODEC =
            new KeyedCodec<>(KEY, CODEC);

    /** No-arg constructor used by the codec. */
    public MmoAbilityModsMeta() {}

    /** Stamp-time ctor — stamps the CURRENT version. */
    public MmoAbilityModsMeta(@Nullable ModRef[] mods, @Nullable BsonDocument[] inline) {
        // A new stamp always carries CURRENT_VERSION; only the codec path can leave the version
        // null, which getVersion reports as 0.
        this.version = CURRENT_VERSION;
        this.mods = mods;
        this.inline = inline;
    }

    /** The stored version, or {@code 0} when unversioned. */
    public int getVersion() {
        return version != null ? version : 0;
    }

    @Nonnull
    public ModRef[] getMods() {
        // A missing Mods array reads as empty, so callers can iterate without a null check.
        return mods != null ? mods : new ModRef[0];
    }

    @Nonnull
    public BsonDocument[] getInline() {
        return inline != null ? inline : new BsonDocument[0];
    }

    /** The {@link #KEY} meta off a stack, or {@code null} when absent. Read errors are logged and treated as absent. */
    @Nullable
    public static MmoAbilityModsMeta read(@Nonnull ItemStack stack) {
        try {
            // Any Throwable from decoding is caught so a corrupt meta never stops the caller; the
            // stack then behaves as if it had no meta.
            return stack.getFromMetadataOrNull(KEYED_CODEC);
        } catch (Throwable t) {
            SafeLog.fine("MmoAbilityModsMeta.read failed: " + t.getMessage());
            return null;
        }
    }

    /**
     * Resolves a stack's granted {@link AbilityModifier}s: each {@link ModRef} against {@link AbilityModCatalog} (with
     * its {@code Scale} multiplier), each {@link #inline} document through {@link AbilityModifierJson#parse}. Unknown
     * catalog ids / malformed inline docs are skipped and logged. Returns an empty list for a stack with no meta.
     */
    @Nonnull
    public static List<AbilityModifier> resolveModifiers(@Nullable ItemStack stack) {
        if (stack == null) {
            return Collections.emptyList();
        }
        MmoAbilityModsMeta meta = read(stack);
        if (meta == null) {
            return Collections.emptyList();
        }
        List<AbilityModifier> out = new ArrayList<>();
        for (ModRef ref : meta.getMods()) {
            // Null entries and blank ids are skipped silently, without a log line, unlike ids that
            // fail to resolve.
            if (ref == null || ref.getMod() == null || ref.getMod().isBlank()) {
                continue;
            }
            // The lookup runs on every call, so a catalog change is picked up by already stamped
            // stacks.
            AbilityModAsset asset = AbilityModCatalog.getInstance().get(ref.getMod());
            if (asset == null) {
                // A stamped reference whose catalog id no longer resolves is skipped.
                SafeLog.fine("MmoAbilityModsMeta: stack ModRef '" + ref.getMod()
                        + "' does not resolve in AbilityModCatalog - skipping");
                continue;
            }
            // A missing Scale means 1.0, and scaled() then returns the catalog modifier instance
            // itself, not a copy.
            double scale = ref.getScale() != null ? ref.getScale() : 1d;
            for (AbilityModifier m : asset.getModifiers()) {
                // One reference can expand to several modifiers; each is scaled by the same
                // factor.
                out.add(scaled(m, scale));
            }
        }
        // Inline modifiers are appended after all catalog references, so the result keeps that
        // order.
        for (BsonDocument doc : meta.getInline()) {
            AbilityModifier m = parseInline(doc);
            if (m != null) {
                out.add(m);
            }
        }
        return out;
    }

    /** {@code modifier} with a number-bearing shape's number multiplied by {@code scale}; non-numeric shapes and
     *  {@code scale == 1} pass through unchanged. */
    @Nonnull
    private static AbilityModifier scaled(@Nonnull AbilityModifier m, double scale) {
        // Only FLAT and PERCENT carry a number to multiply; other shapes are returned unchanged
        // whatever the scale.
        if (scale == 1d
                || (m.shape != AbilityModifier.Shape.FLAT && m.shape != AbilityModifier.Shape.PERCENT)) {
            return m;
        }
        AbilityModifier.Builder b = AbilityModifier.builder()
                .targetAbility(m.targetAbilityId)
                .targetSkill(m.targetSkillId)
                .school(m.school)
                .paramKey(m.paramKey)
                .shape(m.shape)
                .number(m.numberValue * scale)
                .condition(m.condition)
                .sourceId(m.sourceId);
        // A built-in combat target takes precedence; the custom target id is copied only when no
        // built-in one is set.
        if (m.combatTarget != null) {
            b.combatTarget(m.combatTarget);
        } else if (m.customCombatTargetId != null) {
            b.combatTarget(m.customCombatTargetId);
        }
        return b.build();
    }

    /** One inline modifier document → {@link AbilityModifier}, or {@code null} (skipped by the caller) when it lacks a
     *  non-blank {@code DescKey}, is not a recognized shape, or fails to parse. */
    @Nullable
    private static AbilityModifier parseInline(@Nullable BsonDocument doc) {
        if (doc == null) {
            return null;
        }
        try {
            // The BSON is rendered as relaxed JSON so it can be handed to the Gson-based
            // AbilityModifierJson parser.
            JsonObject json = JsonParser.parseString(doc.toJson(RELAXED_JSON)).getAsJsonObject();
            JsonElement descKeyEl = JsonKeys.get(json, "DescKey");
            // DescKey is checked here, before parsing; an entry without one is rejected even if
            // its shape parses.
            if (descKeyEl == null || !descKeyEl.isJsonPrimitive() || descKeyEl.getAsString().isBlank()) {
                SafeLog.warn("MmoAbilityModsMeta: an Inline entry is missing a required DescKey - skipping");
                return null;
            }
            AbilityModifier m = AbilityModifierJson.parse(json);
            if (m == null) {
                SafeLog.warn("MmoAbilityModsMeta: an Inline entry has an unrecognized shape - skipping");
            }
            return m;
        } catch (Exception e) {
            SafeLog.warn("MmoAbilityModsMeta: an Inline entry failed to parse: " + e.getMessage());
            return null;
        }
    }

    /** Returns {@code stack} with the given refs/inline docs stamped as this meta, at the CURRENT version. */
    @Nonnull
    public static ItemStack stamp(@Nonnull ItemStack stack, @Nullable ModRef[] mods, @Nullable BsonDocument[] inline) {
        // The version is set to CURRENT_VERSION by the two-argument constructor, not by this
        // method.
        return stack.withMetadata(KEYED_CODEC, new MmoAbilityModsMeta(mods, inline));
    }
}
