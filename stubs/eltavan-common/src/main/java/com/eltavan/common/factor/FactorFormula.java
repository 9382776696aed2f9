// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.factor;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A value (a percent, for chances) computed over factors:
 * {@code {"Base": 5, "Terms": [{"Factor": "hytale:stat", "Param": "Luck", "Per": 0.5}], "Min": 0, "Max": 100}}
 * gives {@code Base + sum(Per * factor)}, kept within Min..Max. A term whose factor reads null counts 0; a term
 * naming an unregistered factor makes the evaluation throw.
 */
public final class FactorFormula {

    /** One term: a factor reading times a weight. */
    public static final class Term {
        @Nullable private String factor;
        @Nullable private String param;
        @Nullable private Double per;

        public Term() {}

        public Term(@Nullable String factor, @Nullable String param, @Nullable Double per) {
            this.factor = factor;
            this.param = param;
            this.per = per;
        }

        @Nullable public String factor() { return factor; }
        @Nullable public String param() { return param; }
        public double per() { return per == null ? 1.0 : per; }
    }

    private static final BuilderCodec<Term> TERM_CODEC = BuilderCodec.builder(Term.class, Term::new)
            .append(new KeyedCodec<>("Factor", Codec.STRING, false), (t, v) -> t.factor = v, t -> t.factor).add()
            .append(new KeyedCodec<>("Param", Codec.STRING, false), (t, v) -> t.param = v, t -> t.param).add()
            .append(new KeyedCodec<>("Per", Codec.DOUBLE, false), (t, v) -> t.per = v, t -> t.per).add()
            .build();

    public static final BuilderCodec<FactorFormula> CODEC = BuilderCodec.builder(FactorFormula.class, FactorFormula::new)
            .append(new KeyedCodec<>("Base", Codec.DOUBLE, false), (f, v) -> f.base = v, f -> f.base).add()
            .append(new KeyedCodec<>("Terms", new ArrayCodec<>(TERM_CODEC, Term[]::new), false),
                    (f, v) -> f.terms = v, f -> f.terms).add()
            .append(new KeyedCodec<>("Min", Codec.DOUBLE, false), (f, v) -> f.min = v, f -> f.min).add()
            .append(new KeyedCodec<>("Max", Codec.DOUBLE, false), (f, v) -> f.max = v, f -> f.max).add()
            .build();

    @Nullable private Double base;
    @Nullable private Term[] terms;
    @Nullable private Double min;
    @Nullable private Double max;

    public FactorFormula() {}

    @Nonnull
    public static FactorFormula of(@Nullable Double base, @Nullable Term[] terms, @Nullable Double max) {
        FactorFormula f = new FactorFormula();
        f.base = base;
        f.terms = terms;
        f.max = max;
        return f;
    }

    /** Whether the formula has neither a base nor a term. */
    public boolean isEmpty() {
        return base == null && (terms == null || terms.length == 0);
    }

    @Nullable public Double base() { return base; }

    /** The factor ids the terms read. */
    @Nonnull
    public List<String> factorIds() {
        List<String> out = new ArrayList<>();
        if (terms != null) for (Term t : terms) if (t != null && t.factor != null) out.add(t.factor);
        return out;
    }

    /** The formula's value over the registry for the context. */
    public double evaluate(@Nonnull FactorRegistry factors, @Nonnull FactorContext ctx) {
        double value = base == null ? 0.0 : base;
        if (terms != null) {
            for (Term t : terms) {
                if (t == null || t.factor == null || t.factor.isBlank()) continue;
                if (!factors.isRegistered(t.factor)) {
                    throw new IllegalStateException("unknown factor '" + t.factor + "'");
                }
                Double reading = factors.resolve(t.factor, ctx.withParam(t.param));
                if (reading != null && !reading.isNaN()) value += t.per() * reading;
            }
        }
        if (min != null) value = Math.max(min, value);
        if (max != null) value = Math.min(max, value);
        return value;
    }
}
