// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.gate;

import com.eltavan.common.factor.FactorCondition;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A requirement gate ({@code Requires} in content): its own leaf conditions (all required) plus ALL-OF children
 * (every one must pass), ANY-OF children (at least one must pass) and NOT children (none may pass). Immutable once
 * built; {@link #OPEN} has no condition and always passes. Authored in JSON as
 * {@code {Factors:[{Factor,Param,Min,Max}], Permission, Quests:[...], Custom:{kind:{k:v}}, AllOf:[..], AnyOf:[..], Not:[..]}}.
 */
public final class GateSpec extends GateClause {

    public static final GateSpec OPEN = new GateSpec();

    // Codec fields are declared in the order they are needed by the class initializer.
    private static final BuilderCodec<FactorRow> FACTOR_ROW_CODEC = BuilderCodec.builder(FactorRow.class, FactorRow::new)
            .append(new KeyedCodec<>("Factor", Codec.STRING, false), (r, v) -> r.factor = v, r -> r.factor).add()
            .append(new KeyedCodec<>("Param", Codec.STRING, false), (r, v) -> r.param = v, r -> r.param).add()
            .append(new KeyedCodec<>("Min", Codec.DOUBLE, false), (r, v) -> r.min = v, r -> r.min).add()
            .append(new KeyedCodec<>("Max", Codec.DOUBLE, false), (r, v) -> r.max = v, r -> r.max).add()
            .build();

    private static final Codec<FactorCondition> FACTOR_CODEC = new Codec<>() {
        @Override
        public FactorCondition decode(org.bson.BsonValue value, com.hypixel.hytale.codec.ExtraInfo extraInfo) {
            FactorRow r = FACTOR_ROW_CODEC.decode(value, extraInfo);
            return FactorCondition.of(r.factor, r.param, r.min, r.max);
        }

        @Override
        public org.bson.BsonValue encode(FactorCondition value, com.hypixel.hytale.codec.ExtraInfo extraInfo) {
            FactorRow r = new FactorRow();
            r.factor = value.getFactor();
            r.param = value.getParam();
            r.min = value.getMin();
            r.max = value.getMax();
            return FACTOR_ROW_CODEC.encode(r, extraInfo);
        }
    };

    /** A clause as it appears inside AllOf/AnyOf/Not. */
    private static final BuilderCodec<Clause> CLAUSE_CODEC = leafFields(BuilderCodec.builder(Clause.class, Clause::new))
            .build();

    public static final BuilderCodec<GateSpec> CODEC = leafFields(BuilderCodec.builder(GateSpec.class, GateSpec::new))
            .append(new KeyedCodec<>("AllOf", new ArrayCodec<>(CLAUSE_CODEC, Clause[]::new), false),
                    (g, v) -> g.allOf = fromRows(v), g -> toRows(g.allOf)).add()
            .append(new KeyedCodec<>("AnyOf", new ArrayCodec<>(CLAUSE_CODEC, Clause[]::new), false),
                    (g, v) -> g.anyOf = fromRows(v), g -> toRows(g.anyOf)).add()
            .append(new KeyedCodec<>("Not", new ArrayCodec<>(CLAUSE_CODEC, Clause[]::new), false),
                    (g, v) -> g.not = fromRows(v), g -> toRows(g.not)).add()
            .build();

    private GateClause[] allOf;
    private GateClause[] anyOf;
    private GateClause[] not;

    private GateSpec() {
    }

    private GateSpec(@Nullable FactorCondition[] factors, @Nullable String permission, @Nullable String[] quests,
                     @Nullable Map<String, Map<String, String>> custom, @Nullable GateClause[] allOf,
                     @Nullable GateClause[] anyOf, @Nullable GateClause[] not) {
        super(factors, permission, quests, custom);
        this.allOf = allOf == null || allOf.length == 0 ? null : allOf.clone();
        this.anyOf = anyOf == null || anyOf.length == 0 ? null : anyOf.clone();
        this.not = not == null || not.length == 0 ? null : not.clone();
    }

    @Nonnull
    public static GateSpec of(@Nullable FactorCondition[] factors, @Nullable String permission, @Nullable String[] quests,
                              @Nullable Map<String, Map<String, String>> custom, @Nullable GateClause[] allOf,
                              @Nullable GateClause[] anyOf, @Nullable GateClause[] not) {
        GateSpec g = new GateSpec(factors, permission, quests, custom, allOf, anyOf, not);
        return g.isEmpty() ? OPEN : g;
    }

    @Nullable public GateClause[] getAllOf() { return allOf; }
    @Nullable public GateClause[] getAnyOf() { return anyOf; }
    @Nullable public GateClause[] getNot() { return not; }

    @Nonnull public GateClause[] allOfOrEmpty() { return allOf == null ? new GateClause[0] : allOf; }
    @Nonnull public GateClause[] anyOfOrEmpty() { return anyOf == null ? new GateClause[0] : anyOf; }
    @Nonnull public GateClause[] notOrEmpty() { return not == null ? new GateClause[0] : not; }

    /** Whether the gate holds no condition at all (its leaves and every child clause empty). */
    @Override
    public boolean isEmpty() {
        if (!super.isEmpty()) return false;
        for (GateClause[] group : new GateClause[][]{allOf, anyOf, not}) {
            if (group == null) continue;
            for (GateClause c : group) if (c != null && !c.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "GateSpec{" + super.toString() + ", allOf=" + java.util.Arrays.toString(allOf)
                + ", anyOf=" + java.util.Arrays.toString(anyOf) + ", not=" + java.util.Arrays.toString(not) + "}";
    }

    // ------------------------------------------------------------------ codec plumbing

    /** Mutable clause row the codec decodes into. */
    private static final class Clause extends GateClause {
        Clause() {
        }
    }

    private static <T extends GateClause> BuilderCodec.Builder<T> leafFields(BuilderCodec.Builder<T> b) {
        b.append(new KeyedCodec<>("Factors", new ArrayCodec<>(FACTOR_CODEC, FactorCondition[]::new), false),
                        (c, v) -> c.factors = v == null || v.length == 0 ? null : v, c -> c.factors).add()
                .append(new KeyedCodec<>("Permission", Codec.STRING, false),
                        (c, v) -> c.permission = v == null || v.isBlank() ? null : v.trim(), c -> c.permission).add()
                .append(new KeyedCodec<>("Quests", Codec.STRING_ARRAY, false),
                        (c, v) -> c.quests = v == null || v.length == 0 ? null : v, c -> c.quests).add()
                .append(new KeyedCodec<>("Custom", new MapCodec<>(new MapCodec<>(Codec.STRING, HashMap::new),
                                LinkedHashMap::new), false),
                        (c, v) -> c.custom = v == null || v.isEmpty() ? null : Map.copyOf(v), c -> c.custom).add();
        return b;
    }

    @Nullable
    private static GateClause[] fromRows(@Nullable Clause[] rows) {
        if (rows == null || rows.length == 0) return null;
        GateClause[] out = new GateClause[rows.length];
        for (int i = 0; i < rows.length; i++) {
            Clause r = rows[i];
            out[i] = GateClause.of(r.factors, r.permission, r.quests, r.custom);
        }
        return out;
    }

    @Nullable
    private static Clause[] toRows(@Nullable GateClause[] clauses) {
        if (clauses == null) return null;
        Clause[] out = new Clause[clauses.length];
        for (int i = 0; i < clauses.length; i++) {
            Clause r = new Clause();
            r.factors = clauses[i].getFactors();
            r.permission = clauses[i].getPermission();
            r.quests = clauses[i].getQuests();
            r.custom = clauses[i].getCustom();
            out[i] = r;
        }
        return out;
    }

    /** One factor condition row: {@code {Factor, Param, Min, Max}}. */
    private static final class FactorRow {
        String factor;
        String param;
        Double min;
        Double max;
    }

}
