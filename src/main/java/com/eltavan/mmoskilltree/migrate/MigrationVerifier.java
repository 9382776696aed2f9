package com.eltavan.mmoskilltree.migrate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.asset.type.WorldRulesAsset;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Re-reads written owner documents through the mod's own decoders, so a body that would not decode
 * is named rather than silently accepted.
 */
public final class MigrationVerifier {

    private MigrationVerifier() {}

    /**
     * {@code null} when the document decodes cleanly, a reason otherwise. Only
     * {@code world-rules.json} and {@code ability-overrides.json} are re-decoded; any other file
     * name yields {@code null}.
     */
    @Nullable
    public static String verify(@Nonnull String fileName, @Nonnull JsonObject document) {
        // File names are compared ignoring case, so World-Rules.JSON is verified too.
        String name = fileName.toLowerCase(java.util.Locale.ROOT);
        if (name.equals("world-rules.json")) {
            return verifyBodies(document, "rules", MigrationVerifier::decodeWorldRule);
        }
        if (name.equals("ability-overrides.json")) {
            return verifyBodies(document, "abilities", MigrationVerifier::decodeAbilityOverride);
        }
        return null;
    }

    /** Reads a file's top-level table and decodes every body, so one bad entry names itself. */
    @Nullable
    private static String verifyBodies(@Nonnull JsonObject document,
                                       @Nonnull String tableKey,
                                       @Nonnull BodyDecoder decoder) {
        JsonElement table = document.get(tableKey);
        // A table that is missing or not an object passes verification.
        if (table == null || !table.isJsonObject()) {
            // No table means nothing to decode.
            return null;
        }
        for (Map.Entry<String, JsonElement> entry : table.getAsJsonObject().entrySet()) {
            JsonElement body = entry.getValue();
            // Entries whose value is not an object are skipped instead of failing verification.
            if (body == null || !body.isJsonObject()) {
                continue;
            }
            try {
                decoder.decode(entry.getKey(), body.getAsJsonObject());
            } catch (Exception | LinkageError e) {
                // Only the first entry that fails is named, in the table's order.
                return "'" + entry.getKey() + "' did not decode: " + describe(e);
            }
        }
        return null;
    }

    private static void decodeWorldRule(@Nonnull String id, @Nonnull JsonObject body) throws Exception {
        // Decoding from the body's own serialized JSON puts it through the same codec path that
        // reads files.
        WorldRulesAsset asset = WorldRulesAsset.CODEC.decodeJson(
                RawJsonReader.fromJsonString(body.toString()), new ExtraInfo());
        // Building the entry under the lower-cased id is part of the round-trip.
        asset.toEntry(id.toLowerCase(java.util.Locale.ROOT));
    }

    private static void decodeAbilityOverride(@Nonnull String id, @Nonnull JsonObject body)
            throws Exception {
        // Decoding with inheritance takes an AssetExtraInfo carrying the asset's class and id.
        AssetExtraInfo.Data data = new AssetExtraInfo.Data(AbilityAsset.class, id, null);
        // The parent argument is null, so inheritance is resolved with no parent asset.
        AbilityAsset.CODEC.decodeAndInheritJsonAsset(RawJsonReader.fromJsonString(body.toString()),
                null, new AssetExtraInfo(data));
    }

    @Nonnull
    private static String describe(@Nonnull Throwable t) {
        String message = t.getMessage();
        // Falls back to the exception's class name when there is no message, so the reason is
        // never blank.
        return message == null || message.isBlank() ? t.getClass().getSimpleName() : message;
    }

    @FunctionalInterface
    private interface BodyDecoder {
        void decode(@Nonnull String id, @Nonnull JsonObject body) throws Exception;
    }
}
