/*
 * Loads one ability modifier definition from a pack through the asset store codec, normalising its
 * key and target ids as it decodes. The Modifiers array is held as raw BSON documents and turned
 * into typed AbilityModifier objects only when getModifiers is first called. That result is cached
 * on the instance, so later calls return the same list. Title and description keys and the
 * optional Display block pass through unchanged.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifier;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifierJson;
import com.eltavan.mmoskilltree.asset.OpaqueDocumentCodec;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * An ability modifier, as a data-defined asset.
 *
 * <p>The {@code Modifiers} entries are kept as raw BSON documents and parsed into {@link AbilityModifier}s through
 * {@link AbilityModifierJson} on first use.
 */
public final class AbilityModAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, AbilityModAsset>> {

    // RELAXED so the JSON handed to the Gson parser has plain values rather than extended-JSON wrappers.
    private static final JsonWriterSettings RELAXED_JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    /**
     * Set by the codec's key setter and lowercased with Locale.ROOT, so a key of Fire_Burst is
     * stored as fire_burst; a null key stays null.
     */
    private String id;
    private AssetExtraInfo.Data data;

    /**
     * Lowercased on decode; the getter turns an absent value into an empty string.
     */
    @Nullable private String targetAbility;
    /**
     * Uppercased on decode, so mining becomes MINING; the getter leaves null as null.
     */
    @Nullable private String targetSkill;
    // Raw modifier documents, parsed lazily by getModifiers().
    @Nullable private BsonDocument[] modifiersRaw;
    @Nullable private String titleKey;
    @Nullable private String descriptionKey;
    @Nullable private Display display;

    // Parsed from modifiersRaw on first use and cached.
    @Nullable
    private List<AbilityModifier> modifiers;

    /**
     * The Name field's setter discards its value and its getter returns id, so the asset id always
     * comes from the key, and Name, when encoded, only echoes it.
     */
    public static final AssetBuilderCodec<String, AbilityModAsset> CODEC = AssetBuilderCodec.builder(AbilityModAsset.class,
                    AbilityModAsset::new, Codec.STRING, (a, k) -> a.id = (k == null ? null : k.toLowerCase(Locale.ROOT)), a -> a.id,
                    (a, d) -> a.data = d, a -> a.data)
            .append(new KeyedCodec<>("Name", Codec.STRING, false), (a, s) -> { }, a -> a.id)
            .add()
            .append(new KeyedCodec<>("TargetAbility", Codec.STRING, false),
                    (a, s) -> a.targetAbility = (s == null ? null : s.toLowerCase(Locale.ROOT)), a -> a.targetAbility)
            .add()
            .append(new KeyedCodec<>("TargetSkill", Codec.STRING, false),
                    (a, s) -> a.targetSkill = (s == null ? null : s.toUpperCase(Locale.ROOT)), a -> a.targetSkill)
            .add()
            .append(new KeyedCodec<>("Modifiers", OpaqueDocumentCodec.ARRAY, false),
                    (a, v) -> a.modifiersRaw = v, a -> a.modifiersRaw)
            .add()
            .append(new KeyedCodec<>("TitleKey", Codec.STRING, false),
                    (a, v) -> a.titleKey = v, a -> a.titleKey)
            .add()
            .append(new KeyedCodec<>("DescriptionKey", Codec.STRING, false),
                    (a, v) -> a.descriptionKey = v, a -> a.descriptionKey)
            .add()
            .append(new KeyedCodec<>("Display", Display.CODEC, false),
                    (a, v) -> a.display = v, a -> a.display)
            .add()
            .build();

    @Override public String getId() { return id; }

    /** The target ability id (lowercased). Empty when unset. */
    @Nonnull public String getTargetAbility() { return targetAbility == null ? "" : targetAbility; }

    /** The target skill id (uppercased), or {@code null} when unset. */
    @Nullable public String getTargetSkill() { return targetSkill; }

    @Nullable public String getTitleKey() { return titleKey; }
    @Nullable public String getDescriptionKey() { return descriptionKey; }
    @Nullable public Display getDisplay() { return display; }

    /** The typed {@link AbilityModifier}s, parsed once from the raw {@code Modifiers} entries and cached. */
    @Nonnull
    public synchronized List<AbilityModifier> getModifiers() {
        // The method is synchronized, so concurrent first calls parse only once and all see the
        // same cached list; an empty result is a non-null list and is cached too.
        if (modifiers == null) {
            modifiers = parseModifiers();
        }
        return modifiers;
    }

    @Nonnull
    private List<AbilityModifier> parseModifiers() {
        // A missing Modifiers field or an empty array gives an empty list without any logging.
        if (modifiersRaw == null || modifiersRaw.length == 0) {
            return Collections.emptyList();
        }
        List<AbilityModifier> out = new ArrayList<>(modifiersRaw.length);
        for (BsonDocument doc : modifiersRaw) {
            try {
                // Each document goes from BSON to relaxed JSON text to a Gson JsonObject, so
                // AbilityModifierJson sees plain numbers and strings; a null result means the
                // entry's shape was not recognised.
                AbilityModifier m = AbilityModifierJson.parse(JsonParser.parseString(doc.toJson(RELAXED_JSON)).getAsJsonObject());
                if (m != null) out.add(m);
                else SafeLog.warn("AbilityModAsset '" + id + "': a Modifiers entry has an unrecognized shape - skipped");
            } catch (Exception e) {
                // Failures are caught per entry, so one bad entry is logged and skipped while the
                // others still load.
                SafeLog.warn("AbilityModAsset '" + id + "': a Modifiers entry failed to parse: " + e.getMessage());
            }
        }
        // Wrapped read-only because this list is cached and handed to every caller.
        return Collections.unmodifiableList(out);
    }

    /** Optional display settings: {@code ValueFrom} and {@code Format}. */
    public static final class Display {
        /**
         * Both fields are strings stored as given, with no case change; the casts give each setter
         * lambda an explicit BiConsumer type.
         */
        public static final BuilderCodec<Display> CODEC = BuilderCodec.builder(Display.class, Display::new)
                .append(new KeyedCodec<>("ValueFrom", Codec.STRING, false),
                        (BiConsumer<Display, String>) (d, v) -> d.valueFrom = v, d -> d.valueFrom).add()
                .append(new KeyedCodec<>("Format", Codec.STRING, false),
                        (BiConsumer<Display, String>) (d, v) -> d.format = v, d -> d.format).add()
                .build();

        @Nullable private String valueFrom;
        @Nullable private String format;

        @Nullable public String getValueFrom() { return valueFrom; }
        @Nullable public String getFormat() { return format; }
    }
}
