package com.eltavan.mmoskilltree.asset;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ObjectSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Verbatim codec for a single {@link BsonDocument}, plus an array codec over it. The document is passed through
 * untouched; its schema is a plain object schema.
 */
public final class OpaqueDocumentCodec implements Codec<BsonDocument> {

    public static final OpaqueDocumentCodec INSTANCE = new OpaqueDocumentCodec();

    /** Array form of {@link #INSTANCE}, for fields holding a list of documents. */
    public static final ArrayCodec<BsonDocument> ARRAY = new ArrayCodec<>(OpaqueDocumentCodec.INSTANCE, BsonDocument[]::new);

    private OpaqueDocumentCodec() {}

    @Override
    public BsonDocument decode(@Nonnull BsonValue bsonValue, ExtraInfo extraInfo) {
        // Anything but a document throws from asDocument; no coercion is attempted.
        return bsonValue.asDocument();
    }

    @Override
    public BsonValue encode(BsonDocument document, ExtraInfo extraInfo) {
        // Returned as is, so the caller shares the same document instance.
        return document;
    }

    /**
     * A JSON {@code null} decodes to null rather than to a document.
     */
    @Override
    public BsonDocument decodeJson(@Nonnull RawJsonReader reader, ExtraInfo extraInfo) throws IOException {
        reader.consumeWhiteSpace();
        int ch = reader.peek();
        // Only the first character is checked; any value starting with n or N is read as a null
        // literal.
        if (ch == 'n' || ch == 'N') {
            reader.readNullValue();
            return null;
        }
        // The mark lets the validated span be copied out as text and parsed a second time by the
        // BSON library.
        reader.mark();
        try {
            RawJsonReader.validateBsonDocument(reader);
            return BsonDocument.parse(new String(reader.cloneMark()));
        } finally {
            // Unmarked in finally so a failed validation or parse does not leave the reader
            // marked.
            reader.unmark();
        }
    }

    /**
     * The schema is a plain object schema.
     */
    @Nonnull
    @Override
    public Schema toSchema(@Nonnull SchemaContext context) {
        return new ObjectSchema();
    }
}
