/*
 * Represents an authored number that is either a plain constant or a constant adjusted at cast
 * time. resolve passes the key list and the base to MmoCastFrame.fold when a frame is present,
 * then bounds the result with the optional Clamp. The int and long variants round that clamped
 * value. Config reads go through the union codec from getCODEC, which accepts a bare number or an
 * object with Base, ParamKeys and Clamp. The object codec, with its inherited-field copying, is
 * built lazily inside a holder class.
 */
package com.eltavan.mmoskilltree.interaction.param;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.NumberSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonValue;

public final class MmoNum {

    /**
     * Kept boxed so an unset Base stays null rather than 0; base() reports null as 0.0.
     */
    @Nullable private Double base;
    /**
     * Null when no keys were authored. paramKeys() substitutes the shared empty array, so callers
     * never see null, but when keys are set they receive this array itself.
     */
    @Nullable private String[] paramKeys;
    @Nullable private Clamp clamp;

    public MmoNum() {
    }

    public MmoNum(double base) {
        this.base = base;
    }

    public MmoNum(double base, @Nullable String[] paramKeys) {
        this.base = base;
        this.paramKeys = paramKeys;
    }

    public double base() {
        return base != null ? base : 0.0;
    }

    @Nonnull
    public String[] paramKeys() {
        return paramKeys != null ? paramKeys : EMPTY_KEYS;
    }

    @Nullable
    public Clamp clamp() {
        return clamp;
    }

    /**
     * With a null frame no keys apply and only the base is clamped. For example, Base 4 with Clamp
     * Max 3 gives 3.0.
     */
    public double resolve(@Nullable MmoCastFrame frame) {
        double resolved = frame != null ? frame.fold(paramKeys(), base()) : base();
        return applyClamp(resolved);
    }

    /**
     * Math.round rounds halves upward and runs after the clamp, so 2.5 gives 3 and -2.5 gives -2.
     */
    public int resolveInt(@Nullable MmoCastFrame frame) {
        return (int) Math.round(resolve(frame));
    }

    public long resolveLong(@Nullable MmoCastFrame frame) {
        return Math.round(resolve(frame));
    }

    /**
     * Min is applied before Max, so with Min 2 and Max 5 a value of 7 becomes 5 and 1 becomes 2.
     * If Min exceeds Max, Max decides the result: Min 6 and Max 3 turn 4 into 6 and then into 3.
     */
    private double applyClamp(double value) {
        Clamp c = clamp;
        if (c == null) {
            return value;
        }
        double result = value;
        Double min = c.getMin();
        Double max = c.getMax();
        if (min != null) {
            result = Math.max(min, result);
        }
        if (max != null) {
            result = Math.min(max, result);
        }
        return result;
    }

    @Nonnull
    @Override
    public String toString() {
        return "MmoNum{base=" + base + ", paramKeys=" + Arrays.toString(paramKeys) + ", clamp=" + clamp + "}";
    }

    private static final String[] EMPTY_KEYS = new String[0];

    @Nonnull
    static BuilderCodec<MmoNum> objectCodec() {
        return Holder.OBJECT_CODEC;
    }

    /**
     * The holder defers building the codecs until the first call to objectCodec or getCODEC, not
     * when MmoNum loads. Each appendInherited entry gets a setter, a getter and a copier that
     * takes the field from a parent instance p.
     */
    private static final class Holder {
        static final BuilderCodec<MmoNum> OBJECT_CODEC = BuilderCodec.builder(MmoNum.class, MmoNum::new)
            .documentation("An authored number leaf: a Base value, optional ordered fold ParamKeys, and an optional post-fold Clamp.")
            .appendInherited(
                new KeyedCodec<>("Base", Codec.DOUBLE),
                (o, v) -> o.base = v, o -> o.base,
                (o, p) -> o.base = p.base
            )
            .documentation("The authored base value before any per-caster fold. Defaults to 0.0.")
            .add()
            .appendInherited(
                new KeyedCodec<>("ParamKeys", Codec.STRING_ARRAY),
                (o, v) -> o.paramKeys = v, o -> o.paramKeys,
                (o, p) -> o.paramKeys = p.paramKeys
            )
            .documentation("Ordered fold keys folded left to right at fire time. Omitted = not modifiable.")
            .add()
            .appendInherited(
                new KeyedCodec<>("Clamp", Clamp.getCODEC()),
                (o, v) -> o.clamp = v, o -> o.clamp,
                (o, p) -> o.clamp = p.clamp
            )
            .documentation("Optional post-fold bounds.")
            .add()
            .build();

        /**
         * Created after OBJECT_CODEC in the same class initializer; at decode time it reaches
         * OBJECT_CODEC through objectCodec().
         */
        static final Codec<MmoNum> UNION_CODEC = new UnionCodec();
    }

    @Nonnull
    public static Codec<MmoNum> getCODEC() {
        return Holder.UNION_CODEC;
    }

    // Accepts either a bare number (Base only) or the full object form.
    private static final class UnionCodec implements Codec<MmoNum> {
        @Nonnull
        @Override
        public MmoNum decode(@Nonnull BsonValue bsonValue, ExtraInfo extraInfo) {
            // A BSON number becomes a MmoNum with only Base set, so no keys and no clamp apply.
            if (bsonValue.isNumber()) {
                return new MmoNum(bsonValue.asNumber().doubleValue());
            }
            return MmoNum.objectCodec().decode(bsonValue, extraInfo);
        }

        /**
         * Always writes the object form, so a value read from a bare number is written back as an
         * object.
         */
        @Override
        public @Nonnull BsonValue encode(MmoNum value, ExtraInfo extraInfo) {
            return MmoNum.objectCodec().encode(value, extraInfo);
        }

        @Nonnull
        @Override
        public MmoNum decodeJson(@Nonnull RawJsonReader reader, ExtraInfo extraInfo) throws IOException {
            // Only an opening brace selects the object form; any other next token is read as a
            // double.
            int next = reader.peek();
            if (next == '{') {
                return MmoNum.objectCodec().decodeJson(reader, extraInfo);
            }
            return new MmoNum(reader.readDoubleValue());
        }

        @Nonnull
        @Override
        public Schema toSchema(@Nonnull SchemaContext context) {
            // The schema mirrors decoding: either a number or the object schema.
            return Schema.anyOf(new NumberSchema(), MmoNum.objectCodec().toSchema(context));
        }
    }

    /**
     * Both bounds are optional and independent; a null bound leaves that side open in applyClamp.
     */
    public static final class Clamp {

        @Nullable private Double min;
        @Nullable private Double max;

        public Clamp() {
        }

        public Clamp(@Nullable Double min, @Nullable Double max) {
            this.min = min;
            this.max = max;
        }

        @Nullable
        public Double getMin() {
            return min;
        }

        @Nullable
        public Double getMax() {
            return max;
        }

        @Nonnull
        @Override
        public String toString() {
            return "Clamp{min=" + min + ", max=" + max + "}";
        }

        private static final class Holder {
            static final BuilderCodec<Clamp> CODEC = BuilderCodec.builder(Clamp.class, Clamp::new)
                .appendInherited(new KeyedCodec<>("Min", Codec.DOUBLE), (o, v) -> o.min = v, o -> o.min, (o, p) -> o.min = p.min)
                .documentation("Lower bound applied after the fold. Omitted = unbounded below.").add()
                .appendInherited(new KeyedCodec<>("Max", Codec.DOUBLE), (o, v) -> o.max = v, o -> o.max, (o, p) -> o.max = p.max)
                .documentation("Upper bound applied after the fold. Omitted = unbounded above.").add()
                .build();
        }

        @Nonnull
        public static BuilderCodec<Clamp> getCODEC() {
            return Holder.CODEC;
        }
    }
}
