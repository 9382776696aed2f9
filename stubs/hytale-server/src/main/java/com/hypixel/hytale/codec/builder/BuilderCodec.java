// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.InheritCodec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ObjectSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.metadata.Metadata;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.function.consumer.TriConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bson.BsonDocument;
import org.bson.BsonNull;
import org.bson.BsonValue;

/**
 * Codec of an object built field by field: each field is a {@link KeyedCodec} with a setter and a
 * getter. Decoding makes a new object from the supplier and sets every key present; encoding
 * writes every non-null field. Fields declared with {@code appendInherited} take the parent's value
 * when a parent is given and the input leaves the key out; when the field's codec is itself an
 * {@link InheritCodec}, an authored value is merged over the parent's per leaf.
 */
public class BuilderCodec<T> implements InheritCodec<T> {

    private final Class<T> type;
    private final Supplier<T> supplier;
    private final Map<String, Field<T, ?>> fields;
    private final String documentation;

    protected BuilderCodec(BuilderBase<T, ?> builder) {
        this.type = builder.type;
        this.supplier = builder.supplier;
        this.fields = new LinkedHashMap<>(builder.fields);
        this.documentation = builder.documentation;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) {
        return new Builder<>(type, supplier, null);
    }

    /** A builder whose codec also reads and writes every field of {@code parent}. */
    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier, BuilderCodec<? super T> parent) {
        return new Builder<>(type, supplier, parent);
    }

    public Class<T> getType() {
        return type;
    }

    @Override
    public T decode(BsonValue value, ExtraInfo extraInfo) {
        return decodeAndInherit(value, null, extraInfo);
    }

    @Override
    public T decodeAndInherit(BsonValue value, T parent, ExtraInfo extraInfo) {
        if (value == null || value.isNull()) return null;
        if (!value.isDocument()) {
            throw new IllegalArgumentException(type.getSimpleName() + ": expected an object, got " + value.getBsonType());
        }
        BsonDocument doc = value.asDocument();
        T obj = newInstance(parent, extraInfo);
        for (Field<T, ?> field : fields.values()) {
            BsonValue fieldValue = doc.get(field.keyed.getKey());
            if (fieldValue == null || fieldValue.isNull()) {
                if (field.keyed.isRequired()) throw missing(field);
                continue;
            }
            try {
                field.decodeInto(obj, fieldValue, parent, extraInfo);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(field.keyed.getKey() + ": " + e.getMessage(), e);
            }
        }
        return obj;
    }

    @Override
    public T decodeJson(RawJsonReader reader, ExtraInfo extraInfo) throws IOException {
        return decodeAndInheritJson(reader, null, extraInfo);
    }

    @Override
    public T decodeAndInheritJson(RawJsonReader reader, T parent, ExtraInfo extraInfo) throws IOException {
        if (reader.tryConsumeNull()) return null;
        reader.expect('{');
        T obj = newInstance(parent, extraInfo);
        Set<String> seen = new HashSet<>();
        if (!reader.tryConsume('}')) {
            do {
                String key = reader.readString();
                reader.expect(':');
                reader.consumeWhiteSpace();
                Field<T, ?> field = fields.get(key);
                if (field == null || reader.tryConsumeNull()) {
                    if (field == null) reader.skipValue();
                    continue;
                }
                seen.add(key);
                try {
                    field.decodeJsonInto(obj, reader, parent, extraInfo);
                } catch (IOException e) {
                    throw new IOException(key + ": " + e.getMessage(), e);
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException(key + ": " + e.getMessage(), e);
                }
            } while (reader.tryConsume(','));
            reader.expect('}');
        }
        for (Field<T, ?> field : fields.values()) {
            if (field.keyed.isRequired() && !seen.contains(field.keyed.getKey())) throw missing(field);
        }
        return obj;
    }

    @Override
    public BsonValue encode(T value, ExtraInfo extraInfo) {
        if (value == null) return BsonNull.VALUE;
        BsonDocument doc = new BsonDocument();
        for (Field<T, ?> field : fields.values()) {
            field.encodeInto(doc, value, extraInfo);
        }
        return doc;
    }

    @Override
    public Schema toSchema(SchemaContext context) {
        ObjectSchema schema = new ObjectSchema();
        if (documentation != null) schema.setDescription(documentation);
        if (!context.enter(this)) return schema;
        try {
            for (Field<T, ?> field : fields.values()) {
                Codec<?> child = field.keyed.getChildCodec();
                Schema property = child.toSchema(context);
                if (field.documentation != null) property.setDescription(field.documentation);
                for (Metadata m : field.metadata) m.modify(property);
                schema.addProperty(field.keyed.getKey(), property, field.keyed.isRequired());
            }
        } finally {
            context.exit(this);
        }
        return schema;
    }

    /** A new object, carrying the parent's inherited fields when a parent is given. */
    protected T newInstance(T parent, ExtraInfo extraInfo) {
        T obj = supplier.get();
        if (parent != null) {
            for (Field<T, ?> field : fields.values()) {
                if (field.inherit != null) field.inherit.accept(obj, parent, extraInfo);
            }
        }
        return obj;
    }

    private IllegalArgumentException missing(Field<T, ?> field) {
        return new IllegalArgumentException(type.getSimpleName() + ": missing required key '" + field.keyed.getKey() + "'");
    }

    /** One declared field: its keyed codec, accessors, optional inherit step and editor notes. */
    static final class Field<T, F> {
        final KeyedCodec<F> keyed;
        final TriConsumer<T, F, ExtraInfo> setter;
        final BiFunction<T, ExtraInfo, F> getter;
        final TriConsumer<T, T, ExtraInfo> inherit;
        String documentation;
        final List<Metadata> metadata = new ArrayList<>();

        Field(KeyedCodec<F> keyed, TriConsumer<T, F, ExtraInfo> setter, BiFunction<T, ExtraInfo, F> getter,
              TriConsumer<T, T, ExtraInfo> inherit) {
            this.keyed = keyed;
            this.setter = setter;
            this.getter = getter;
            this.inherit = inherit;
        }

        void decodeInto(T obj, BsonValue value, T parent, ExtraInfo extraInfo) {
            Codec<F> codec = keyed.getChildCodec();
            F parentValue = inheritedValue(parent, extraInfo);
            F decoded = parentValue != null
                    ? ((InheritCodec<F>) codec).decodeAndInherit(value, parentValue, extraInfo)
                    : codec.decode(value, extraInfo);
            setter.accept(obj, decoded, extraInfo);
        }

        void decodeJsonInto(T obj, RawJsonReader reader, T parent, ExtraInfo extraInfo) throws IOException {
            Codec<F> codec = keyed.getChildCodec();
            F parentValue = inheritedValue(parent, extraInfo);
            F decoded = parentValue != null
                    ? ((InheritCodec<F>) codec).decodeAndInheritJson(reader, parentValue, extraInfo)
                    : codec.decodeJson(reader, extraInfo);
            setter.accept(obj, decoded, extraInfo);
        }

        void encodeInto(BsonDocument doc, T obj, ExtraInfo extraInfo) {
            F value = getter.apply(obj, extraInfo);
            if (value != null) doc.put(keyed.getKey(), keyed.getChildCodec().encode(value, extraInfo));
        }

        /** The parent's value of an inherited field whose codec can merge, else null. */
        private F inheritedValue(T parent, ExtraInfo extraInfo) {
            if (parent == null || inherit == null || !(keyed.getChildCodec() instanceof InheritCodec)) return null;
            return getter.apply(parent, extraInfo);
        }
    }

    /**
     * The builder steps shared by every codec builder; {@code S} is the concrete builder, which
     * {@link FieldBuilder#add()} returns.
     */
    public abstract static class BuilderBase<T, S extends BuilderBase<T, S>> {
        final Class<T> type;
        final Supplier<T> supplier;
        final Map<String, Field<T, ?>> fields = new LinkedHashMap<>();
        String documentation;

        @SuppressWarnings("unchecked")
        protected BuilderBase(Class<T> type, Supplier<T> supplier, BuilderCodec<? super T> parent) {
            this.type = type;
            this.supplier = supplier;
            if (parent != null) {
                // The parent's fields act on a supertype of T, so they apply to T as they are.
                for (Field<? super T, ?> f : parent.fields.values()) {
                    fields.put(f.keyed.getKey(), (Field<T, ?>) (Field<?, ?>) f);
                }
            }
        }

        @SuppressWarnings("unchecked")
        protected S self() {
            return (S) this;
        }

        /** Describes the whole object for the editor schema. */
        public S documentation(String text) {
            this.documentation = text;
            return self();
        }

        public <F> FieldBuilder<T, F, S> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(self(), new Field<>(codec,
                    (o, v, info) -> setter.accept(o, v), (o, info) -> getter.apply(o), null));
        }

        public <F> FieldBuilder<T, F, S> append(KeyedCodec<F> codec, TriConsumer<T, F, ExtraInfo> setter,
                                                BiFunction<T, ExtraInfo, F> getter) {
            return new FieldBuilder<>(self(), new Field<>(codec, setter, getter, null));
        }

        public <F> FieldBuilder<T, F, S> appendInherited(KeyedCodec<F> codec, BiConsumer<T, F> setter,
                                                         Function<T, F> getter, BiConsumer<T, T> inherit) {
            return new FieldBuilder<>(self(), new Field<>(codec, (o, v, info) -> setter.accept(o, v),
                    (o, info) -> getter.apply(o), (o, p, info) -> inherit.accept(o, p)));
        }

        public <F> FieldBuilder<T, F, S> appendInherited(KeyedCodec<F> codec, TriConsumer<T, F, ExtraInfo> setter,
                                                         BiFunction<T, ExtraInfo, F> getter,
                                                         TriConsumer<T, T, ExtraInfo> inherit) {
            return new FieldBuilder<>(self(), new Field<>(codec, setter, getter, inherit));
        }
    }

    /** Builder of a plain {@link BuilderCodec}. */
    public static class Builder<T> extends BuilderBase<T, Builder<T>> {

        protected Builder(Class<T> type, Supplier<T> supplier, BuilderCodec<? super T> parent) {
            super(type, supplier, parent);
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(this);
        }
    }

    /** One field being declared; {@link #add()} puts it on the builder and returns the builder. */
    public static class FieldBuilder<T, F, S extends BuilderBase<T, S>> {
        private final S owner;
        private final Field<T, F> field;

        FieldBuilder(S owner, Field<T, F> field) {
            this.owner = owner;
            this.field = field;
        }

        public FieldBuilder<T, F, S> documentation(String text) {
            field.documentation = text;
            return this;
        }

        public FieldBuilder<T, F, S> metadata(Metadata metadata) {
            field.metadata.add(metadata);
            return this;
        }

        /** Adds the field; a key declared again (also one from a parent codec) replaces the earlier one. */
        public S add() {
            ((BuilderBase<T, S>) owner).fields.put(field.keyed.getKey(), field);
            return owner;
        }
    }
}
